// Stand-in for com.google.firebase.messaging.MessageForwardingService (Firebase Messaging's
// forwarding service, not served): enqueueWork hands a received-message intent on to the app's
// FirebaseMessagingService, the service of the app's package that declares the messaging-event action.
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class MessageForwardingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @JvmStatic
        fun enqueueWork(context: Context, intent: Intent) {
            val query = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.packageName)
            val service = context.packageManager.queryIntentServices(query, 0).firstOrNull() ?: return
            context.startService(Intent(intent).setClassName(context.packageName, service.serviceInfo.name))
        }
    }
}
