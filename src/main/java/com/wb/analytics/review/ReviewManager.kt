/*
 * Listens for deep links and, only when a URL's full path ends in /internal/review, triggers the
 * native Play review prompt through PlatformReview; other links are ignored.
 */
package com.wb.analytics.review

import com.wb.analytics.DeepLinkObserver
import com.wb.util.Log
import io.ktor.http.Url
import io.ktor.http.fullPath
import java.io.IOException

class ReviewManager : DeepLinkObserver {
    private val log = Log("Review")
    private val reviewer = PlatformReview()

    private fun requestNativeReview() {
        reviewer.requestReview()
    }

    @Throws(IOException::class)
    override fun onDeepLink(url: Url) {
        if (!url.fullPath.endsWith("/internal/review"))
            return

        log.info { "Requesting native review from url: $url" }

        requestNativeReview()
    }
}
