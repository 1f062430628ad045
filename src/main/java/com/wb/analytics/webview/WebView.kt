/*
 * Wraps an Android web view that is built lazily, attached full-screen over the current activity,
 * and torn down on request. open and openContents each launch a coroutine on the main scope and
 * call createAndroidView to build the view and its container once, then load either a URL or
 * inline HTML. destroy detaches the container and clears both fields, so a later open builds a
 * fresh view. Pages can close the view through the JavaScript bridge named wbasdk, and the back
 * key either navigates back or destroys the view at the first history entry.
 */
package com.wb.analytics.webview

import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.FrameLayout.LayoutParams
import com.wb.analytics.Platform
import com.wb.util.Log
import com.wb.util.runWithBackoff
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal class WebView(val id: String, val log: Log) {
  /**
   * Both fields are set together in createAndroidView and cleared together in destroy; a non-null
   * layout marks the view as already built.
   */
  private var androidView : android.webkit.WebView? = null
  private var layout : FrameLayout? = null

  fun open(url: String) {
    MainScope().launch { runWithBackoff(1, 0L, 0L) {
      if (createAndroidView()) {
        log.info { "[$id] opening $url" }
        androidView?.loadUrl(url)
      }
    } }
  }

  fun openContents(contents: String) {
    MainScope().launch { runWithBackoff(1, 0L, 0L) {
      if (createAndroidView()) {
        log.info { "[$id] opening data" }
        androidView?.loadDataWithBaseURL(null, contents, "text/html", "utf-8", null)
      }
    } }
  }

  fun destroy() {
    log.info { "[$id] destroying web view" }

    MainScope().launch { runWithBackoff(1, 0L, 0L) {
      // Teardown only happens while the container still has a parent; otherwise the fields stay
      // set and nothing is destroyed.
      layout?.let { l ->
        if (l.parent != null) {
          (l.parent as ViewGroup).removeView(l)
          androidView?.destroy()
          androidView = null
          layout = null
        }
      }
    } }
  }

  internal fun createAndroidView(): Boolean {
    val androidActivity = Platform.androidActivity
    // Building happens only while layout is null, so repeated opens reuse one view; with no
    // activity nothing is built and the method returns false.
    if (layout == null) {
      log.info { "[$id] creating web view" }
      androidActivity?.also { a ->
        androidView = android.webkit.WebView(a).apply {
          settings?.javaScriptEnabled = true
          webViewClient = WebViewClient()
          isFocusable = true
          isFocusableInTouchMode = true
          isClickable = true
        }

        layout = FrameLayout(a).also {
          it.addView(androidView,
              LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY))
          a.addContentView(it,
              LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
          androidView?.requestFocus()
          androidView?.addJavascriptInterface(object {
            @JavascriptInterface
            fun close() {
              // Bridge calls arrive off the main thread, but destroy posts its work through
              // MainScope, so the view is changed on the main thread.
              destroy()
            }
          }, "wbasdk")

          androidView?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_DOWN) {
              if (androidView?.isFocused == true) {
                androidView?.let {
                  val webViewBackForwardList = it.copyBackForwardList()
                  // Index 0 is the first history entry, so back closes the whole view instead of
                  // navigating.
                  if (webViewBackForwardList != null && webViewBackForwardList.currentIndex == 0) {
                    log.info { "[$id] back button pressed at head, destroying window" }
                    destroy()
                    return@setOnKeyListener true
                  }
                }
                if (androidView?.canGoBack() == true) {
                  log.info { "[$id] back button pressed" }
                  androidView?.goBack()
                  return@setOnKeyListener true
                }
              }
            }

            log.info { "[$id] KEY: $keyCode ${event?.action}" }
            // Returning false passes other keys, and back presses that were not handled, on to
            // normal dispatch.
            false
          }
        }
      } ?: log.warn { "[$id] no activity available for web view" }
    }
    return androidView != null
  }
}
