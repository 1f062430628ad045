/*
 * Runs a block with retries, waiting initialDelayMS first and then a random pause under a doubling
 * ceiling after each failure. retryWithBackoff returns the block's value, retries only on
 * RetryException and rethrows an AbortException's cause. runWithBackoff logs any Throwable and
 * retries, stops quietly on AbortException, and caps the ceiling at maxBackoffMs. The shorter
 * overloads pass Long.MAX_VALUE as that cap. runAndLogException runs the block once with the same
 * logging.
 */
package com.wb.util

import kotlinx.coroutines.delay

suspend fun <T> retryWithBackoff(
    tries: Int,
    initialDelayMS: Long,
    initialBackoffMS: Long,
    block: suspend () -> T
): T {
    delay(initialDelayMS)
    var backoff = initialBackoffMS
    // Only tries - 1 attempts are guarded, so tries = 3 gives two retryable attempts and one final
    // attempt whose exceptions reach the caller; tries of 1 or less skips straight to that final
    // attempt.
    repeat(tries - 1) {
        try {
            return block()
        } catch (e: AbortException) {
            throw e.cause ?: e  // prevent further processing of Exception
        } catch (e: RetryException) {
            // The pause is uniform over 0..backoff inclusive, so an initial 100 allows waits up to
            // 100, then 200, then 400.
            delay((0L..backoff).random())
            backoff *= 2
        }
    }
    return block() // last attempt
}
suspend fun runWithBackoff(
    tries: Int,
    initialDelayMS: Long,
    initialBackoffMS: Long,
    block: suspend () -> Unit
) {
    runWithBackoff(tries,initialDelayMS,initialBackoffMS,Long.MAX_VALUE, null, Log.Level.NONE, block)
}

suspend fun runWithBackoff(
    tries: Int,
    initialDelayMS: Long,
    initialBackoffMS: Long,
    log: Log?,
    exceptionLogLevel: Log.Level,
    block: suspend () -> Unit
) {
    runWithBackoff(tries,initialDelayMS,initialBackoffMS,Long.MAX_VALUE, log, exceptionLogLevel, block)
}

suspend fun runWithBackoff(
    tries: Int,
    initialDelayMS: Long,
    initialBackoffMS: Long,
    maxBackoffMs: Long,
    log: Log?,
    exceptionLogLevel: Log.Level,
    block: suspend () -> Unit
) {
    delay(initialDelayMS)
    var backoff = initialBackoffMS
    // Failures are never reported to the caller; the last failed attempt still waits a backoff
    // before returning, and tries of 0 or less never runs the block.
    repeat(tries) {
        try {
            block()
            return
        } catch (e: AbortException) {
            return
        } catch (e: Throwable) { // any Exception or Errors
            if (log != null) {
                val trace = e.stackTraceToString()
                if (log.isEnabled(exceptionLogLevel)) {
                    log.actualLog(exceptionLogLevel, "Job Exception: ${e.message} - $trace")
                }
            }

            delay((0L..backoff).random())
            backoff *= 2
            // With an initial 1000 and a cap of 3000 the ceilings run 1000, 2000, 3000, 3000.
            if (backoff > maxBackoffMs) backoff = maxBackoffMs
        }
    }
}
fun runAndLogException(
    log: Log?,
    exceptionLogLevel: Log.Level,
    block: () -> Unit
) {
    try {
        block()
        return
    } catch (e: AbortException) {
        return
    } catch (e: Throwable) { // any Exception or Errors
        if (log != null) {
            val trace = e.stackTraceToString()
            if (log.isEnabled(exceptionLogLevel)) {
                log.actualLog(exceptionLogLevel, "Job Exception: ${e.message} - $trace")
            }
        }
    }

}
fun runAndLogException(
    log: Log?,
    block: () -> Unit
) {
    runAndLogException(log,Log.Level.ERROR,block)
}
