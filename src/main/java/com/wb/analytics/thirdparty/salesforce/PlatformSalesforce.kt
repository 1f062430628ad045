/*
 * Sets up the Salesforce Marketing Cloud SDK for push, in-app messages and data-platform tracking,
 * and turns incoming pushes and deep links into Android notifications and activity launches.
 * Building PlatformSalesforce runs the whole setup: logging, the notification channel,
 * notification customization, SDK configuration, enabling push and handing over the Firebase
 * token. Later calls reach the SDK through SFMCSdk.requestSdk, whose callbacks run once the SDK is
 * ready. Notification taps and deep links both end in buildNotificationIntent2, which opens a VIEW
 * intent for a URL or the app's launch intent. Pushes that do not come from Marketing Cloud are
 * shown by handleNonSFMessage.
 */
package com.wb.analytics.thirdparty.salesforce

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.net.toUri
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.salesforce.marketingcloud.MCLogListener
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.cdp.CdpConfig
import com.salesforce.marketingcloud.cdp.consent.Consent
import com.salesforce.marketingcloud.messages.iam.InAppMessage
import com.salesforce.marketingcloud.messages.iam.InAppMessageManager
import com.salesforce.marketingcloud.messages.push.PushMessageManager
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkModuleConfig
import com.salesforce.marketingcloud.sfmcsdk.components.events.EventManager
import com.salesforce.marketingcloud.sfmcsdk.components.logging.LogLevel
import com.salesforce.marketingcloud.sfmcsdk.components.logging.LogListener
import com.wb.analytics.Platform
import com.wb.util.Log
import kotlin.random.Random
import org.json.JSONException

/**
 * All setup happens in init, so building an instance configures the SDK; Platform.androidContext
 * must be set before this runs.
 */
class PlatformSalesforce @Throws(JSONException::class) constructor(private val appId: String, private val accessToken: String, private val endpoint: String, private val mid: String) {
    private val log = Log("Salesforce")

    init {
        log.level = Log.Level.DEBUG

        val ctx = Platform.androidContext.applicationContext

        log.info("initing Salesforce")

        // Turns on both SDK loggers at their most verbose levels, so SDK traffic shows up in
        // logcat.
        SFMCSdk.setLogging(LogLevel.DEBUG, LogListener.AndroidLogger())
        MarketingCloudSdk.setLogLevel(android.util.Log.VERBOSE);
        MarketingCloudSdk.setLogListener(MCLogListener.AndroidLogListener());

        // The channel must exist before any notification is posted to
        // defaultNotificationChannelId; channels exist only from Android O onward.
        val nm = ctx.applicationContext.getSystemService(NotificationManager::class.java)!!

        val icon = ctx.applicationInfo.icon

        val defaultNotificationChannelName = ctx.resources.getString(R.string.mcsdk_default_notification_channel_name)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.apply {
                // Creates the channel only when it is missing, because an existing channel keeps
                // its user-chosen settings.
                if (getNotificationChannel(defaultNotificationChannelId) == null) {
                    createNotificationChannel(NotificationChannel(defaultNotificationChannelId,
                        defaultNotificationChannelName, NotificationManager.IMPORTANCE_MAX))
                }
            }
        }

