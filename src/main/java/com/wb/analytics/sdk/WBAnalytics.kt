/*
 * Starts the analytics base class on Android. It moves the old prefs file to the current name,
 * builds a Vault over it and reads the landing URL and referrer from the launching intent. These
 * are passed to the superclass setup, and activity lifecycle callbacks are registered only after
 * that succeeds. The shared lock guards Vault construction, which is tried up to five times, with
 * the prefs wiped after each failure. Debug control messages and logcat dumps to a file are
 * handled here too.
 */
package com.wb.analytics.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.liftric.kvault.KVault
import com.wb.analytics.Analytics
import com.wb.analytics.BaseSDK
import com.wb.analytics.Platform
import com.wb.analytics.config.InitReason
import com.wb.analytics.storage.PlatformVault
import com.wb.analytics.storage.Vault
import com.wb.util.Log
import io.ktor.utils.io.core.toByteArray
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.locks.ReentrantLock

/**
 * Relies on the superclass for tracking; this class adds the Android context, storage, intent
 * parsing and device-log access.
 */
class WBAnalytics(): Analytics() {

    /**
     * Kept so a later registerLifecycleCallbacks can unregister the previous instance before
     * adding a new one.
     */
    var callbacks: WBActivityLifecycleCalbacks? = null
    /**
     * Null until the first setup call; afterwards it decides whether a repeated setup is skipped.
     */
    var lastInitReason: InitReason? = null
    /**
     * Held around each Vault construction attempt so concurrent callers don't open the prefs file
     * at the same time.
     */
    val lock = ReentrantLock()
    /**
     * Used both as the KVault store name and as the shared_prefs XML file name for migration and
     * truncation.
     */
    val preferencesFilename = "com.wb.analytics.sdk"

    /**
     * Set up [Analytics] with a list of [BaseSDK] trackers.
     */
    fun setup(
        ctx: Context,
        act: Activity?,
        configEncryptionKey: ByteArray,
        version: String,
        sdks: List<BaseSDK>,
        reason: InitReason,
        buildConfig: String,
        engineVersion: String,
        gameEventCallback: ((String, String) -> Unit)?
    ) {
        // Same reason twice returns early, and any call after FULL returns early. A different
        // non-FULL reason runs again, e.g. reason A then reason B.
        lastInitReason?.let {
            if (it == reason) {
                log.info { "Already initialized for $reason" }
                return
            } else if (it == InitReason.FULL) {
                log.info { "Already initialized for $lastInitReason, skipping init for $reason" }
                return
            }
        }

        gameEventCallback?.let { Log.setErrorCallback(gameEventCallback) }
        log.info { "Initializing for $reason" }
        // Recorded before storage is known, so a later call with the same reason is skipped even
        // if the vault below ends up null.
        lastInitReason = reason

        // Must run before anything reads Platform.androidContext, such as debugLogReferrer and
        // writeDeviceLogs.
        Platform.setContextAndActivity(ctx, act)

        log.info { "Intent type: ${act?.intent?.type}" }
        log.info { "Intent data: ${act?.intent?.data}" }

        // Extras are flattened to "[key, value] " pairs only for logging; nothing else uses this
        // string.
        val extras = act?.intent?.extras
        val keys = extras?.keySet()
        if (extras != null && keys != null) {
            var s = ""
            for (key in keys) {
                val value = extras[key]
                s += "[$key, $value] "
            }
            log.info { "Intent extras: $s" }
        }

        // Null when there is no activity or the intent carries no data URI.
        val landingUrl = act?.intent?.data?.toString()
        val externalReferrer = getReferrerCompatible(act)

        // Wraps the optional callback so the superclass always gets a function; with a null
        // callback the call does nothing.
        fun gameCallback(event: String, data: String) {
            gameEventCallback?.invoke(event, data)
        }

        val storage = initUserPreferencesStorage(ctx)
        // The superclass setup and lifecycle hooks only run with working storage; otherwise the
        // error is queued through Log.
        if (storage != null) {
            super.setup(storage, configEncryptionKey, version, sdks, reason, landingUrl,
                externalReferrer, buildConfig, engineVersion, ::gameCallback)
            registerLifecycleCallbacks(ctx, act)
        } else {
            val msg = "Failed to initialize vault storage. WBASDK cannot start"
            log.error { msg }
            Log.queueErrorString(msg)
        }
    }

