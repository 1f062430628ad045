/*
 * Tracks the app's sessions from Android Activity lifecycle callbacks, reporting background
 * transitions to WBAnalytics. onActivityStarted and onActivityStopped keep a shared count of
 * started activities, and when it falls to zero the isInBackground flag is set and
 * analytics.onPause runs. onActivityResumed clears that flag only for the main activity type,
 * calling analytics.onResume on return from background or when the intent carries a URI. Other
 * callbacks only log.
 */
package com.wb.analytics.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.wb.analytics.Platform
import com.wb.util.Log
import com.wb.util.Log.Level.DEBUG
import com.wb.util.Log.Level.INFO
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * [android.app.Application.ActivityLifecycleCallbacks] class that does Session Monitoring:
 *  - onResume() is called when the main Activity is resumed after the app was in background,
 *    or when it is resumed with intent data
 *  - onPause() is called when the last started Activity is stopped, ie. the app goes to background
 */
class WBActivityLifecycleCalbacks(
    private val analytics: WBAnalytics,
    act: Activity?,
    private val log: Log
) : Application.ActivityLifecycleCallbacks {
    /**
     * Null when no activity is given; a resumed class name is never null, so it never equals this
     * value and onActivityResumed then never calls analytics.onResume.
     */
    private val mainActivityType: String? = act?.javaClass?.name
    /**
     * Starts at 1, so one activity counts as already started; for example, a stop then takes it
     * from 1 to 0 and signals background.
     */
    private val activityCounter = AtomicInteger(1)
    /**
     * Set only when the counter reaches 0, and cleared only when the main activity resumes, so
     * resuming another activity leaves it set.
     */
    private val isInBackground = AtomicBoolean(false)

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if(log.isEnabled(DEBUG)) log.actualLog(DEBUG, "WBActivityLifecycleCalbacks.onActivityCreated: ${activity::class.java.name}")
        if(log.isEnabled(DEBUG)) log.actualLog(DEBUG, "\t\tActivity.intent.data: ${activity.intent.data}")
    }

    override fun onActivityDestroyed(activity: Activity) {
        if(log.isEnabled(DEBUG)) log.actualLog(DEBUG, "WBActivityLifecycleCalbacks.onActivityDestroyed: ${activity::class.java.name}")
        if(log.isEnabled(DEBUG)) log.actualLog(DEBUG, "\t\tActivity.intent.data: ${activity.intent.data}")
    }

    override fun onActivityPaused(activity: Activity) {
        if(log.isEnabled(DEBUG)) log.actualLog(DEBUG, "WBActivityLifecycleCalbacks.onActivityPaused: ${activity::class.java.name}")
        if(log.isEnabled(DEBUG)) log.actualLog(DEBUG, "\t\tActivity.intent.data: ${activity.intent.data}")
    }

    /**
     * Called on each change of Activity AND on return from background
     */
    override fun onActivityResumed(activity: Activity) {
        if(log.isEnabled(DEBUG)) log.actualLog(DEBUG, "WBActivityLifecycleCalbacks.onActivityResumed: ${activity::class.java.name}")
        if(log.isEnabled(DEBUG)) log.actualLog(DEBUG, "\t\tActivity.intent.data: ${activity.intent.data}")

        // Also set in onActivityStarted, so it names whichever activity most recently started or
        // resumed.
        Platform.currentActivity = activity

        // the session is resumed only for the main Activity, either on return from background
        // or when it carries intent data
        if (activity::class.java.name == mainActivityType) {
            // compareAndSet both reads and clears the flag in one step, so one background period
            // yields at most one resume through this path.
            val wasInBackground = isInBackground.compareAndSet(true, false)
            val newUri = activity.intent?.data?.toString()
            val referrer = analytics.getReferrerCompatible(activity)
            // A URI alone triggers the call even without a background period, e.g. a main activity
            // resumed with intent data while the app is in the foreground.
            if (wasInBackground || newUri != null) {
                analytics.onResume(newUri, referrer)
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        if(log.isEnabled(DEBUG)) log.actualLog(DEBUG, "WBActivityLifecycleCalbacks.onActivitySaveInstanceState: ${activity::class.java.name}")
        if(log.isEnabled(DEBUG)) log.actualLog(DEBUG, "\t\tActivity.intent.data: ${activity.intent.data}")
    }

    override fun onActivityStarted(activity: Activity) {
        val currentCounter = activityCounter.incrementAndGet()
        if(log.isEnabled(DEBUG)) log.actualLog(DEBUG, "WBActivityLifecycleCalbacks.onActivityStarted: ${activity::class.java.name}. Counter: $currentCounter")
        if(log.isEnabled(DEBUG)) log.actualLog(DEBUG, "\t\tActivity.intent.data: ${activity.intent.data}")

        Platform.currentActivity = activity

        // The count reaches 1 here only after a stop brought it to 0, i.e. the first start after
        // the app went to background.
        if (currentCounter == 1) {
            if(log.isEnabled(INFO)) log.actualLog(INFO, "Resuming from background")
        }
    }

    override fun onActivityStopped(activity: Activity) {
        val currentCounter = activityCounter.decrementAndGet()
        if(log.isEnabled(DEBUG)) log.actualLog(DEBUG, "WBActivityLifecycleCalbacks.onActivityStopped: ${activity::class.java.name}. Counter: $currentCounter")
        // Zero means every counted activity has stopped; the flag is set before onPause so the
        // next main-activity resume sees it.
        if (currentCounter == 0) {
            isInBackground.set(true)
            analytics.onPause()
        }
    }
}
