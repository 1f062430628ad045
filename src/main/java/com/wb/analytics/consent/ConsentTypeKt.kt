/*
 * Case-insensitive enum lookup by name; null when no entry matches.
 */
package com.wb.analytics.consent

inline fun <reified T : Enum<T>> valueOfIgnoreCase(value: String): T? {
    return enumValues<T>().firstOrNull { it.name.equals(value, ignoreCase = true) }
}
