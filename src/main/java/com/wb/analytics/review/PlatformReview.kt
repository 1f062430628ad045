/*
 * Asks Google Play's in-app review API for review info and, once that asynchronous request
 * succeeds, launches the review flow on the current Activity. Failures are logged and queued as
 * error strings instead of being thrown, so callers get no result either way.
 */
package com.wb.analytics.review

import android.app.Activity
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewManagerFactory
import com.wb.analytics.Platform
import com.wb.util.Log
import com.google.android.play.core.review.ReviewManager as PlayReviewManager

class PlatformReview {
    private val log = Log("Review")
    val mgr: PlayReviewManager = ReviewManagerFactory.create(Platform.androidContext)

    fun requestReview() {
        val request = mgr.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                log.info { "Starting review flow" }

                val activity: Activity? = Platform.currentActivity
                // The launch needs a foreground Activity; with none, the fetched review info is
                // dropped and no prompt appears.
                if (activity == null) {
                    val message = "No Android Activity available, cannot launch review flow"
                    log.error { message }
                    Log.queueErrorString(message)
                    return@addOnCompleteListener
                }

                val flow = mgr.launchReviewFlow(activity, task.result)
                flow.addOnCompleteListener {
                    log.info { "Review flow is complete" }
                }
            } else {
                // The failed task's exception is cast to ReviewException so its error code can go
                // into the report.
                val errorCode = (task.exception as ReviewException).errorCode
                val message = "Failed to get review flow, no review window will be shown. Error: $errorCode"
                log.error { message }
                Log.queueErrorString(message)
            }
        }
    }
}
