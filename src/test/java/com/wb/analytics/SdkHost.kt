/*
 * Hosts one SDK instance for a test. The constructor builds a Robolectric activity, fixes
 * ANDROID_ID and writes the given JSON as the locally stored config; start then calls setup, and
 * every game callback is appended to events. Tests poll events through await, or any condition
 * through waitFor; both sleep 20 ms between checks and fail the test when time runs out.
 */
package com.wb.analytics

import android.app.Activity
import android.provider.Settings
import com.wb.analytics.config.InitReason
import com.wb.analytics.sdk.WBAnalytics
import org.junit.Assert.fail
import org.robolectric.Robolectric
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Starts the SDK as the example does: an Activity, a cached config, then WBAnalytics.setup.
 * Keeps every game callback it hears.
 */
class SdkHost(private val config: String, private val sdks: List<BaseSDK> = emptyList()) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val analytics = WBAnalytics()
    val events = CopyOnWriteArrayList<Pair<String, String>>()

    init {
        // Set before setup so the SDK reads a known device id.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "test-android-id")
        // Written before start so setup finds it as the cached config.
        analytics.initUserPreferencesStorage(activity)!!.updateSDKLocalConfig(config)
    }

    fun start(reason: InitReason = InitReason.FULL): SdkHost {
        // Returns this so construction and start can chain; it may be called again, as StartTest
        // does to check repeated setup.
        analytics.setup(activity, activity, ByteArray(0), "1.0.0", sdks, reason, "debug", "test-engine") { event, data ->
            events.add(event to data)
        }
        return this
    }

    fun count(event: String) = events.count { it.first == event }

    /** Waits for the n-th callback named [event] and returns its data. */
    fun await(event: String, n: Int = 1, timeoutMs: Long = 30_000): String {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Filters again on every poll; n counts from 1, so n = 2 returns the data of the
            // second matching callback.
            events.filter { it.first == event }.getOrNull(n - 1)?.let { return it.second }
            Thread.sleep(20)
        }
        fail("no $event (#$n) in $events")
        // Reached only in theory, because fail throws; it satisfies the String return type.
        throw IllegalStateException()
    }

    /**
     * Waits for a callback named [event] whose data passes [match] and returns that data. The error
     * callback is one per process, so SDKs left running by earlier tests may report through it too.
     */
    fun await(event: String, match: (String) -> Boolean): String {
        waitFor("$event matching") { events.any { it.first == event && match(it.second) } }
        // Searches again after the wait and returns the earliest match, which may be older than
        // the one that ended the wait.
        return events.first { it.first == event && match(it.second) }.second
    }

    /** Polls [cond] until it holds. */
    fun waitFor(what: String, timeoutMs: Long = 30_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
