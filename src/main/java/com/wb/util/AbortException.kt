/*
 * Declares an exception type built only by wrapping an underlying cause.
 */
package com.wb.util

class AbortException(cause: Throwable) : Exception(cause)
