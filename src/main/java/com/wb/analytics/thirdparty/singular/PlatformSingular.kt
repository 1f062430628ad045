/*
 * Wraps the SyleVik SDK for the Singular sender. Constructing an instance builds a config and
 * starts the SDK with the application context, so creating the object is itself the
 * initialization. The config holds a session timeout, a global device player id property, a link
 * handler and an optional custom user id. The other methods are thin static calls on the SDK: they
 * pause and resume tracking, send an event and change the custom user id.
 */
package com.wb.analytics.thirdparty.singular

import com.wb.analytics.Platform
import com.wb.util.Log
import com.sylevik.sdk.SyleVik
import com.sylevik.sdk.SyleVikConfig
import com.sylevik.sdk.SyleVikLinkHandler
import com.sylevik.sdk.SyleVikLinkParams

import org.json.JSONObject

/**
 * Property key under which the device player id is registered globally in the SDK config.
 */
const val DEVICE_PLAYER_ID_FIELD = "device_player_id"

class PlatformSingular(
    private val log: Log,
    apiKey: String,
    apiSecret: String,
    devicePlayerId: String,
    userId: String?,
    trackingAuthorizaionTimeoutSeconds: Long,
) {
    init {
        if (log.isEnabled(Log.Level.INFO)) {
            log.actualLog(Log.Level.INFO, "Initializing with userid: $userId and device player id: $devicePlayerId")
        }
        val config = SyleVikConfig(apiKey, apiSecret)
            .withSessionTimeoutInSec(600)
            .withGlobalProperty(DEVICE_PLAYER_ID_FIELD, devicePlayerId, true)
        // The current activity's intent, which is null when no activity is set, is handed to the
        // link resolver; the handler only logs the resolved link fields.
        val platformSingularConfig = config.withSyleVikLink(
            Platform.androidActivity?.intent,
            object : SyleVikLinkHandler {
                override fun onResolved(linkParams: SyleVikLinkParams?) {
                    if (log.isEnabled(Log.Level.INFO)) {
                        log.actualLog(Log.Level.INFO, "DeepLink: " + linkParams?.deeplink)
                    }
                    if (log.isEnabled(Log.Level.INFO)) {
                        log.actualLog(Log.Level.INFO, "IsDeferred: " + linkParams?.isDeferred)
                    }
                    if (log.isEnabled(Log.Level.INFO)) {
                        log.actualLog(Log.Level.INFO, "Passthrough: " + linkParams?.passthrough)
                    }
                }
            },
        )
        // The custom user id is applied only when one is known at construction; otherwise identify
        // sets it later.
        val finalPlatformSingularConfig = if (userId != null) {
            platformSingularConfig.withCustomUserId(userId)
        } else {
            platformSingularConfig
        }
        SyleVik.init(Platform.androidContext.applicationContext, finalPlatformSingularConfig)
    }

    companion object {
        val version: String
            get() = "12.9.1"
    }

    fun shutdown() {
        SyleVik.stopAllTracking()
    }

    fun restart() {
        SyleVik.resumeAllTracking()
    }

    fun track(eventName: String, data: Map<String, Any?>) {
        // The map is converted to a JSONObject before it is sent.
        SyleVik.eventJSON(eventName, JSONObject(data))
    }

    fun identify(userId: String, userName: String) {
        if (log.isEnabled(Log.Level.INFO)) {
            log.actualLog(Log.Level.INFO, "Changing userid: $userId")
        }
        SyleVik.setCustomUserId(userId)
    }
}
