/*
 * Holds one device reading; dimensions are 0 when display metrics were unavailable, and null
 * fields mean unknown.
 */
package app.velnobex.audiencelab.sdk.internal.device

internal data class DeviceInfo(
    val deviceName: String,
    val deviceModel: String,
    val osSystem: String,
    val dpi: Int,
    val width: Int,
    val height: Int,
    val timezone: String,
    val utcOffsetHours: Double,
    val lowBatteryLevel: Boolean?,
    val glEsVersion: String?,
)
