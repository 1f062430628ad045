/*
 * Factory that WebViewManager uses to build a WebView for an id and logger.
 */
package com.wb.analytics.webview

import com.wb.util.Log

internal fun createWebView(id: String, log: Log): WebView {
  return WebView(id, log)
}
