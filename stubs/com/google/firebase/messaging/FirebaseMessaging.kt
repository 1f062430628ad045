// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Messaging is not served):
// hands out one registration token per install, made on first use and kept in the default
// FirebaseApp's SharedPreferences, as a completed Task. Like the real one, getInstance throws while
// no default FirebaseApp is initialized. Only the members the code calls.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val app: FirebaseApp) {
    val token: Task<String>
        get() = synchronized(FirebaseMessaging::class.java) {
            val prefs = app.applicationContext.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE)
            val token = prefs.getString("token", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).commit() }
            Tasks.forResult(token)
        }

    companion object {
        /**
         * Builds a new object each call; the real one returns the default app's single instance.
         */
        @JvmStatic
        fun getInstance() = FirebaseMessaging(FirebaseApp.getInstance())
    }
}