        // The SDK calls this for each Marketing Cloud notification; it returns a builder whose tap
        // target is the push's URL or, with no URL, the app launch screen.
        val customOptions = NotificationCustomizationOptions.create { context, notificationMessage ->
            val url = notificationMessage.url() ?: ""

            log.debug { "notif url: $url id ${notificationMessage.id()}" }

            notificationMessage?.payload()?.let {
                for ((key, value) in it) {
                    log.debug { "PAYLOAD: $key = $value" }
                }
            }

            log.debug { "MSG: ${notificationMessage.toString()}" }

            // Stays blank when the push has no URL, so buildNotificationIntent2 falls back to the
            // launch intent.
            var uri: Uri = Uri.parse("")

            if (url.isNullOrEmpty() == false) {
                // Removes a fixed trailing marker before parsing; for example a URL ending in that
                // marker loses exactly those characters and nothing else.
                val stripUrl = if (url.endsWith(".. T..")) {
                    url.substring(0, url.length - ".. T..".length)
                } else {
                    url
                }

                uri = stripUrl.toUri()
            }

            // A fresh random request code keeps each notification's PendingIntent from replacing
            // an earlier one under FLAG_UPDATE_CURRENT.
            val requestCode = Random.nextInt()

            val nm = com.salesforce.marketingcloud.notifications.NotificationManager

            val builder = nm.getDefaultNotificationBuilder(context, notificationMessage, defaultNotificationChannelId, icon)

            // redirectIntentForAnalytics wraps the tap intent so the SDK can record the open
            // before the wrapped intent is sent.
            builder
                .setContentIntent(nm.redirectIntentForAnalytics(
                    context,
                    buildNotificationIntent2(context, requestCode, uri),
                    notificationMessage,
                    true)
                )
                .setPriority(NotificationCompat.PRIORITY_MAX)
        }

        // Combines the push (MarketingCloud) module and the CDP module into one config for
        // SFMCSdk.configure.
        val sfmcConfig =
            SFMCSdkModuleConfig.Builder().apply {
                val marketingCloudConfig = MarketingCloudConfig.builder().apply {
                    setApplicationId(appId)
                    setAccessToken(accessToken)
                    setMarketingCloudServerUrl(endpoint)
                    setNotificationCustomizationOptions(customOptions)
                    setAnalyticsEnabled(true)
                    setMid(mid)

                    // Registration waits until a contact key is set, which happens in identify via
                    // setProfileId.
                    setDelayRegistrationUntilContactKeyIsSet(true)

                    // Links opened from SDK content, such as in-app message buttons, go through
                    // the same intent building as notification taps.
                    setUrlHandler { context, url, _ ->
                        executeDeepLinkInternal(context, url)
                    }
                }.build(Platform.androidContext.applicationContext)

                pushModuleConfig = marketingCloudConfig

                cdpModuleConfig =
                    CdpConfig.Builder(Platform.androidContext.applicationContext, appId, endpoint).build()
            }
            .build()

        SFMCSdk.configure(
            com.wb.analytics.Platform.androidContext.applicationContext,
            sfmcConfig
        ) { status ->
            // 1 is success, -1 is failure
            when (status.status) {
                1 -> {
                    log.info("Marketing Cloud initialization successful.")
                }

                -1 -> {
                    log.error("Marketing Cloud initialization failed.")
                    Log.queueErrorString("Marketing Cloud initialization failed.")
                }
            }
        }

        // Runs after configure completes; enables notifications and push, and sets data-platform
        // consent to opt-in.
        SFMCSdk.requestSdk { sdk ->
            sdk.mp {
                it.notificationManager.enableNotifications()
                it.pushMessageManager.enablePush()

                // The listener only logs events, and shouldShowMessage returning true lets every
                // in-app message show.
                it.inAppMessageManager.setInAppMessageListener(object : InAppMessageManager.EventListener {
                    override fun shouldShowMessage(m: InAppMessage): Boolean {
                        log.info("IAM shouldShowMessage ${m.id()}")
                        return true
                    }

                    override fun didShowMessage(m: InAppMessage) {
                        log.info("IAM didShowMessage ${m.id()}")
                    }

                    override fun didCloseMessage(m: InAppMessage) {
                        log.info("IAM didCloseMessage ${m.id()}")
                    }
                })
            }

            sdk.cdp { it.consent = Consent.OPT_IN }
        }

