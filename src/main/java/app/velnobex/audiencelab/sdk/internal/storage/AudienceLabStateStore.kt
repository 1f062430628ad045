/*
 * Persists SDK state in a KeyValueStore and reads it back as one snapshot: configuration flags, a
 * creative token, two money counters, retention day markers, session markers and a queue of
 * pending events. Numeric values are sanitized both when written and when read, so negative, NaN
 * or infinite numbers come back as zero or null. Nullable numbers are stored by presence: null
 * removes the key, and a missing key reads back as null. The event queue is turned into maps of
 * plain values, Java-serialized and saved as a hex string, and a blob that cannot be decoded loads
 * as an empty queue.
 */
package app.velnobex.audiencelab.sdk.internal.storage

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * Holds no cached state, so each loadSnapshot re-reads every key and each setter writes straight
 * through to the store.
 */
internal class AudienceLabStateStore(
    private val keyValueStore: KeyValueStore,
) {
    /**
     * Missing keys fall back to defaults: the sdk and metrics flags to true, debug to false,
     * counters to 0.0, and index and duration to 0.
     */
    fun loadSnapshot(): AudienceLabStateSnapshot {
        val totalAdValue = sanitizeCounter(readDouble(KEY_TOTAL_AD_VALUE, 0.0))
        val totalPurchaseValue = sanitizeCounter(readDouble(KEY_TOTAL_PURCHASE_VALUE, 0.0))
        // A retention day is null when its key is absent or the stored value is negative, so 0
        // stays a valid day.
        val firstRetentionDay = sanitizeDay(readNullableInt(KEY_FIRST_RETENTION_DAY))
        val lastRetentionDay = sanitizeDay(readNullableInt(KEY_LAST_RETENTION_DAY))
        val sessionIndex = sanitizeSessionIndex(keyValueStore.getInt(KEY_SESSION_INDEX, 0))
        val sessionLastActiveAt = sanitizeTimestamp(readNullableLong(KEY_SESSION_LAST_ACTIVE_AT))
        val sessionStartAt = sanitizeTimestamp(readNullableLong(KEY_SESSION_START_AT))
        val sessionAccumulatedDuration = sanitizeDuration(
            keyValueStore.getLong(KEY_SESSION_ACCUMULATED_DURATION_MS, 0L),
        )
        val sessionSegmentStartAt = sanitizeTimestamp(readNullableLong(KEY_SESSION_SEGMENT_START_AT))
        // Decoding never throws; a corrupt or unreadable queue blob yields an empty list.
        val queuedEvents = readQueuedEvents(keyValueStore.getString(KEY_EVENT_QUEUE, null))

        return AudienceLabStateSnapshot(
            hasStoredConfig = keyValueStore.contains(KEY_CONFIG_STORED),
            sdkEnabled = keyValueStore.getBoolean(KEY_SDK_ENABLED, true),
            metricsEnabled = keyValueStore.getBoolean(KEY_METRICS_ENABLED, true),
            debugEnabled = keyValueStore.getBoolean(KEY_DEBUG_ENABLED, false),
            appVersion = keyValueStore.getString(KEY_APP_VERSION, null),
            creativeToken = keyValueStore.getString(KEY_CREATIVE_TOKEN, null),
            totalAdValue = totalAdValue,
            totalPurchaseValue = totalPurchaseValue,
            firstRetentionDay = firstRetentionDay,
            lastRetentionDay = lastRetentionDay,
            sessionId = keyValueStore.getString(KEY_SESSION_ID, null),
            sessionIndex = sessionIndex,
            sessionLastActiveAtMillis = sessionLastActiveAt,
            sessionStartAtMillis = sessionStartAt,
            sessionAccumulatedDurationMillis = sessionAccumulatedDuration,
            sessionSegmentStartAtMillis = sessionSegmentStartAt,
            queuedEvents = queuedEvents,
        )
    }

    fun persistConfiguration(
        sdkEnabled: Boolean,
        metricsEnabled: Boolean,
        debugEnabled: Boolean,
        appVersion: String?,
    ) {
        keyValueStore.putBoolean(KEY_SDK_ENABLED, sdkEnabled)
        keyValueStore.putBoolean(KEY_METRICS_ENABLED, metricsEnabled)
        keyValueStore.putBoolean(KEY_DEBUG_ENABLED, debugEnabled)
        // A blank or whitespace-only version is passed to putString as null; " 1.2 " is stored as
        // "1.2".
        keyValueStore.putString(KEY_APP_VERSION, appVersion?.trim()?.takeIf { it.isNotEmpty() })
        // The marker is written after the flags so that hasStoredConfig reflects a completed
        // configuration write.
        keyValueStore.putBoolean(KEY_CONFIG_STORED, true)
    }

    fun setCreativeToken(token: String?) {
        // Trimmed like the app version: " abc " is stored as "abc", while "" and "   " pass null.
        keyValueStore.putString(KEY_CREATIVE_TOKEN, token?.trim()?.takeIf { it.isNotEmpty() })
    }

    fun setTotalAdValue(value: Double) {
        // Clamped before writing, e.g. -5.0 is stored as 0.0 and NaN as 0.0.
        writeDouble(KEY_TOTAL_AD_VALUE, sanitizeCounter(value))
    }

    fun setTotalPurchaseValue(value: Double) {
        writeDouble(KEY_TOTAL_PURCHASE_VALUE, sanitizeCounter(value))
    }

    /**
     * A negative day is turned into null, which removes that key instead of storing it.
     */
    fun setRetentionMarkers(firstRetentionDay: Int?, lastRetentionDay: Int?) {
        writeNullableInt(KEY_FIRST_RETENTION_DAY, sanitizeDay(firstRetentionDay))
        writeNullableInt(KEY_LAST_RETENTION_DAY, sanitizeDay(lastRetentionDay))
    }

    fun setSessionMarkers(
        sessionId: String?,
        sessionIndex: Int,
        sessionLastActiveAtMillis: Long?,
        sessionStartAtMillis: Long?,
        sessionAccumulatedDurationMillis: Long,
        sessionSegmentStartAtMillis: Long?,
    ) {
        // The session id is trimmed and blank ids become null. The index and duration clamp to 0,
        // e.g. -3 becomes 0, and each timestamp below zero clears its key.
        keyValueStore.putString(KEY_SESSION_ID, sessionId?.trim()?.takeIf { it.isNotEmpty() })
        keyValueStore.putInt(KEY_SESSION_INDEX, sanitizeSessionIndex(sessionIndex))
        writeNullableLong(KEY_SESSION_LAST_ACTIVE_AT, sanitizeTimestamp(sessionLastActiveAtMillis))
        writeNullableLong(KEY_SESSION_START_AT, sanitizeTimestamp(sessionStartAtMillis))
        keyValueStore.putLong(
            KEY_SESSION_ACCUMULATED_DURATION_MS,
            sanitizeDuration(sessionAccumulatedDurationMillis),
        )
        writeNullableLong(KEY_SESSION_SEGMENT_START_AT, sanitizeTimestamp(sessionSegmentStartAtMillis))
    }

    fun setQueuedEvents(events: List<PersistedQueuedEvent>) {
        // An empty list removes the key rather than storing an encoded empty list; loadSnapshot
        // returns an empty list in both cases.
        if (events.isEmpty()) {
            keyValueStore.remove(KEY_EVENT_QUEUE)
            return
        }
        keyValueStore.putString(KEY_EVENT_QUEUE, encodeQueuedEvents(events))
    }

    fun clear() {
        keyValueStore.clear()
    }

    // Doubles are persisted as their raw IEEE 754 bits in a long slot.
    private fun readDouble(key: String, defaultValue: Double): Double {
        // The default is converted to bits so a missing key decodes back to exactly the default,
        // e.g. 0.0 has bits 0 and reads as 0.0.
        val bits = keyValueStore.getLong(key, defaultValue.toBits())
        return Double.fromBits(bits)
    }

    private fun writeDouble(key: String, value: Double) {
        keyValueStore.putLong(key, value.toBits())
    }

    private fun readNullableInt(key: String): Int? {
        // The presence check separates an absent key from a stored 0, so the 0 default below is
        // not what marks a missing value.
        if (!keyValueStore.contains(key)) {
            return null
        }
        return keyValueStore.getInt(key, 0)
    }

    private fun writeNullableInt(key: String, value: Int?) {
        if (value == null) {
            keyValueStore.remove(key)
        } else {
            keyValueStore.putInt(key, value)
        }
    }

    private fun readNullableLong(key: String): Long? {
        if (!keyValueStore.contains(key)) {
            return null
        }
        return keyValueStore.getLong(key, 0L)
    }

    private fun writeNullableLong(key: String, value: Long?) {
        if (value == null) {
            keyValueStore.remove(key)
        } else {
            keyValueStore.putLong(key, value)
        }
    }

    private fun sanitizeCounter(value: Double): Double {
        // NaN, +Infinity and -1.5 all become 0.0, while 12.3 passes through unchanged.
        return if (value.isNaN() || value.isInfinite() || value < 0.0) 0.0 else value
    }

    private fun sanitizeDay(day: Int?): Int? {
        return if (day == null || day < 0) null else day
    }

    private fun sanitizeSessionIndex(index: Int): Int {
        // A negative index such as -2 is raised to 0, and non-negative values are kept.
        return index.coerceAtLeast(0)
    }

    private fun sanitizeTimestamp(timestamp: Long?): Long? {
        // Timestamps are epoch-style millis here, so any value below zero is treated as unset and
        // becomes null.
        return if (timestamp == null || timestamp < 0L) null else timestamp
    }

    private fun sanitizeDuration(durationMillis: Long): Long {
        return durationMillis.coerceAtLeast(0L)
    }

    private fun readQueuedEvents(raw: String?): List<PersistedQueuedEvent> {
        // Null, empty and whitespace-only strings skip decoding entirely.
        if (raw.isNullOrBlank()) {
            return emptyList()
        }

        // runCatching covers an odd hex length, non-hex characters, stream errors and unknown
        // classes, all of which give an empty list. The early return leaves the whole function
        // when the decoded object is not a list. Entries that are not maps, or that lack an id or
        // type, are dropped one at a time, so one bad entry does not empty the queue.
        return runCatching {
            val decoded = decodeObject(raw) as? List<*> ?: return emptyList()
            decoded.mapNotNull { item ->
                decodeQueuedEvent(item as? Map<*, *>)
            }
        }.getOrDefault(emptyList())
    }

    private fun encodeQueuedEvents(events: List<PersistedQueuedEvent>): String {
        // Short map keys are used, and every timestamp and the attempt count are clamped to zero
        // or more before writing. The payload is reduced to plain values so serialization does not
        // fail on arbitrary objects.
        val raw = events.map { event ->
            mapOf(
                "eid" to event.eventId,
                "type" to event.type,
                "dk" to event.dedupeKey,
                "payload" to normalizeSerializableValue(event.payload),
                "created_at" to event.createdAtMillis.coerceAtLeast(0L),
                "attempt" to event.attemptCount.coerceAtLeast(0),
                "next_at" to event.nextAttemptAtMillis.coerceAtLeast(0L),
                "queued_at" to event.queuedAtMillis.coerceAtLeast(0L),
            )
        }

        return encodeObject(raw)
    }

    private fun decodeQueuedEvent(raw: Map<*, *>?): PersistedQueuedEvent? {
        if (raw == null) {
            return null
        }

        // The id and type are trimmed. If either is missing, not a string or empty after trimming,
        // the entry is dropped by returning null.
        val eventId = (raw["eid"] as? String)?.trim().orEmpty()
        val type = (raw["type"] as? String)?.trim().orEmpty()
        if (eventId.isEmpty() || type.isEmpty()) {
            return null
        }

        // Numbers are read through Number, so an Int stored under created_at still loads as a
        // Long. Missing or non-numeric fields become 0, and a blank dedupe key becomes null.
        return PersistedQueuedEvent(
            eventId = eventId,
            type = type,
            dedupeKey = (raw["dk"] as? String)?.trim()?.takeIf { it.isNotEmpty() },
            payload = normalizePayloadMap(raw["payload"]),
            createdAtMillis = (raw["created_at"] as? Number)?.toLong()?.coerceAtLeast(0L) ?: 0L,
            attemptCount = (raw["attempt"] as? Number)?.toInt()?.coerceAtLeast(0) ?: 0,
            nextAttemptAtMillis = (raw["next_at"] as? Number)?.toLong()?.coerceAtLeast(0L) ?: 0L,
            queuedAtMillis = (raw["queued_at"] as? Number)?.toLong()?.coerceAtLeast(0L) ?: 0L,
        )
    }

    private fun normalizePayloadMap(raw: Any?): Map<String, Any?> {
        // A payload that is not a map loads as an empty map, and entries whose key is not a String
        // are dropped.
        val map = raw as? Map<*, *> ?: return emptyMap()
        return map.mapNotNull { (key, value) ->
            val stringKey = key as? String ?: return@mapNotNull null
            stringKey to normalizeSerializableValue(value)
        }.toMap()
    }

    // Reduces a value to types that survive Java serialization; unknown objects become strings.
    private fun normalizeSerializableValue(value: Any?): Any? = when (value) {
        null -> null
        is String,
        is Boolean,
        is Int,
        is Long,
        is Double,
        is Float,
        is Short,
        is Byte,
        -> value
        is Number -> value.toDouble()
        is Map<*, *> -> {
            value.mapNotNull { (key, mapValue) ->
                val stringKey = key as? String ?: return@mapNotNull null
                stringKey to normalizeSerializableValue(mapValue)
            }.toMap()
        }
        is List<*> -> value.map(::normalizeSerializableValue)
        is Array<*> -> value.map(::normalizeSerializableValue)
        else -> value.toString()
    }

    private fun encodeObject(value: Any?): String {
        // The inner ObjectOutputStream is closed before toByteArray so its buffered bytes reach
        // the output first.
        return ByteArrayOutputStream().use { output ->
            ObjectOutputStream(output).use { objectOutput ->
                objectOutput.writeObject(value)
            }
            bytesToHex(output.toByteArray())
        }
    }

    /**
     * hexToBytes can throw before any stream is opened; readQueuedEvents catches that along with
     * the declared exceptions.
     */
    @Throws(IOException::class, ClassNotFoundException::class)
    private fun decodeObject(raw: String): Any? {
        return ByteArrayInputStream(hexToBytes(raw)).use { input ->
            ObjectInputStream(input).use { objectInput ->
                objectInput.readObject()
            }
        }
    }

    private fun bytesToHex(bytes: ByteArray): String {
        // Each byte becomes two lowercase hex digits, so the output length is twice the byte
        // count.
        val builder = StringBuilder(bytes.size * 2)
        bytes.forEach { byte ->
            val value = byte.toInt() and 0xFF
            if (value < 16) {
                builder.append('0')
            }
            builder.append(value.toString(16))
        }
        return builder.toString()
    }

    private fun hexToBytes(raw: String): ByteArray {
        // Rejects odd lengths, since every byte takes exactly two characters.
        require(raw.length % 2 == 0) { "invalid hex payload length" }
        // Each pair is parsed as base 16, e.g. "0aff" gives the bytes 10 and -1.
        return ByteArray(raw.length / 2) { index ->
            raw.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }

    /**
     * Renaming any key leaves values under the old name unread, and they load as defaults.
     */
    private companion object {
        const val KEY_CONFIG_STORED = "cfg.stored"
        const val KEY_SDK_ENABLED = "cfg.sdk_enabled"
        const val KEY_METRICS_ENABLED = "cfg.metrics_enabled"
        const val KEY_DEBUG_ENABLED = "cfg.debug_enabled"
        const val KEY_APP_VERSION = "cfg.app_version"
        const val KEY_CREATIVE_TOKEN = "token.creative"
        const val KEY_TOTAL_AD_VALUE = "counter.total_ad_value"
        const val KEY_TOTAL_PURCHASE_VALUE = "counter.total_purchase_value"
        const val KEY_FIRST_RETENTION_DAY = "retention.first_day"
        const val KEY_LAST_RETENTION_DAY = "retention.last_day"
        const val KEY_SESSION_ID = "session.id"
        const val KEY_SESSION_INDEX = "session.index"
        const val KEY_SESSION_LAST_ACTIVE_AT = "session.last_active_ms"
        const val KEY_SESSION_START_AT = "session.start_ms"
        const val KEY_SESSION_ACCUMULATED_DURATION_MS = "session.duration_ms"
        const val KEY_SESSION_SEGMENT_START_AT = "session.segment_start_ms"
        const val KEY_EVENT_QUEUE = "queue.events"
    }
}
