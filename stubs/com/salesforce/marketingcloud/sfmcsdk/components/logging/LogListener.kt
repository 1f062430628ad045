// Stand-in for the Marketing Cloud SDK's log settings (not served): the levels and the listener that
// SFMCSdk.setLogging takes; the stand-in writes its own lines through them.
package com.salesforce.marketingcloud.sfmcsdk.components.logging

enum class LogLevel { DEBUG, INFO, WARN, ERROR }

fun interface LogListener {
    fun out(level: LogLevel, tag: String, message: String, throwable: Throwable?)

    class AndroidLogger : LogListener {
        override fun out(level: LogLevel, tag: String, message: String, throwable: Throwable?) {
            android.util.Log.println(android.util.Log.DEBUG + level.ordinal, tag, message)
        }
    }
}
