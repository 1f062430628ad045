/*
 * Builds the HTTP requests that the CDP code sends. Each request starts from a shared builder with
 * JSON Content-Type and Accept headers and a User-Agent. The event and auth builders then add
 * POST, a path on the configured endpoint, a body and a request name.
 */
package com.salesforce.marketingcloud.cdp.http

import android.os.Build
import com.salesforce.marketingcloud.cdp.CdpConfig
import com.salesforce.marketingcloud.sfmcsdk.components.http.Request
import org.json.JSONObject

internal object CdpRequestHelper {

    internal const val EVENT_REQUEST_NAME = "EVENT"

    fun getUserAgent(config: CdpConfig): String {
        // Combines the SDK identifier, Android release, device manufacturer and model, then the
        // app's package name and version name from the config.
        return "CdpSdk/2.0.3 (Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + "; " + Build.MODEL + ") " + config.appPackageName + "/" + config.appVersionName
    }

    private fun baseCdpRequestBuilder(config: CdpConfig): Request.Builder {
        return Request.Builder().apply {
            addOrReplaceHeader("Content-Type", "application/json")
            addOrReplaceHeader("Accept", "application/json")
            addOrReplaceHeader("User-Agent", getUserAgent(config))
        }
    }

    fun generateEventRequest(
        config: CdpConfig,
        body: String,
        tag: String?
    ): Request {
        return baseCdpRequestBuilder(config).apply {
            method("POST")
            url(config.endpoint, "/events")
            requestBody(body)
            name(EVENT_REQUEST_NAME)
            // The tag is set only when the caller passes a non-null value.
            tag?.let { tag(it) }
        }.build()
    }

    fun generateAuthRequest(
        config: CdpConfig,
        deviceId: String
    ): Request {
        return baseCdpRequestBuilder(config).apply {
            method("POST")
            url(config.endpoint, "/authentication")
            // The body is a JSON object with appSourceId taken from config.appId plus the device
            // id, for example {"appSourceId":"a1","deviceId":"d9"}.
            requestBody(JSONObject().put("appSourceId", config.appId).put("deviceId", deviceId).toString())
            name("AUTH")
        }.build()

    }

}
