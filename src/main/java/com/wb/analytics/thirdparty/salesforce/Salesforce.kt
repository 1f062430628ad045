/*
 * Adapts a platform Salesforce client to the analytics event-sender and push-handler contracts.
 * init reads four string settings from the config map and builds the client. Every later call goes
 * to that client through a null-safe reference, so calls made before init do nothing and
 * isShowingMessage returns false. Event payloads are narrowed to scalar types before tracking, and
 * sendEvent reports success whatever the client does.
 */
package com.wb.analytics.thirdparty.salesforce

import com.wb.analytics.BaseSDK
import com.wb.analytics.EventResult
import com.wb.analytics.EventSender
import com.wb.analytics.PushHandler
import com.wb.analytics.SDKInitInfo
import com.wb.analytics.schema.MappedSchema

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

class Salesforce : EventSender(), PushHandler {
    override val name = "salesforce"
    override val ageGateRequirement = BaseSDK.AgeGateRequirement.PASSED
    override val displayName = "Salesforce"
    override val dependencies = listOf("firebase")

    private var internalSalesforce: PlatformSalesforce? = null

    override suspend fun init(init: SDKInitInfo, config: Map<String, JsonElement>) {
        // Returns the primitive's content for a present key and an empty string for a missing one;
        // a present value that is not a JSON primitive makes jsonPrimitive throw.
        fun String.configString() = if (config.containsKey(this)) {
            config[this]!!.jsonPrimitive.content
        } else {
            ""
        }
        val appId = "app_id".configString()
        val accessToken = "access_token".configString()
        val endpoint = "app_endpoint".configString()
        val mid = "mid".configString()
        internalSalesforce = createSalesforce(init.log, appId, accessToken, endpoint, mid)
    }

    override suspend fun shutdown() {
        internalSalesforce?.shutdown()
    }

    override suspend fun sendEvent(schema: MappedSchema, data: Map<String, Any?>): EventResult {
        internalSalesforce?.track(schema.name, filterData(data))
        return EventResult.SUCCESS
    }

    override fun onIdentityChanged(
        playerId: String,
        hydraPublicId: String?,
        playerNetworkPublicId: String?,
        displayName: String,
    ) {
        // Prefers the network id, then the public id, then the player id; e.g. network null,
        // public "h1", player "p1" gives primary and identified ids "h1" and an empty network
        // argument.
        val primaryId = playerNetworkPublicId ?: hydraPublicId ?: playerId
        val identifiedId = hydraPublicId ?: playerId
        internalSalesforce?.identify(primaryId, displayName, identifiedId, playerNetworkPublicId ?: "")
    }

    // Keeps only non-null String, Boolean, Long and Int values.
    private fun filterData(data: Map<String, Any?>): Map<String, Any> {
        val result = mutableMapOf<String, Any>()
        // For example {a=1, b=2.5, c=null, d="x"} becomes {a=1, d="x"}: doubles, floats, nested
        // collections and nulls are dropped.
        for ((k, v) in data) {
            if (v != null &&
                (
                    v is String ||
                        v is Boolean ||
                        v is Long ||
                        v is Int
                    )
            ) {
                result[k] = v
            }
        }
        return result
    }

    override fun isShowingMessage(): Boolean = internalSalesforce?.isShowingMessage() ?: false

    override fun debugInformation(): Map<String, String> {
        // Copies the base info first, so a client status key with the same name overwrites the
        // base value.
        val debugInfo = HashMap<String, String>(super.debugInformation())
        val salesforceInfo = internalSalesforce?.getStatus() ?: HashMap<String, String>()
        debugInfo.putAll(salesforceInfo)
        return debugInfo
    }

    override fun onPushNotificationReceived(data: Any?) {
        internalSalesforce?.onPushNotificationReceived(data)
    }

    override fun onPushNotificationToken(tok: Any?) {
        internalSalesforce?.onPushNotificationToken(tok)
    }

    override fun onPermissionChange() {
        internalSalesforce?.onPermissionChange()
    }

    override fun onDebugControl(message: String, data: Map<String, Any?>) {
        // Only this message is acted on; others are ignored, and a missing url is passed as an
        // empty string.
        when (message) {
            "sfmc.deeplink" -> internalSalesforce?.executeDeepLink(data["url"]?.toString() ?: "")
        }
    }
}
