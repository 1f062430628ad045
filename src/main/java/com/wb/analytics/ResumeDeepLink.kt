/*
 * Hands an already parsed deep link straight to Platform.activateDeepLink.
 */
package com.wb.analytics

internal suspend fun resumeDeepLink(parsedDeepLink: String) {
    Platform.activateDeepLink(parsedDeepLink)
}
