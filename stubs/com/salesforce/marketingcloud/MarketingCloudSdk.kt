// Stand-in for the Marketing Cloud SDK's push module (com.salesforce.marketingcloud, not served):
// MarketingCloudSdk, the module SFMCSdk's mp { } hands over, with its notification, push, in-app and
// region managers; its config (MarketingCloudConfig, kept as built) and its log settings, through
// which the stand-in writes its own lines. It sends nothing. Only the members the code calls.
package com.salesforce.marketingcloud

import android.app.PendingIntent
import android.content.Context
import com.salesforce.marketingcloud.messages.iam.InAppMessageManager
import com.salesforce.marketingcloud.messages.push.PushMessageManager
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions
import com.salesforce.marketingcloud.notifications.NotificationManager

class MarketingCloudSdk(val context: Context, val config: MarketingCloudConfig) {
    val notificationManager = NotificationManager()
    val pushMessageManager = PushMessageManager(this)
    val inAppMessageManager = InAppMessageManager()
    val regionMessageManager = RegionMessageManager()

    companion object {
        @Volatile private var logLevel = android.util.Log.ERROR
        @Volatile private var logListener: MCLogListener? = null

        @JvmStatic
        fun setLogLevel(level: Int) { logLevel = level }

        @JvmStatic
        fun setLogListener(listener: MCLogListener?) { logListener = listener }

        internal fun log(level: Int, message: String) {
            if (level >= logLevel) logListener?.out(level, "MarketingCloudSdk", message, null)
        }
    }
}

/** Writes the SDK's log lines at an Android log priority. */
fun interface MCLogListener {
    fun out(level: Int, tag: String, message: String, throwable: Throwable?)

    class AndroidLogListener : MCLogListener {
        override fun out(level: Int, tag: String, message: String, throwable: Throwable?) {
            android.util.Log.println(level, tag, message)
        }
    }
}

/** Geofence and proximity messaging: off in the stand-in, which has no locations. */
class RegionMessageManager {
    @Volatile var geofenceMessagingEnabled = false; private set
    @Volatile var proximityMessagingEnabled = false; private set

    fun disableGeofenceMessaging() { geofenceMessagingEnabled = false }

    fun disableProximityMessaging() { proximityMessagingEnabled = false }
}

class MarketingCloudConfig private constructor(
    val applicationId: String,
    val accessToken: String,
    val marketingCloudServerUrl: String,
    val mid: String,
    val analyticsEnabled: Boolean,
    val delayRegistrationUntilContactKeyIsSet: Boolean,
    val notificationCustomizationOptions: NotificationCustomizationOptions?,
    val urlHandler: UrlHandler?,
) {
    /** Builds the intent that opens a url the SDK was given. */
    fun interface UrlHandler {
        fun handleUrl(context: Context, url: String, urlSource: String): PendingIntent?
    }

    class Builder {
        private var applicationId = ""
        private var accessToken = ""
        private var serverUrl = ""
        private var mid = ""
        private var analyticsEnabled = false
        private var delayRegistration = false
        private var customization: NotificationCustomizationOptions? = null
        private var urlHandler: UrlHandler? = null

        fun setApplicationId(id: String) = apply { applicationId = id }
        fun setAccessToken(token: String) = apply { accessToken = token }
        fun setMarketingCloudServerUrl(url: String) = apply { serverUrl = url }
        fun setMid(value: String) = apply { mid = value }
        fun setAnalyticsEnabled(enabled: Boolean) = apply { analyticsEnabled = enabled }
        fun setDelayRegistrationUntilContactKeyIsSet(delay: Boolean) = apply { delayRegistration = delay }
        fun setNotificationCustomizationOptions(options: NotificationCustomizationOptions) = apply { customization = options }
        fun setUrlHandler(handler: UrlHandler) = apply { urlHandler = handler }

        fun build(context: Context) = MarketingCloudConfig(applicationId, accessToken, serverUrl, mid,
            analyticsEnabled, delayRegistration, customization, urlHandler)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
