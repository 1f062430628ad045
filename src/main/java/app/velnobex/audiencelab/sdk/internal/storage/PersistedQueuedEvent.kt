package app.velnobex.audiencelab.sdk.internal.storage

/**
 * One event waiting for the webhook, as the state store keeps it: its id and dedupe key stay the
 * same across retries, attemptCount counts the failed sends and nextAttemptAtMillis is the
 * earliest time of the next one.
 */
data class PersistedQueuedEvent(
    val eventId: String,
    val type: String,
    val dedupeKey: String?,
    val payload: Map<String, Any?>,
    val createdAtMillis: Long,
    val attemptCount: Int,
    val nextAttemptAtMillis: Long,
    val queuedAtMillis: Long,
)
