/*
 * Routes every log line through one Android logcat tag, formatted by the inherited logToString.
 * Each level maps to its matching android.util.Log priority; FATAL uses wtf, and NONE entries are
 * formatted but then dropped.
 */
package com.wb.util

object LogOutput : BaseLogOutput {
    private const val tag = "WBASDK"
    fun log(name: String, level: Log.Level, msg: Any?) {
        val str = logToString(name, level, msg)
        when(level) {
            Log.Level.FATAL -> android.util.Log.wtf(tag, str)
            Log.Level.ERROR -> android.util.Log.e(tag, str)
            Log.Level.WARN -> android.util.Log.w(tag, str)
            Log.Level.INFO -> android.util.Log.i(tag, str)
            Log.Level.DEBUG -> android.util.Log.d(tag, str)
            Log.Level.VERBOSE -> android.util.Log.v(tag, str)
            Log.Level.NONE -> { }
        }
    }
}
