/*
 * Supplies a default formatter that turns name, level and message into one bracketed line.
 */
package com.wb.util

interface BaseLogOutput {
    /**
     * For example, name "WBA.net", level WARN and message "slow" give "[WBA.net][WARN]: slow"; a
     * null message prints as "null".
     */
    fun logToString(name : String, level: Log.Level, msg: Any?) = "[${name}][${level}]: ${msg}"
}
