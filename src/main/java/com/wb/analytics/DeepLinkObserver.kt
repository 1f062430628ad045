package com.wb.analytics

import io.ktor.http.Url
import java.io.IOException

/**
 * Interface for observers that want to receive deep links for their own purposes.
 */
interface DeepLinkObserver {
    /**
     * Called when a deep link is received.
     * 
     * @param url The original deep link URL
     */
    @Throws(IOException::class)
    fun onDeepLink(url: Url) {}
}
