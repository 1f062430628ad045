/*
 * Event sender that reads Singular keys from config and creates the PlatformSingular wrapper
 * either at init or at the first identity change. It forwards events and conversions to that
 * wrapper. Sending is gated by hasSetIdentity: until onIdentityChanged has run once, events are
 * logged as errors, queued through Log.queueErrorString and dropped, yet still reported as
 * SUCCESS. enrich turns Boolean values into strings and leaves other values as they are.
 */
package com.wb.analytics.thirdparty.singular

import com.wb.analytics.BaseSDK
import com.wb.analytics.EventResult
import com.wb.analytics.EventSender
import com.wb.analytics.SDKInitInfo
import com.wb.analytics.getLongValue
import com.wb.analytics.getStringValue
import com.wb.analytics.schema.MappedSchema
import com.wb.util.Log

import kotlinx.serialization.json.JsonElement

class Singular : EventSender() {
    override val name = "singular"
    override val ageGateRequirement = BaseSDK.AgeGateRequirement.UNSET_OR_PASSED
    /**
     * For example true becomes "true"; null and numbers pass through unchanged.
     */
    override fun enrich(key: String, value: Any?): Any? {
        return when (value) {
            is Boolean -> value.toString()
            else -> value
        }
    }
    override val displayName = "Singular"
    override val supportsConversion = true
    override val version = PlatformSingular.version
    private lateinit var apiKey: String
    private lateinit var apiSecret: String
    private var internalSingular: PlatformSingular? = null
    private var trackingAuthorizaionTimeoutSeconds: Long = 0

    /**
     * Becomes true on the first identity change and is never reset here; sendEvent and
     * sendConversionEvent drop data until then.
     */
    private var hasSetIdentity = false
    private lateinit var log: Log

    override suspend fun init(init: SDKInitInfo, config: Map<String, JsonElement>) {
        apiKey = config.getStringValue("api_key", "")
        apiSecret = config.getStringValue("api_secret", "")
        trackingAuthorizaionTimeoutSeconds = config.getLongValue("tracking_authorization_timeout_seconds", 0L)
        log = init.log
        // If hasIdentity() returns true, no wrapper is built here and the first onIdentityChanged
        // call creates it with a user id; otherwise it starts with no custom user id.
        if (!hasIdentity()) {
            internalSingular = createSingular(
                log,
                apiKey,
                apiSecret,
                devicePlayerId,
                null,
                trackingAuthorizaionTimeoutSeconds,
            )
        }
        // Resumes tracking on whatever wrapper exists, including one paused by an earlier
        // shutdown.
        internalSingular?.restart()
    }

    override suspend fun shutdown() {
        internalSingular?.shutdown()
    }

    override suspend fun sendEvent(schema: MappedSchema, data: Map<String, Any?>): EventResult {
        if (internalSingular != null && hasSetIdentity) {
            internalSingular?.track(schema.name, data)
        } else {
            val msg = "custom events not available. init: ${internalSingular != null} identity: $hasSetIdentity"
            if (log.isEnabled(Log.Level.ERROR)) {
                log.actualLog(Log.Level.ERROR, msg)
            }

            Log.queueErrorString(msg)
        }
        return EventResult.SUCCESS
    }

    override suspend fun sendConversionEvent(eventName: String, playerId: String): EventResult {
        if (internalSingular != null && hasSetIdentity) {
            // Sends e.g. {player_id="p1", conversion_status=1} under the given event name.
            val convData = mapOf(
                "player_id" to playerId,
                "conversion_status" to 1,
            )

            internalSingular?.track(eventName, convData)
        } else {
            val msg = "conversion events not available. init: ${internalSingular != null} identity: $hasSetIdentity"
            if (log.isEnabled(Log.Level.ERROR)) {
                log.actualLog(Log.Level.ERROR, msg)
            }

            Log.queueErrorString(msg)
        }
        return EventResult.SUCCESS
    }

    override fun onIdentityChanged(playerId: String, hydraPublicId: String?, playerNetworkPublicId: String?, displayName: String) {
        val ident = hydraPublicId ?: playerId
        // An existing wrapper just switches its user id; without one, the wrapper is created now
        // with the public id, or the player id when that is null, as its custom user id.
        if (internalSingular != null) {
            internalSingular?.identify(ident, displayName)
        } else {
            internalSingular = createSingular(
                log,
                apiKey,
                apiSecret,
                devicePlayerId,
                ident,
                trackingAuthorizaionTimeoutSeconds,
            )
        }
        hasSetIdentity = true
    }
}
