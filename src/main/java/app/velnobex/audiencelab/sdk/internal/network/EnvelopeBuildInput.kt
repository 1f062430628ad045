/*
 * Carries every value needed to build one event envelope. eventId defaults to a fresh random
 * identifier for each instance unless one is passed in, and copy() keeps the existing eventId
 * unless it is overridden.
 */
package app.velnobex.audiencelab.sdk.internal.network

import app.velnobex.audiencelab.sdk.internal.device.DeviceInfo
import app.velnobex.audiencelab.sdk.internal.identity.IdentitySnapshot
import java.util.UUID

internal data class EnvelopeBuildInput(
    val type: String,
    val payload: Map<String, Any?>,
    val creativeToken: String,
    val sdkVersion: String,
    val sdkType: String,
    val appVersion: String,
    val developmentMode: Boolean,
    val createdAtMillis: Long,
    val dedupeKey: String?,
    val whitelistedProperties: Map<String, String>,
    val blacklistedProperties: Map<String, String>,
    val deviceInfo: DeviceInfo,
    val identity: IdentitySnapshot,
    val eventId: String = generateEventId()
) {
    companion object {
        /**
         * Produces "evt_" followed by the 32 hex digits of a random UUID with its four hyphens
         * removed.
         */
        fun generateEventId(): String {
            return "evt_${UUID.randomUUID().toString().replace("-", "")}"
        }
    }
}
