/*
 * Builds the JSON body of an identity request. The constructor inputs are marked transient, so
 * they are not serialized themselves; at construction they are copied into the serialized
 * client_sdk and known_identities maps and the environment field.
 */
package com.wb.analytics.thirdparty.mparticle

import com.wb.analytics.Platform
import com.wb.analytics.thirdparty.mparticle.Keys.Identity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
internal class IdentityRequest(
    @Transient
    val sdkVersion: String = "",
    @Transient
    val gameId: String = "",
    @Transient
    val isDevEnvironment: Boolean = false,
    @Transient
    val advertisingId: String = "",
    @Transient
    val deviceId: String = ""
) : BaseMessage() {

    /**
     * The init block below fills these maps. Property initializers and init run in declaration
     * order, so the maps exist before init writes to them.
     */
    @SerialName("client_sdk")
    val clientSdk: HashMap<String, String> = HashMap()

    @SerialName("known_identities")
    val identities: HashMap<String, String> = HashMap()

    @SerialName("context")
    val context: String = "null"

    /**
     * Example: isDevEnvironment = true gives "development", and the default false gives
     * "production".
     */
    @SerialName("environment")
    val environment: String = if (isDevEnvironment) "development" else "production"

    /**
     * The id and the timestamp are set once for each instance at construction.
     */
    @SerialName("request_id")
    val requestId: String = Platform.uuid()

    @SerialName("request_timestamp_ms")
    val requestTimestampMs: Long = Platform.getTimeMillis()

    init {
        clientSdk[Identity.PLATFORM_KEY] = IDENTITY_PLATFORM_NAME
        clientSdk[Identity.SDK_VENDOR_KEY] = "wbasdk"
        clientSdk[Identity.SDK_VERSION_KEY] = sdkVersion
        identities[Identity.GAME_ID_KEY] = gameId
        // The advertising id is added only when it is non-empty, differs from Values.ZERO_UUID,
        // and IDENTITY_ADVERTISING_ID_KEY is non-empty. Otherwise the map holds only the game id.
        if (advertisingId != "" && advertisingId != Values.ZERO_UUID && IDENTITY_ADVERTISING_ID_KEY != "") {
            identities[IDENTITY_ADVERTISING_ID_KEY] = advertisingId
        }
        // The device id uses the same filter.
        if (deviceId != "" && deviceId != Values.ZERO_UUID && IDENTITY_DEVICE_ID_KEY != "") {
            identities[IDENTITY_DEVICE_ID_KEY] = deviceId
        }
    }

}
