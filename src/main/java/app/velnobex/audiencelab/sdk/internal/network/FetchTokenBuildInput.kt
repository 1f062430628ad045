/*
 * Groups the inputs for a token request: the same fields as EnvelopeBuildInput minus type,
 * payload, creativeToken, dedupeKey and eventId.
 */
package app.velnobex.audiencelab.sdk.internal.network

import app.velnobex.audiencelab.sdk.internal.device.DeviceInfo
import app.velnobex.audiencelab.sdk.internal.identity.IdentitySnapshot

internal data class FetchTokenBuildInput(
    val sdkVersion: String,
    val sdkType: String,
    val appVersion: String,
    val createdAtMillis: Long,
    val developmentMode: Boolean,
    val whitelistedProperties: Map<String, String>,
    val blacklistedProperties: Map<String, String>,
    val deviceInfo: DeviceInfo,
    val identity: IdentitySnapshot
)
