/*
 * Keeps one WebView per id, creating it on first open and reusing it afterwards; close destroys
 * the view and drops its entry so the id starts fresh.
 */
package com.wb.analytics.webview

import com.wb.util.Log

internal object WebViewManager {
  private val log = Log("WebView").apply { level = Log.Level.INFO }
  private val views = hashMapOf<String, WebView>()

  fun open(id: String, url: String) {
    views.getOrPut(id){ createWebView(id, log) }.open(url)
  }

  fun openContents(id: String, contents: String) {
    views.getOrPut(id){ createWebView(id, log) }.openContents(contents)
  }

  fun close(id: String) {
    views[id]?.destroy()
    views.remove(id)
  }
}
