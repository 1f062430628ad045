// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Messaging is not served): a
// received push, built from the extras of the intent that delivered it; getData() holds their
// string entries.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {
    /**
     * Keeps reserved keys the real one drops.
     */
    fun getData(): Map<String, String> =
        bundle.keySet().mapNotNull { key -> (@Suppress("DEPRECATION") bundle.get(key) as? String)?.let { key to it } }.toMap()
}
