/*
 * Always throws IllegalArgumentException, so every call of this suspend function fails.
 */
package com.wb.analytics

internal suspend fun debugControlException() {
    throw IllegalArgumentException("EXCEPTION TEST")
}
