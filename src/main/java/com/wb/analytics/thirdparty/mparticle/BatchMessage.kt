/*
 * Builds the header of a serialized batch, whose constructor takes SDK version, device id, API
 * key, mpid and debug flag and passes the HEADER type to Message. Construction fills the device
 * and app info from Platform, and callers then add identities, attributes, consents and the
 * batched messages before serializing.
 */
package com.wb.analytics.thirdparty.mparticle

import com.wb.analytics.Platform
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class BatchMessage(
    @SerialName("sdk") val sdkVersion: String,
    @SerialName("das") val deviceId: String,
    @SerialName("a") val apiKey: String,
    @SerialName("mpid") val mpid: String,
    @SerialName("dbg") val devEnvironment: Boolean,
) : Message(Message.Companion.Type.HEADER) {

    @SerialName("ai") val appInfo: HashMap<String, String> = HashMap()
    @SerialName("ck") val cookies: HashMap<String, String> = HashMap()
    /**
     * Starts with one "gdpr" key mapped to an empty map, so GDPR consent entries can be added
     * without creating that key first.
     */
    @SerialName("con") val consents: Map<String, HashMap<String, String>> = mapOf("gdpr" to HashMap())
    @SerialName("di") val deviceInfo: HashMap<String, String> = HashMap()
    @SerialName("oo") var optOutHeader: Boolean = false
    @SerialName("ui") val identities: ArrayList<Identity> = ArrayList()
    @SerialName("ua") val userAttributes: HashMap<String, String> = HashMap()

    /**
     * The messages carried under this header, kept apart from the header's own fields.
     */
    @SerialName("msgs") val messages: ArrayList<Message> = arrayListOf()

    companion object {
        private const val LANGUAGE_ATTR = "language"
        private const val COUNTRY_ATTR = "country"

        private const val DEVICE_LANGUAGE_KEY: String = "dll"
        private const val DEVICE_COUNTRY_KEY: String = "dlc"
    }

    /**
     * Runs on every construction, so each batch takes Platform's values as they are at that
     * moment; BRAND_NAME is stored under both "b" and "dma".
     */
    init {
        deviceInfo.put(NATIVE_DEVICE_ADVERTISING_ID_KEY,
            Platform.ADVERTISING_ID
        )
        deviceInfo.put(NATIVE_DEVICE_ID_KEY, Platform.DEVICE_ID)
        deviceInfo.put("b", Platform.BRAND_NAME)
        deviceInfo.put("dma", Platform.BRAND_NAME)
        deviceInfo.put("dmdl", Platform.MODEL_NAME)
        deviceInfo.put("dp", Platform.PLATFORM_NAME)
        deviceInfo.put(DEVICE_COUNTRY_KEY, Platform.OS_COUNTRY)
        deviceInfo.put("dosv", Platform.OS_VERSION)

        appInfo.put("av", Platform.VERSION)
        appInfo.put("apn", Platform.APP_NAME)
    }
}
