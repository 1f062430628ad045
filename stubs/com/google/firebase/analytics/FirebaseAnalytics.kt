// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics is not served):
// one instance a process that keeps, instead of uploading, what it is given: the collection flag,
// the user id, the user properties and the logged events (dropped while collection is off), for a
// test or the example to read. Only the members PlatformFirebase calls.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAnalytics private constructor() {
    @Volatile var collectionEnabled = true
        private set
    @Volatile var userId: String? = null
        private set
    val userProperties: MutableMap<String, String?> = Collections.synchronizedMap(HashMap())
    val events = CopyOnWriteArrayList<Pair<String, Bundle?>>()

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun setUserId(id: String?) {
        userId = id
    }

    fun setUserProperty(name: String, value: String?) {
        userProperties[name] = value
    }

    fun logEvent(name: String, params: Bundle?) {
        if (collectionEnabled) events.add(name to params)
    }

    companion object {
        private val instance = FirebaseAnalytics()

        /**
         * The context is ignored and nothing clears this one instance; the real getInstance
         * derives its instance from the context.
         */
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