    fun registerLifecycleCallbacks(ctx: Context, act: Activity?) {
        // The callbacks of an earlier setup are replaced, so each transition is seen once.
        callbacks?.let { (ctx.applicationContext as? Application)?.unregisterActivityLifecycleCallbacks(it) }
        // The activity passed here may be null.
        callbacks = WBActivityLifecycleCalbacks(this, act, log)
        val appCtx = ctx.applicationContext
        if (appCtx is Application) {
            log.debug { "Registering activity lifecycle callbacks" }
            appCtx.registerActivityLifecycleCallbacks(callbacks)
        } else {
            log.warn { "Application context is not an Application, cannot register WBActivityLifecycleCalbacks!" }
        }
    }

    /**
     * Initializes user preferences storage. Returns a [Vault] reference.
     * If storage is unable to be initialized, the value will be null.
     */
    fun initUserPreferencesStorage(ctx: Context): Vault? {
        // Migrate prefs from the legacy file name
        val oldPath = ctx.filesDir.parent?.let { "$it/shared_prefs/wbsp.xml" } ?: "shared_prefs/wbsp.xml"
        // When filesDir has no parent, both paths fall back to relative "shared_prefs/..." paths.
        val newPath = ctx.filesDir.parent?.let { "$it/shared_prefs/$preferencesFilename.xml" } ?: "shared_prefs/$preferencesFilename.xml"
        val oldFile = File(oldPath)
        if (oldFile.exists()) {
            log.info { "Migrating prefs from $oldPath to $newPath" }
            val newFile = File(newPath)
            // A failed rename is reported but not fatal; the vault then opens under the new name
            // without the old data.
            if (!oldFile.renameTo(newFile)) {
                val msg = "Unable to rename prefs file"
                log.error { msg }
                Log.queueErrorString(msg)
            }
        }
        var storage: Vault? = null
        // Up to five attempts; the loop stops at the first success, and storage stays null only if
        // all five throw.
        for (i in 0 until 5) {
            log.info { "Initializing vault try ${i+1}/5" }
            try {
                lock.lock()
                storage = Vault(log, PlatformVault(log, KVault(ctx, preferencesFilename)))
                log.info { "Vault initialized" }
                break
            } catch (e: Exception) {
                val msg = "Vault initialization failed: {${e.message}\n${e.stackTraceToString()}"
                log.error { msg }
                Log.queueErrorString(msg)
                // Clear the stored prefs so the next try starts from an empty file
                log.info { "Truncating vault prefs file: $newPath" }
                // Clears the store through SharedPreferences first, then deletes the XML file
                // itself.
                ctx.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE).edit().clear().commit()
                File(newPath).delete()
            } finally {
                lock.unlock()
            }
        }
        return storage
    }

    /**
     * Prefers Activity.referrer and falls back to scanning the launching intent.
     */
    fun getReferrerCompatible(activity: Activity?): String? {
        if (activity == null) {
            log.debug { "getReferrerCompatible(Activity): activity is null" }
            return null
        }

        log.debug { "getReferrerCompatible(Activity): getting referrer modern" }
        val uri = activity.referrer
        if (uri != null) {
            return uri.toString()
        } else {
            log.debug { "getReferrerCompatible(Activity) (modern): referrer is null." }
            return getReferrerCompatible(activity.intent)
        }
    }

    /**
     * Logs only null, Boolean and Int values; a value of any other type produces no output.
     */
    fun printValue(bundle: Bundle, key: String) {
        val v = bundle.get(key)
        if (v == null) {
            log.debug { "printValue: key [$key] value is null" }
        } else {
            if (v is Boolean) {
                log.debug { "printValue: key [$key] value (bool) = [$v]" }
            }
            if (v is Int) {
                log.debug { "printValue: key [$key] value (int) = [$v]" }
            }
        }
    }

    /**
     * Scans extras for keys containing "application_id" and returns that string. With several
     * matches, the last key in iteration order wins. Returns null for a null intent, empty or
     * missing extras, or an exception.
     */
    fun getReferrerCompatible(intent: Intent?): String? {
        if (intent == null) {
            log.debug { "getReferrerCompatible(Intent): getting referrer modern" }
            return null
        }

        val uri = intent.data
        if (uri != null) {
            log.debug { "getReferrerCompatible(Intent): uri: $uri" }
        } else {
            log.debug { "getReferrerCompatible(Intent): uri is null" }
        }

        try {
            val bundle: Bundle? = intent.extras
            if (bundle == null) {
                log.debug { "getReferrerCompatible(Intent): bundle is null" }
            } else {
                val keyArray = bundle.keySet().toTypedArray()
                if (keyArray.isEmpty()) {
                    log.debug { "getReferrerCompatible(Intent): bundle has no keys" }
                } else {
                    var referrer: String? = null
                    for (s: String in keyArray) {
                        log.debug { "Bundle key: $s" }
                        // Substring match, so any key such as "x.application_id" also counts.
                        if (s.contains("application_id")) {
                            referrer = bundle.getString(s)
                        }
                        s.contains("android.intent.extra.REFERRER")
                    }
                    if (referrer == null) {
                        log.debug { "getReferrerCompatible(Intent): did not find 'application_id' in bundle" }
                    }
                    return referrer
                }
            }
        } catch (e: Exception) {
            val msg = "getReferrerCompatible(Intent): Exception getting referrer: $e"
            log.error { msg }
            Log.queueErrorString(msg)
        }

        return null
    }

    /**
     * Gives a referrer only when Platform.androidContext holds an Activity; an application context
     * logs the failure message.
     */
    fun debugLogReferrer() {
        val activity = Platform.androidContext
        val referrer =
            if (activity is Activity) getReferrerCompatible(activity)
            else null
        if (referrer != null) {
            log.debug { "Referrer = $referrer" }
        } else {
            log.debug { "Unable to get referrer!" }
        }
    }

    override fun onDebugControl(message: String, data: Map<String, Any?>?) {
        // Reacts only to the referrer-logging message; other messages are ignored.
        if (message == WB_CALLBACK_LOG_REFERRER) {
            debugLogReferrer()
        }
    }

    override fun writeDeviceLogs(startTimestamp: Long, outputFile: String) {
        // startTimestamp is epoch milliseconds and 0 means the whole log. Otherwise logcat gets -T
        // with the instant as epoch seconds and milliseconds, e.g. 1700000000.123.
        val timeFilter = if (startTimestamp > 0L) "-T ${startTimestamp / 1000}.${(startTimestamp % 1000).toString().padStart(3, '0')}" else ""
        try {
            // Relative names are resolved inside the app's files directory.
            val f = if (outputFile.startsWith("/")) File(outputFile) else File(Platform.androidContext.filesDir, outputFile)
            val nl = "\n".toByteArray()
            var countLines = 0
            if (timeFilter.isEmpty()) {
                log.info { "Reading full device log" }
            } else {
                log.info { "Reading device log from $timeFilter" }
            }
            // "-d" makes logcat dump the buffer and exit, so the reader below reaches end of
            // stream.
            val process = Runtime.getRuntime().exec("logcat -d -v time $timeFilter")
            BufferedReader(InputStreamReader(process.inputStream)).use { bufferedReader ->
                FileOutputStream(f).use {
                    // Each line is written back with a "\n" and counted, so countLines equals the
                    // lines in the file.
                    var lastLine = bufferedReader.readLine()
                    while (lastLine != null) {
                        it.write(lastLine.toByteArray())
                        it.write(nl)
                        lastLine = bufferedReader.readLine()
                        countLines++
                    }
                }
            }
            log.info { "Wrote [$countLines] lines to [${f.absolutePath}" }
        } catch (e: IOException) {
            val msg = "Log read exception: $e"
            log.error { msg }
            Log.queueErrorString(msg)
        }
    }
}
