// Stand-in for the Marketing Cloud SDK's PushMessageManager (not served): keeps the push switch, the
// token and the messages it handled. isMarketingCloudPush decides by the stand-in's own data key
// MARKETING_CLOUD_KEY ("sfmc_standin"): a push whose data holds it is a Marketing Cloud push, and only
// such a push is handled; while notifications are on it is shown (see NotificationManager).
package com.salesforce.marketingcloud.messages.push

import com.google.firebase.messaging.RemoteMessage
import com.salesforce.marketingcloud.MarketingCloudSdk
import java.util.concurrent.CopyOnWriteArrayList

class PushMessageManager(private val sdk: MarketingCloudSdk) {
    @Volatile var pushEnabled = false; private set
    @Volatile var token: String? = null; private set
    val handledMessages = CopyOnWriteArrayList<Map<String, String>>()

    fun enablePush() { pushEnabled = true }

    fun disablePush() { pushEnabled = false }

    fun setPushToken(pushToken: String) {
        token = pushToken
        MarketingCloudSdk.log(android.util.Log.INFO, "push token set")
    }

    /** Handles a Marketing Cloud push (false for any other). */
    fun handleMessage(message: RemoteMessage): Boolean {
        if (!isMarketingCloudPush(message)) return false
        handledMessages.add(message.getData())
        if (sdk.notificationManager.notificationsEnabled) {
            val shown = sdk.notificationManager.show(sdk.context, sdk.config.notificationCustomizationOptions, message.getData())
            MarketingCloudSdk.log(android.util.Log.INFO, "shown $shown")
        }
        return true
    }

    companion object {
        const val MARKETING_CLOUD_KEY = "sfmc_standin"

        @JvmStatic
        fun isMarketingCloudPush(message: RemoteMessage) = MARKETING_CLOUD_KEY in message.getData()
    }
}
