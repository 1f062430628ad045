/*
 * Immutable token state snapshot; preview, last attempt and next retry times are nullable, unlike
 * attemptCount.
 */
package app.velnobex.audiencelab.sdk

data class TokenDebugSnapshot(
    val hasValidToken: Boolean,
    val creativeTokenPreview: String?,
    val lastFetchStatus: String,
    val lastAttemptAtMillis: Long?,
    val attemptCount: Int,
    val nextRetryAtMillis: Long?
)
