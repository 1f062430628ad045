/*
 * Builds the request map for a "device-metrics" call from a FetchTokenBuildInput. Device fields go
 * into a nested "data" map, and SDK and app metadata go at the top level. Optional device and
 * identity values are added only when present, and string values only when non-blank, so absent
 * values are left out instead of being sent as null.
 */
package app.velnobex.audiencelab.sdk.internal.network

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object FetchTokenRequestMapper {
    fun map(input: FetchTokenBuildInput): Map<String, Any?> {
        val data = mutableMapOf<String, Any?>(
            "os_system" to input.deviceInfo.osSystem,
            "device_model" to input.deviceInfo.deviceModel,
            "device_name" to input.deviceInfo.deviceName,
            "dpi" to input.deviceInfo.dpi,
            "window_width" to input.deviceInfo.width,
            "window_height" to input.deviceInfo.height,
            "timezone" to input.deviceInfo.timezone
        )

        // The battery level is added whenever it is non-null; the GL ES version also has to be
        // non-blank and is sent under "gpu_version".
        input.deviceInfo.lowBatteryLevel?.let { data["low_battery_level"] = it }
        input.deviceInfo.glEsVersion
            ?.takeIf { it.isNotBlank() }
            ?.let { data["gpu_version"] = it }

        val request = mutableMapOf<String, Any?>(
            "type" to "device-metrics",
            "data" to data,
            "created_at" to formatCreatedAt(input.createdAtMillis),
            "sdk_version" to input.sdkVersion,
            "sdk_type" to input.sdkType,
            "app_version" to input.appVersion,
            "dev" to input.developmentMode
        )

        input.identity.ga?.takeIf { it.isNotBlank() }?.let { request[""] = it }
        input.identity.asid?.takeIf { it.isNotBlank() }?.let { request["asid"] = it }
        input.identity.aid?.takeIf { it.isNotBlank() }?.let { request[""] = it }
        // "lat" is added whenever it is non-null, with no blank check, unlike the string
        // identifiers above.
        input.identity.lat?.let { request["lat"] = it }

        if (input.whitelistedProperties.isNotEmpty()) {
            request[""] = input.whitelistedProperties
        }
        if (input.blacklistedProperties.isNotEmpty()) {
            request[""] = input.blacklistedProperties
        }

        return request
    }

    /**
     * Negative timestamps are clamped to 0, so -5 gives "1970-01-01 00:00:00" and 86_400_000 gives
     * "1970-01-02 00:00:00" (UTC). A new formatter is built on every call because SimpleDateFormat
     * is not thread-safe.
     */
    private fun formatCreatedAt(timestampMillis: Long): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date(timestampMillis.coerceAtLeast(0L)))
    }
}
