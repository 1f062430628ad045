/*
 * Writes SDK messages to the Android log under one tag; debug lines appear only after
 * configure(true).
 */
package app.velnobex.audiencelab.sdk.internal

import android.util.Log

internal object Logger {
    private const val TAG = "AudienceLabSDK"
    @Volatile
    private var debugEnabled = false

    fun configure(enabled: Boolean) {
        debugEnabled = enabled
    }

    fun d(message: String) {
        if (!debugEnabled) return
        // Any exception thrown by Log is swallowed.
        runCatching { Log.d(TAG, message) }
    }

    fun w(message: String) {
        runCatching { Log.w(TAG, message) }
    }

}
