/*
 * Receives Firebase Cloud Messaging callbacks and passes each push message and each new token to
 * the shared analytics object.
 */
package com.wb.analytics.game

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.wb.util.Log

class PushNotifcationService : FirebaseMessagingService() {
    private val log = Log("WBA")

    override fun onMessageReceived(message: RemoteMessage) {
        // The push-only setup runs before the message is forwarded, but onNewToken skips this
        // step.
        setupForPush(this)
        analytics.onPushNotificationReceived(message)
    }

    override fun onNewToken(tok: String) {
        analytics.onPushNotificationToken(tok)
    }
}
