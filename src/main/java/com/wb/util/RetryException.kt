/*
 * Thrown inside a retryWithBackoff block to ask for another attempt after backoff.
 */
package com.wb.util

class RetryException : Exception()
