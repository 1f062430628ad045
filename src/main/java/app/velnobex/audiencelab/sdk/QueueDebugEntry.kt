/*
 * Immutable record of one queued event, with its payload, retry attempt count and next scheduled
 * attempt time.
 */
package app.velnobex.audiencelab.sdk

data class QueueDebugEntry(
    val requestName: String,
    val eventId: String,
    val type: String,
    val payload: String,
    val createdAtMillis: Long,
    val attemptCount: Int,
    val nextAttemptAtMillis: Long,
    val queuedAtMillis: Long
)
