/*
 * Holds one immutable picture of stored SDK flags, revenue totals, retention days, session timing
 * and the queued events, with nullable fields where a value may be absent.
 */
package app.velnobex.audiencelab.sdk.internal.storage

data class AudienceLabStateSnapshot(
    val hasStoredConfig: Boolean,
    val sdkEnabled: Boolean,
    val metricsEnabled: Boolean,
    val debugEnabled: Boolean,
    val appVersion: String?,
    val creativeToken: String?,
    val totalAdValue: Double,
    val totalPurchaseValue: Double,
    val firstRetentionDay: Int?,
    val lastRetentionDay: Int?,
    val sessionId: String?,
    val sessionIndex: Int,
    val sessionLastActiveAtMillis: Long?,
    val sessionStartAtMillis: Long?,
    val sessionAccumulatedDurationMillis: Long,
    val sessionSegmentStartAtMillis: Long?,
    val queuedEvents: List<PersistedQueuedEvent>,
)
