/*
 * Connects the AudienceLab SDK to the EventSender framework. init reads the config map and builds
 * a PlatformAudienceLab through createAudienceLab, and later identity, custom-event and
 * conversion-event calls are forwarded to it. Each call is forwarded only when init has stored
 * that object and the age gate is initialized. Otherwise identity changes are dropped silently,
 * while event calls log an error and queue it through Log.queueErrorString. Both event methods
 * return SUCCESS whether or not anything was sent.
 */
package com.wb.analytics.thirdparty.audiencelab

import com.wb.analytics.BaseSDK
import com.wb.analytics.EventResult
import com.wb.analytics.EventSender
import com.wb.analytics.getStringValue
import com.wb.analytics.SDKInitInfo
import com.wb.analytics.schema.MappedSchema
import com.wb.util.Log
import kotlinx.serialization.json.JsonElement

class AudienceLab : EventSender() {
    companion object {
        object Keys {
            const val PLAYER_ID = "player_id"
            const val DEVICE_PLAYER_ID = "device_player_id"
        }
    }

    /**
     * Assigned only in init, and the event methods read it in their not-ready branch, so init must
     * run before either event method is called.
     */
    private lateinit var log: Log

    private var platformAL: PlatformAudienceLab? = null

    override suspend fun shutdown() {
        platformAL?.shutdown()
    }

    override val name = "audiencelab"
    override val ageGateRequirement = BaseSDK.AgeGateRequirement.UNSET_OR_PASSED
    override val displayName = "AudienceLab.ai"

    override suspend fun init(
        init: SDKInitInfo,
        config: Map<String, JsonElement>,
    ) {
        log = init.log

        // api_key falls back to an empty string, and environment falls back to "prod".
        // PlatformAudienceLab treats only the exact value "dev" as development.
        val apiKey = config.getStringValue("api_key", "")
        val environment = config.getStringValue("environment", "prod")
        // The backend's address; empty keeps the SDK's default.
        val baseUrl = config.getStringValue("base_url", "").ifEmpty { null }

        platformAL = createAudienceLab(apiKey, environment, devicePlayerId, log, baseUrl)
    }

    override fun onIdentityChanged(
        playerId: String,
        hydraPublicId: String?,
        playerNetworkPublicId: String?,
        displayName: String,
    ) {
        // Unlike the event methods, this check writes nothing to the log when it fails, so an
        // identity change that arrives early is lost without a trace.
        if (platformAL != null && isAgeGateInitialized()) {
            platformAL?.identify(playerId)
        }
    }

    override suspend fun sendEvent(schema: MappedSchema, data: Map<String, Any?>): EventResult {
        if (platformAL != null && isAgeGateInitialized()) {
            platformAL?.track(schema.name, data)
        } else {
            log.error { "custom events not available. init: ${platformAL != null} agegate init: ${isAgeGateInitialized()}" }
            Log.queueErrorString("custom events not available. init: ${platformAL != null} agegate init: ${isAgeGateInitialized()}")
        }
        return EventResult.SUCCESS
    }

    override suspend fun sendConversionEvent(
        eventName: String,
        playerId: String,
    ): EventResult {
        if (platformAL != null && isAgeGateInitialized()) {
            // A conversion goes out as an ordinary custom event named eventName, with player_id
            // and a fixed conversion_status of 1 as its properties.
            platformAL?.track(
                eventName,
                mapOf(
                    "player_id" to playerId,
                    "conversion_status" to 1,
                )
            )
        } else {
            log.error { "conversion events not available. init: ${platformAL != null} agegate init: ${isAgeGateInitialized()}" }
            Log.queueErrorString("conversion events not available. init: ${platformAL != null} agegate init: ${isAgeGateInitialized()}")
        }

        return EventResult.SUCCESS
    }

    override val version: String
        get() = platformAL?.version ?: super.version

    override val supportsConversion = true

    override fun debugInformation(): Map<String, String> {
        // Copies the base map into a mutable HashMap so the creative token can be added; the token
        // shows as "unset" when the SDK has none.
        val debugInfo = HashMap(super.debugInformation())
        platformAL?.let {
            debugInfo["creativeToken"] = it.getCreativeToken()
        }
        return debugInfo
    }

    override val permanent = true
}
