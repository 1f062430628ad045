/*
 * Android warning logger; the message lambda runs only inside the inlined call.
 */
package com.salesforce.marketingcloud.cdp.logging

import android.util.Log

/**
 * The CDP package's logger: writes to the Android log under the caller's tag.
 */
object CdpLogger {
    inline fun w(tag: String, msg: () -> String) {
        Log.w(tag, msg())
    }
}
