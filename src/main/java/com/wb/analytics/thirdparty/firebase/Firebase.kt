/*
 * Adapts the generic EventSender contract onto PlatformFirebase. init reads four string settings
 * from the config map and passes them to createFirebase; tracking, conversion, identity and email
 * calls then forward to that one instance. enrich runs per field before sending: it drops nulls
 * and collections, turns booleans into strings and passes other values through. The name,
 * age-gate, display-name and conversion-support properties are constants.
 */
package com.wb.analytics.thirdparty.firebase

import com.wb.analytics.BaseSDK
import com.wb.analytics.EventResult
import com.wb.analytics.EventSender
import com.wb.analytics.SDKInitInfo
import com.wb.analytics.getStringValue
import com.wb.analytics.schema.DataEnricher
import com.wb.analytics.schema.MappedSchema
import com.wb.util.Log
import kotlinx.serialization.json.JsonElement

/**
 * Sender that forwards analytics to PlatformFirebase. init must run before any member except
 * version, because log and internalFirebase are lateinit and are set only there.
 */
public class Firebase : EventSender() {
    private lateinit var internalFirebase: PlatformFirebase
    private lateinit var log: Log

    override val name: String
        get() = "firebase"
    override val ageGateRequirement: BaseSDK.AgeGateRequirement
        get() = BaseSDK.AgeGateRequirement.PASSED
    override val displayName: String
        get() = "Google Firebase"
    override val supportsConversion: Boolean
        get() = true

    override suspend fun init(init: SDKInitInfo, config: Map<String, JsonElement>) {
        log = init.log
        // Any of the four keys missing from config falls back to the default passed here, so
        // createFirebase is always called with four non-null strings.
        internalFirebase = createFirebase(
            config.getStringValue("app_id", ""),
            config.getStringValue("gcm_sender_id", ""),
            config.getStringValue("api_key", ""),
            config.getStringValue("project_id", ""),
        )
    }

    override suspend fun shutdown() {
        internalFirebase.shutdown()
    }

    override suspend fun sendEvent(schema: MappedSchema, data: Map<String, Any?>): EventResult {
        internalFirebase.track(schema.name, data)
        // SUCCESS is reported as soon as track returns; an exception thrown by track propagates to
        // the caller instead.
        return EventResult.SUCCESS
    }

    override suspend fun sendConversionEvent(eventName: String, playerId: String): EventResult {
        // Conversions carry a fixed payload: the player id plus a conversion_status of 1, sent
        // under the caller's event name.
        val data = mapOf(
            "player_id" to playerId,
            "conversion_status" to 1,
        )
        internalFirebase.track(eventName, data)
        return EventResult.SUCCESS
    }

    override fun onIdentityChanged(
        playerId: String,
        hydraPublicId: String?,
        playerNetworkPublicId: String?,
        displayName: String,
    ) {
        // Only playerId and displayName are forwarded to identify; the two public ids are not
        // passed on.
        internalFirebase.identify(playerId, displayName)
    }

    override fun enrich(key: String, value: Any?): Any? {
        // Examples: a List, Map or array value returns RemoveField, so the field is dropped; true
        // becomes "true"; 42 or "abc" is returned unchanged.
        return if (value == null ||
            value is Map<*, *> || value is Array<*> || value is List<*>
        ) {
            DataEnricher.RemoveField
        } else if (value is Boolean) {
            value.toString()
        } else {
            value
        }
    }

    override fun onInternalData(data: Map<String, Any?>) {
        (data["email"] as? String)?.let {
            if (log.isEnabled(Log.Level.INFO)) {
                // The log line records that an email arrived but not the address itself.
                log.actualLog(Log.Level.INFO, "Received email for on-device conversion tracking")
            }
            internalFirebase.trackEmail(it)
        }
    }

    /**
     * This is the one member usable before init; it returns "unknown" until internalFirebase has
     * been assigned.
     */
    override val version: String
        get() = if (::internalFirebase.isInitialized) internalFirebase.getVersion() else "unknown"
}
