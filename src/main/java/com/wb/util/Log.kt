/*
 * Each Log instance is a per-subsystem logger that filters messages against its own level
 * threshold and hands the survivors to LogOutput. The lambda forms build the message text only
 * when the level is enabled. Errors and exceptions are also passed to an optional process-wide
 * callback. That callback runs on a shared coroutine scope, in the order the reports were queued.
 */
package com.wb.util

import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class Log(system: String) {

    /**
     * The system name gets a "WBA." prefix, so Log("net") reports as "WBA.net".
     */
    val name = "WBA.$system"

    @Suppress("EnumEntryName")
    enum class Level {
        NONE,
        FATAL,
        ERROR,
        WARN,
        INFO,
        DEBUG,
        VERBOSE
    }

    var level = Level.INFO

    /**
     * Compares enum ordinals, where NONE is lowest and VERBOSE highest. With the default INFO,
     * ERROR (2) passes and DEBUG (5) is filtered out.
     */
    fun isEnabled(level: Level): Boolean = (level <= this.level)

    inline fun log(level: Level, msg: () -> Any?) {
        if (isEnabled(level)) {
            actualLog(level, msg())
        }
    }

    inline fun fatal(msg: () -> Any?) {
        if (isEnabled(Level.FATAL)) {
            actualLog(Level.FATAL, msg())
        }
    }

    inline fun error(msg: () -> Any?) {
        // The message is built before the level check because the queued error report needs it
        // even when ERROR output is disabled.
        val errStr = msg()
        if (isEnabled(Level.ERROR)) {
            actualLog(Level.ERROR, errStr)
        }
        queueErrorString(errStr)
    }

    inline fun warn(msg: () -> Any?) {
        if (isEnabled(Level.WARN)) {
            actualLog(Level.WARN, msg())
        }
    }

    inline fun info(msg: () -> Any?) {
        if (isEnabled(Level.INFO)) {
            actualLog(Level.INFO, msg())
        }
    }

    inline fun verbose(msg: () -> Any?) {
        if (isEnabled(Level.VERBOSE)) {
            actualLog(Level.VERBOSE, msg())
        }
    }

    inline fun debug(msg: () -> Any?) {
        if (isEnabled(Level.DEBUG)) {
            actualLog(Level.DEBUG, msg())
        }
    }

    inline fun exception(ex: Throwable, msg: () -> Any?) {
        // Builds message, a space, the throwable's toString, " : ", then the full stack trace.
        val errStr = msg().toString() + " " + ex + " : " + ex.stackTraceToString()
        if (isEnabled(Level.ERROR)) {
            actualLog(Level.ERROR, errStr)
        }
        queueExceptionString(errStr)
    }

    // Plain string (and short lambda) forms. Unlike error {}, e() and error(String) only log: their
    // callers queue the message for the error callback themselves.
    fun e(msg: Any?) = log(Level.ERROR) { msg }
    fun w(msg: Any?) = log(Level.WARN) { msg }
    fun i(msg: Any?) = log(Level.INFO) { msg }
    fun d(msg: Any?) = log(Level.DEBUG) { msg }
    fun v(msg: Any?) = log(Level.VERBOSE) { msg }
    inline fun e(msg: () -> Any?) = log(Level.ERROR, msg)
    inline fun i(msg: () -> Any?) = log(Level.INFO, msg)
    inline fun v(msg: () -> Any?) = log(Level.VERBOSE, msg)
    fun error(msg: String) = e(msg)
    fun info(msg: String) = i(msg)

    /**
     * The var level already produces a JVM setter named setLevel(Level). This explicit function is
     * renamed for the JVM so the two signatures don't clash.
     */
    @JvmName("changeLevel")
    fun setLevel(level: Level) {
        this.level = level
    }

    /**
     * Kept public because the public inline functions above are inlined into callers and may only
     * reference public API.
     */
    fun actualLog(level: Level, msg: Any?) {
        LogOutput.log(name, level, msg)
    }

    companion object {

        /**
         * Shared by every Log instance; while null, no reports are queued.
         */
        internal var errorCallback: ((String, String) -> Unit)? = null

        /**
         * The SupervisorJob keeps one failing child from cancelling the scope and its queue
         * consumer.
         */
        private val scope = CoroutineScope(SupervisorJob())

        // Unbounded capacity so trySend never drops a queued error report
        private val errorQueue: Channel<Deferred<Unit>> = Channel(Channel.UNLIMITED)

        init {
            // The single consumer awaits each lazily started deferred in turn. Each callback
            // therefore starts only when reached and runs in send order. A thrown callback is
            // caught so later reports still run.
            scope.launch {
                for (deferred in errorQueue) {
                    try {
                        deferred.await()
                    } catch (ex: Throwable) {
                        // Just eat the failure case
                    }
                }
            }
        }

        fun queueErrorString(err: Any?) {
            // The callback is captured at queue time, so clearing it later does not cancel reports
            // already queued.
            errorCallback?.let {cb ->
                val deferred = scope.async(
                    context = EmptyCoroutineContext, start = CoroutineStart.LAZY
                ) {
                    // A null message is reported as an empty string under the "error_string"
                    // module.
                    cb("error_string", err?.toString() ?: "")
                }
                errorQueue.trySend(deferred)
            }
        }

        fun queueExceptionString(err: Any?) {
            errorCallback?.let {cb ->
                val deferred = scope.async(
                    context = EmptyCoroutineContext, start = CoroutineStart.LAZY
                ) {
                    // Same as queueErrorString, but the module argument is "exception_string".
                    cb("exception_string", err?.toString() ?: "")
                }
                errorQueue.trySend(deferred)
            }
        }

        fun setErrorCallback(cb: (module: String, err: String) -> Unit) {
            errorCallback = cb
        }

        fun clearErrorCallback() {
            errorCallback = null
        }
    }
}
