// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Messaging is not
// served): a Service that hands each received-message intent to onMessageReceived as a
// RemoteMessage. The app's subclass overrides onMessageReceived and onNewToken.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only this action is handled; the real service also delivers new tokens to onNewToken.
        if (intent?.action == ACTION_RECEIVE) onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE"
        // The action the app's messaging service declares in its manifest.
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
    }
}
