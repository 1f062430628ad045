/*
 * Drives the process-wide AudienceLabSDK object, which is configured entirely in the constructor.
 * The constructor sets the advertising and app-set IDs, enables the SDK and metrics, initializes
 * it, attaches a request logger at VERBOSE level and sets the device_player_id user property, in
 * that order. Every other method is a thin call on the same static SDK. As a result, state lives
 * in the SDK, and shutdown's disabling lasts until another instance is constructed.
 */
package com.wb.analytics.thirdparty.audiencelab

import app.velnobex.audiencelab.sdk.AudienceLabOptions
import app.velnobex.audiencelab.sdk.AudienceLabSDK
import app.velnobex.audiencelab.sdk.UserPropertyScope
import com.wb.analytics.Platform
import com.wb.util.Log

class PlatformAudienceLab(
    apiKey: String,
    environment: String,
    devicePlayerId: String,
    private val log: Log,
    baseUrl: String?,
) {
    init {
        // Only the exact string "dev" sets this; "prod", an empty string or any other value yields
        // false for both flags that use it below.
        val devEnvironment = environment == "dev"
        AudienceLabSDK.setAdvertisingId(Platform.ADVERTISING_ID)
        AudienceLabSDK.setAppSetId(Platform.APP_SET_ID)

        AudienceLabSDK.setSDKEnabled(true)
        AudienceLabSDK.toggleMetricsCollection(true)

        AudienceLabSDK.initialize(
            Platform.androidContext,
            apiKey,
            AudienceLabOptions(
                true,
                true,
                devEnvironment,
                devEnvironment,
                Platform.VERSION,
                baseUrl,
            )
        )

        // The listener is attached only when the level is exactly VERBOSE, and it logs the
        // endpoint, request body, status code and response body of each request.
        if (log.level == Log.Level.VERBOSE) {
            log.i { "VERBOSE logging is enabled, logging audiencelab requests" }
            AudienceLabSDK.setRequestDebugListener { entry ->
                log.v { "endpoint=${entry.endpoint}" }
                log.v { "request=${entry.requestBody}" }
                log.v { "status=${entry.responseStatusCode}" }
                log.v { "response=${entry.responseBody}" }
            }
        }

        // Set after initialize, so the property is attached to the already-initialized SDK.
        AudienceLabSDK.setUserProperty("device_player_id", devicePlayerId, UserPropertyScope.WHITELISTED)
    }

    fun shutdown() {
        AudienceLabSDK.setSDKEnabled(false)
        AudienceLabSDK.toggleMetricsCollection(false)
    }

    fun track(
        eventName: String,
        data: Map<String, Any?>,
    ) {
        // Each call passes a new value from Platform.uuid() as the third argument.
        AudienceLabSDK.sendCustomEvent(
            eventName,
            data,
            Platform.uuid(),
        )
    }

    fun identify(playerId: String) {
        AudienceLabSDK.setUserProperty("player_id", playerId, UserPropertyScope.WHITELISTED)
    }

    /**
     * Read once at construction, so the value is fixed for the life of this instance.
     */
    val version: String = AudienceLabSDK.getSdkVersion()

    fun getCreativeToken(): String {
        // Returns "unset" when the SDK returns null.
        return AudienceLabSDK.getCreativeToken() ?: "unset"
    }
}
