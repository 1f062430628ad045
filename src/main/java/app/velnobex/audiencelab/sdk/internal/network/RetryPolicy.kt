/*
 * Computes capped exponential delays for request and token retries and decides which failures may
 * be retried; it holds no state, so each result depends only on the arguments.
 */
package app.velnobex.audiencelab.sdk.internal.network

internal object RetryPolicy {
    private const val BASE_BACKOFF_MILLIS = 2_000L
    private const val MAX_BACKOFF_MILLIS = 300_000L
    private const val MAX_EXPONENT = 8
    private const val TOKEN_MAX_ATTEMPTS = 10
    private const val TOKEN_BASE_BACKOFF_MILLIS = 5_000L
    private const val TOKEN_MAX_BACKOFF_MILLIS = 300_000L

    fun backoffMillis(attempt: Int): Long {
        val boundedAttempt = attempt.coerceAtLeast(1)
        val exponent = (boundedAttempt - 1).coerceAtMost(MAX_EXPONENT)
        // Attempts below 1 count as 1; attempt 3 gives 2000 shl 2 = 8000 ms, while attempt 9 gives
        // 2000 × 256 = 512000, capped to 300000.
        return (BASE_BACKOFF_MILLIS * (1L shl exponent)).coerceAtMost(MAX_BACKOFF_MILLIS)
    }

    fun tokenBackoffMillis(attempt: Int, jitterRatio: Double): Long {
        val boundedAttempt = attempt.coerceAtLeast(1)
        val exponent = (boundedAttempt - 1).coerceAtMost(MAX_EXPONENT)
        val baseDelay = (TOKEN_BASE_BACKOFF_MILLIS * (1L shl exponent)).coerceAtMost(TOKEN_MAX_BACKOFF_MILLIS)
        // Jitter adds at most 30% on top of the exponential delay.
        val boundedJitterRatio = jitterRatio.coerceIn(0.0, 0.3)
        // The final cap makes jitter matter only for early attempts: attempt 2 with ratio 0.5
        // clamps to 0.3, giving 10000 plus 3000 = 13000 ms.
        val jitter = (baseDelay.toDouble() * boundedJitterRatio).toLong()
        return (baseDelay + jitter).coerceAtMost(TOKEN_MAX_BACKOFF_MILLIS)
    }

    fun isRetryable(error: Throwable): Boolean {
        val networkError = error as? NetworkError ?: return false
        return when (networkError) {
            NetworkError.ApiKeyMissing -> false
            is NetworkError.InvalidUrl -> false
            is NetworkError.SerializationFailure -> false
            is NetworkError.TransportFailure -> true
            is NetworkError.HttpFailure -> isRetryableStatus(networkError.statusCode)
        }
    }

    fun canRetryToken(failedAttemptCount: Int): Boolean = failedAttemptCount < TOKEN_MAX_ATTEMPTS

    /**
     * Only timeout 408, rate limit 429 and 5xx server errors are treated as transient; other
     * statuses fail at once.
     */
    private fun isRetryableStatus(statusCode: Int): Boolean = statusCode == 408 || statusCode == 429 || statusCode in 500..599
}
