/*
 * Turns an EnvelopeBuildInput into the flat map sent as an event body. Fixed fields are always
 * written. Identity values, the dedupe key and the property maps are added only when they hold
 * something, so absent values are left out rather than sent as null or empty.
 */
package app.velnobex.audiencelab.sdk.internal.network

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object EventEnvelopeMapper {
    fun map(input: EnvelopeBuildInput): Map<String, Any?> {
        return mutableMapOf<String, Any?>().apply {
            put("creativeToken", input.creativeToken)
            put("type", normalizeType(input.type))
            put("payload", input.payload)
            put("os_system", input.deviceInfo.osSystem)
            put("device_name", input.deviceInfo.deviceName)
            put("device_model", input.deviceInfo.deviceModel)
            put("sdk_version", input.sdkVersion)
            put("sdk_type", input.sdkType)
            put("app_version", input.appVersion)
            put("dev", input.developmentMode)
            // created_at is UTC wall time with no offset, while utc_offset carries the device's
            // offset separately.
            put("created_at", formatCreatedAt(input.createdAtMillis))
            put("utc_offset", input.deviceInfo.utcOffsetHours)
            put("eid", input.eventId)

            // Null or blank identifiers are skipped, so an empty string never reaches the body.
            val ga = input.identity.ga
            if (!ga.isNullOrBlank()) {
                put("ga", ga)
            }
            if (!input.identity.asid.isNullOrBlank()) {
                put("asid", input.identity.asid)
            }
            if (!input.identity.aid.isNullOrBlank()) {
                put("aid", input.identity.aid)
            }
            // lat is added whenever it is non-null, with no blank check like the string
            // identifiers.
            input.identity.lat?.let { lat ->
                put("lat", lat)
            }

            if (!input.dedupeKey.isNullOrBlank()) {
                put("dk", input.dedupeKey)
            }

            // Empty property maps are left out rather than sent as empty objects.
            if (input.whitelistedProperties.isNotEmpty()) {
                put("wp", input.whitelistedProperties)
            }
            if (input.blacklistedProperties.isNotEmpty()) {
                put("bp", input.blacklistedProperties)
            }
        }
    }

    private fun normalizeType(type: String): String {
        return when (type) {
            "custom.ad" -> "ad"
            "custom.purchase" -> "purchase"
            else -> type
        }
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe. Negative
     * timestamps clamp to the epoch, so -5 gives "1970-01-01 00:00:00".
     */
    private fun formatCreatedAt(timestampMillis: Long): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return formatter.format(Date(timestampMillis.coerceAtLeast(0L)))
    }
}
