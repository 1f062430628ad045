/*
 * Keeps a CDP auth token cached in SharedPreferences and hands it out as a header pair for
 * outgoing requests. On refresh, it builds an auth request from the config and the consent
 * manager's device id, and runs it synchronously. It then stores whatever token the response body
 * yields, clearing the cache when there is none. It notifies the listener when a 401 reply reports
 * an unknown app source. The cached preference and the header use the same key name.
 */
package com.salesforce.marketingcloud.cdp.http

import android.content.SharedPreferences
import com.salesforce.marketingcloud.cdp.CdpConfig
import com.salesforce.marketingcloud.cdp.getStringOrNull
import com.salesforce.marketingcloud.cdp.consent.ConsentManager
import com.salesforce.marketingcloud.sfmcsdk.components.http.Authenticator
import com.salesforce.marketingcloud.sfmcsdk.components.http.NetworkManager
import com.salesforce.marketingcloud.sfmcsdk.components.http.Response
import org.json.JSONObject

/**
 * Authenticator for all Cdp requests.
 */
internal class CdpAuthenticator(
    private val config: CdpConfig,
    private val networkManager: NetworkManager,
    private val networkPreferences: SharedPreferences,
    private val consentManager: ConsentManager,
    private val cdpAuthenticatorListener: CdpAuthenticatorListener
) : Authenticator() {
    internal companion object {
        const val TAG = "~!CdpAuthenticator"
        const val KEY_AUTH_TOKEN = "authToken"

        const val AUTH_HEADER_KEY = "authToken"
    }

    internal interface CdpAuthenticatorListener {
        fun onTenantDeprovisioned()
    }

    override fun deleteCachedToken() {
        storeAuthToken(null)
    }

    override fun getCachedTokenHeader(): Pair<String, String>? =
        networkPreferences.getString(KEY_AUTH_TOKEN, null)
            ?.let { token -> Pair(AUTH_HEADER_KEY, token) }

    override fun refreshAuthTokenHeader(): Pair<String, String>? {
        // With no device id, no request is sent and null is returned, leaving the stored token
        // unchanged.
        val request = CdpRequestHelper.generateAuthRequest(config, consentManager.deviceId ?: return null)
        val response = networkManager.executeSync(request)
        val authToken = parseAuthToken(response)
        // Runs before the deprovision check, so a failed refresh without a token removes any
        // previously cached token.
        storeAuthToken(authToken)
        if (isTenantDeprovisioned(response))
            cdpAuthenticatorListener.onTenantDeprovisioned()
        return authToken?.let { Pair(AUTH_HEADER_KEY, it) }
    }

    internal fun storeAuthToken(token: String?) {
        networkPreferences.edit().apply {
            // Removing the key on null makes getCachedTokenHeader return null until a new token is
            // stored.
            if (token == null) remove(KEY_AUTH_TOKEN)
            else putString(KEY_AUTH_TOKEN, token)
        }.apply()
    }

    /**
     * Parses the token from the auth response body, if any.
     */
    internal fun parseAuthToken(response: Response): String? {
        // A body that is not valid JSON makes the JSONObject constructor throw, and the exception
        // reaches the caller.
        response.body?.let{body ->
        // Successful auth response has token
        return JSONObject(body).getStringOrNull("token")
        }
        // No response body, so there is no token.
        return null
    }

    /**
     * True only for a 401 whose JSON body has errorCode equal to "APP_SOURCE_UNKNOWN"; a 401
     * without a body gives false.
     */
    private fun isTenantDeprovisioned(response: Response): Boolean =
        response.code == 401 && response.body?.let { body ->
            JSONObject(body).getStringOrNull("errorCode") == "APP_SOURCE_UNKNOWN"
        } ?: false

}
