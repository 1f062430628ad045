// Stand-in for the Marketing Cloud SDK's notifications (com.salesforce.marketingcloud.notifications,
// not served): NotificationManager (the module's notifications switch, and in its companion the
// default builder, the tap intent and the SDK's own default channel), NotificationMessage (a push's
// message) and NotificationCustomizationOptions (the app's builder for a push's notification).
// A Marketing Cloud push shown while notifications are on takes its "title", "alert" and "url" data.
package com.salesforce.marketingcloud.notifications

import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import java.util.UUID

class NotificationMessage(private val id: String, val title: String?, val alert: String?, private val url: String?,
                          private val payload: Map<String, String>) {
    fun id() = id
    fun url() = url
    fun payload() = payload
    override fun toString() = "NotificationMessage(id=$id, title=$title, alert=$alert, url=$url)"
}

class NotificationCustomizationOptions private constructor(val builder: NotificationBuilder) {
    fun interface NotificationBuilder {
        fun setupNotificationBuilder(context: Context, message: NotificationMessage): NotificationCompat.Builder
    }

    companion object {
        @JvmStatic
        fun create(builder: NotificationBuilder) = NotificationCustomizationOptions(builder)
    }
}

class NotificationManager {
    @Volatile var notificationsEnabled = false; private set

    fun enableNotifications() { notificationsEnabled = true }

    fun disableNotifications() { notificationsEnabled = false }

    /** Posts a push's notification, built by the app's builder when it gave one; returns its message. */
    internal fun show(context: Context, options: NotificationCustomizationOptions?, data: Map<String, String>): NotificationMessage {
        val message = NotificationMessage(UUID.randomUUID().toString(), data["title"], data["alert"], data["url"], data)
        val builder = options?.builder?.setupNotificationBuilder(context, message)
            ?: getDefaultNotificationBuilder(context, message, createDefaultNotificationChannel(context, false), context.applicationInfo.icon)
        context.getSystemService(android.app.NotificationManager::class.java)!!.notify(message.id().hashCode(), builder.build())
        return message
    }

    companion object {
        /** The id of the SDK's own default channel (the stand-in's). */
        const val DEFAULT_CHANNEL_ID = "marketing_cloud_default"

        @JvmStatic
        fun getDefaultNotificationBuilder(context: Context, message: NotificationMessage, channelId: String, smallIcon: Int): NotificationCompat.Builder =
            NotificationCompat.Builder(context, channelId).setSmallIcon(smallIcon)
                .setContentTitle(message.title).setContentText(message.alert).setAutoCancel(true)

        /** The stand-in reports no opens: the app's intent is handed back as it is. */
        @JvmStatic
        fun redirectIntentForAnalytics(context: Context, intent: PendingIntent, message: NotificationMessage, autoCancel: Boolean) = intent

        /** Creates the SDK's default channel when it is absent (or always, with recreate); returns its id. */
        @JvmStatic
        fun createDefaultNotificationChannel(context: Context, recreate: Boolean): String {
            val nm = context.getSystemService(android.app.NotificationManager::class.java)!!
            if (recreate || nm.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
                nm.createNotificationChannel(NotificationChannel(DEFAULT_CHANNEL_ID, "Marketing",
                    android.app.NotificationManager.IMPORTANCE_DEFAULT))
            }
            return DEFAULT_CHANNEL_ID
        }
    }
}