        // Fetches the Firebase token asynchronously; on success it is passed to the push manager,
        // and on failure an error is logged and queued.
        try {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    log.debug { "FirebaseMessaging.addOnCompleteListener called" }

                    if (task.isSuccessful) {
                        log.debug { "FirebaseMessaging.addOnCompleteListener task succeeded" }
                        SFMCSdk.requestSdk { sdk ->
                            sdk.mp {
                                log.info("Giving Firebase push token to Salesforce")
                                it.pushMessageManager.setPushToken(task.result)
                            }
                        }
                    } else {
                        log.error("FirebaseMessaging addOnCompleteListener task failed")
                        Log.queueErrorString("FirebaseMessaging addOnCompleteListener task failed")
                    }
                }
        } catch (e: Exception) {
            log.error("Failed to retrieve InstanceId from Firebase.")
            Log.queueErrorString("Failed to retrieve InstanceId from Firebase.")
        }
    }

    /**
     * Turns off notifications, push, geofence and proximity messaging in the SDK. The channel and
     * SDK configuration are left in place.
     */
    fun shutdown() {
        SFMCSdk.requestSdk { sdk ->
            sdk.mp {
                it.notificationManager.disableNotifications()
                it.pushMessageManager.disablePush()

                it.regionMessageManager.disableGeofenceMessaging()
                it.regionMessageManager.disableProximityMessaging()
            }
        }
    }

    /**
     * Sends a custom event with the given name and attribute map straight to SFMCSdk.track.
     */
    fun track(eventName: String, data: Map<String, Any?>) {
        val de = EventManager.customEvent(eventName, data)

        SFMCSdk.track(de)
    }

    /**
     * The contact key becomes the profile id, which also releases the registration delayed in
     * init; the remaining values are sent as named profile attributes.
     */
    fun identify(contactKey: String, userName: String, gameId: String, playerNetworkPublicId: String) {
        SFMCSdk.requestSdk { sdk ->
            sdk.identity.apply {
                setProfileId(contactKey)
                setProfileAttribute("firstName", userName)
                setProfileAttribute("Contact Key", gameId)
                setProfileAttribute("Player Network Id", playerNetworkPublicId)
                setProfileAttribute("IsPassAgeGate", "true")
            }
        }
    }

    /**
     * Builds the activity PendingIntent for a notification tap or deep link. A blank uri gives the
     * app's launch intent, and any other uri gives an ACTION_VIEW intent.
     */
    fun buildNotificationIntent2(ctx: Context, requestCode: Int, uri: Uri): PendingIntent {
        log.info("PlatformSalesforce.buildNotificationIntent2: uri ${uri}")

        var launchIntent: Intent? = null

        if (uri.toString().isBlank()) {
            launchIntent =
                Platform.androidContext.packageManager.getLaunchIntentForPackage(Platform.androidContext.packageName)
        } else {
            launchIntent = Intent(Intent.ACTION_VIEW, uri)
        }

        // SINGLE_TOP with CLEAR_TOP brings an existing instance of the target activity forward
        // instead of stacking a new copy.
        launchIntent?.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            launchIntent?.putExtra(Notification.EXTRA_NOTIFICATION_ID, requestCode);
        }

        // Android 12 and later need an explicit mutability flag; FLAG_IMMUTABLE means the intent's
        // contents cannot be changed by whoever sends it.
        return PendingIntent.getActivity(ctx, requestCode, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun getStatus(): Map<String, String> {
        return HashMap<String, String>()
    }

    /**
     * Marketing Cloud pushes go to the SDK's handler, and other RemoteMessages are shown locally;
     * anything that is not a RemoteMessage is ignored.
     */
    fun onPushNotificationReceived(data: Any?) {
        if (data is RemoteMessage && PushMessageManager.isMarketingCloudPush(data)) {
            SFMCSdk.requestSdk { sdk ->
                sdk.mp {
                    log.info("Sending push message to SF")
                    it.pushMessageManager.handleMessage(data)
                }
            }
        } else if (data is RemoteMessage) {
            handleNonSFMessage(data)
        }
    }

    /**
     * Passes a refreshed push token to the SDK and ignores values that are not strings.
     */
    fun onPushNotificationToken(tok: Any?) {
        if (tok is String) {
            SFMCSdk.requestSdk { sdk ->
                sdk.mp { it.pushMessageManager.setPushToken(tok) }
            }
        }
    }

    /**
     * Sends the intent immediately, so the link opens without any notification.
     */
    fun executeDeepLink(uri: String) {
        val ctx: Context = Platform.androidContext

        val pendingIntent = executeDeepLinkInternal(ctx, uri)

        pendingIntent?.send()
    }

    fun isShowingMessage(): Boolean {
        return false
    }

    /**
     * Posts a plain notification for a non-Marketing-Cloud push, using "title" and "body" from the
     * data map. The gcm.n values and the activity URI are read only for logging and the tap
     * intent.
     */
    private fun handleNonSFMessage(message: RemoteMessage) {
        log.info("Push message is not from SF.")

        val ctx = com.wb.analytics.Platform.androidContext.applicationContext

        var smallIcon = ctx.applicationInfo.icon

        val title = message.getData()["title"]
        val body = message.getData()["body"]

        val gcmTitle = message.getData()["gcm.n.title"]
        val gcmBody = message.getData()["gcm.n.body"]

        // Serves both as the notification id and as the PendingIntent request code, so each such
        // push posts a separate notification.
        val requestCode = Random.nextInt()

        // The tap intent reuses the data URI of the activity currently in front, if there is one.
        val activityIntent = Platform.currentActivity?.intent

        val activityUri: Uri? = activityIntent?.data

        // Prefer ic_game_push_icon from the main package, then from com.wbasdk.icons, otherwise keep the app icon.

        val iconId = ctx.resources.getIdentifier("ic_game_push_icon", "drawable", Platform.APP_NAME)

        if (iconId != 0) {
            log.info("Found game push icon in main package")
            smallIcon = iconId
        } else {
            val wbasdkIconId = ctx.resources.getIdentifier("ic_game_push_icon", "drawable", "com.wbasdk.icons")
            if (wbasdkIconId == 0) {
                log.info("No game push icon found, using default")
            } else {
                log.info("Found game push icon in com.wbasdk.icons")
                smallIcon = wbasdkIconId
            }
        }

        log.info("Message title/body: \"${title}\" / \"${body}\"")

        log.info("Activity.intent.data: ${activityUri}")

        log.info("GCM Message title/body: \"${gcmTitle}\" / \"${gcmBody}\"")

        val intent = Intent(Intent.ACTION_VIEW, activityUri)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra(Notification.EXTRA_NOTIFICATION_ID, requestCode)

        val pendingIntent =
            PendingIntent.getActivity(
                ctx,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        val sfNotificationManager = com.salesforce.marketingcloud.notifications.NotificationManager
        // Makes sure a channel exists before posting, since this path can run before or apart from
        // the init setup.
        sfNotificationManager.createDefaultNotificationChannel(ctx, false)

        // With setAutoCancel(false), the notification stays in the shade after it is tapped.
        val builder =
            NotificationCompat.Builder(ctx, defaultNotificationChannelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(false)

        val notificationManager = ctx.getSystemService("notification") as NotificationManager
        notificationManager.notify(requestCode, builder.build())
    }

    /**
     * Re-enables push, for example after the user grants notification permission.
     */
    fun onPermissionChange() {
        SFMCSdk.requestSdk { sdk ->
            sdk.mp {
                it.pushMessageManager.enablePush()
            }
        }
    }

    /**
     * Each link gets its own random request code, so earlier PendingIntents are not overwritten.
     */
    private fun executeDeepLinkInternal(ctx: Context, uri: String): PendingIntent? {
        val requestCode = Random.nextInt()

        val linkUri = uri.toUri()

        return buildNotificationIntent2(ctx, requestCode, linkUri)
    }
}

fun createSalesforce(log: Log, appId: String, accessToken: String, endpoint: String, mid: String): PlatformSalesforce =
    PlatformSalesforce(appId, accessToken, endpoint, mid)

/**
 * Channel id shared by the channel created in init and by both notification builders; changing it
 * creates a new channel.
 */
val defaultNotificationChannelId = "mcsdk_default_notification_channel_name"
