/*
 * Checks the Salesforce sender, started alongside Firebase, whose messaging token Salesforce
 * registers. activeHost passes the age gate and waits for Salesforce's enabled flag. The tests
 * then read the configured SFMCSdk instance, its CDP identity and tracked events, and the
 * notifications posted through Robolectric's NotificationManager shadow. Pushes are split by
 * PushMessageManager.MARKETING_CLOUD_KEY: marked ones go to the Marketing Cloud push manager, and
 * the others are posted as local notifications.
 */
package com.wb.analytics.thirdparty.salesforce

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.os.bundleOf
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.salesforce.marketingcloud.cdp.consent.Consent
import com.salesforce.marketingcloud.messages.push.PushMessageManager
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.wb.analytics.SdkHost
import com.wb.analytics.thirdparty.firebase.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SalesforceTest {
    /**
     * These are getters, so each access fetches the current service, its posted list and
     * SFMCSdk.instance, whose !! throws until Salesforce has started.
     */
    private val notifications get() = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!
    private val posted get() = shadowOf(notifications).allNotifications
    private val sdk get() = SFMCSdk.instance!!

    @Before
    fun clearApps() = FirebaseApp.clearInstancesForTest()

    /** Starts the SDK with Firebase (which Salesforce depends on) and Salesforce, past the age gate. */
    private fun activeHost(): SdkHost {
        val config = """{"core": {"enabled": true}, "agegate_v1": {"enabled": true}, "firebase": {"enabled": true,
            "app_id": "1:1234:android:abcd", "gcm_sender_id": "1234", "api_key": "test-key", "project_id": "test-project"},
            "salesforce": {"enabled": true, "app_id": "sf-app", "access_token": "sf-token", "app_endpoint": "http://127.0.0.1/mc", "mid": "42"}}"""
        val host = SdkHost(config, listOf(Firebase(), Salesforce())).start()
        host.await("init_complete")
        host.analytics.setAgeGate("US", 13, true)
        host.waitFor("salesforce active") { host.analytics.debugInformation()["sdk.salesforce.enabled"] == "true" }
        return host
    }

    /**
     * Null when the notification has no title extra.
     */
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    @Test
    fun configuresThenIdentifiesAndTracksScalarValuesOnly() {
        val host = activeHost()
        val mc = sdk.pushModule!!
        // The config's app_id, access_token, app_endpoint and mid reappear as the push module's
        // applicationId, accessToken, marketingCloudServerUrl and mid.
        assertEquals(listOf("sf-app", "sf-token", "http://127.0.0.1/mc", "42"),
            mc.config.run { listOf(applicationId, accessToken, marketingCloudServerUrl, mid) })
        // The CDP module takes the same app id.
        assertEquals("sf-app", sdk.config.cdpModuleConfig!!.appId)
        var consent: Consent? = null
        // The cdp block must have run before it returns, or consent would still be null at the
        // assert.
        sdk.cdp { consent = it.consent }
        assertEquals(Consent.OPT_IN, consent)
        assertTrue(mc.notificationManager.notificationsEnabled && mc.pushMessageManager.pushEnabled)
        // The channel is named by the string resource.
        assertEquals("Notifications", notifications.getNotificationChannel(defaultNotificationChannelId).name)
        // Firebase's token reaches the push manager (its task listener runs on the main looper).
        host.waitFor("push token") { shadowOf(Looper.getMainLooper()).idle(); mc.pushMessageManager.token != null }
        assertEquals(FirebaseMessaging.getInstance().token.result, mc.pushMessageManager.token)

        // The arguments are the player id, a second id that becomes Contact Key, the profile id
        // and the first name.
        host.analytics.identify("player-1", "hydra-1", "pn-1", "Ann", null)
        host.analytics.sendEvent("purchase", mapOf("purchase_tier" to 2, "price" to 1.5f, "currency" to "USD", "store" to "play"))
        host.waitFor("purchase tracked") { sdk.trackedEvents.any { it.name == "purchase" } }
        assertEquals("pn-1", sdk.identity.profileId)
        // IsPassAgeGate is sent as the string "true", not as a Boolean.
        assertEquals(mapOf("firstName" to "Ann", "Contact Key" to "hydra-1", "Player Network Id" to "pn-1", "IsPassAgeGate" to "true"),
            sdk.identity.profileAttributes)
        // Only String, Boolean, Int and Long values are kept: the Float price is dropped.
        val attributes = sdk.trackedEvents.single { it.name == "purchase" }.attributes
        // purchase_tier stays an Int and first_event a Boolean, and the sender adds event_time_utc
        // as a Long.
        assertEquals(2, attributes["purchase_tier"])
        assertEquals("USD", attributes["currency"])
        assertEquals(true, attributes["first_event"])
        assertTrue(attributes["event_time_utc"] is Long)
        assertFalse("price" in attributes)
        assertTrue(attributes.values.all { it is String || it is Boolean || it is Int || it is Long })
    }

    @Test
    fun pushesBecomeNotificationsOnAnExistingChannelAndShutdownTurnsNotificationsOff() {
        // A channel that already exists keeps its settings: it is not created again.
        notifications.createNotificationChannel(NotificationChannel(defaultNotificationChannelId, "Game", NotificationManager.IMPORTANCE_LOW))
        // Starting after the channel exists shows that setup leaves the channel's name alone.
        val host = activeHost()
        assertEquals("Game", notifications.getNotificationChannel(defaultNotificationChannelId).name)
        val mc = sdk.pushModule!!

        // No MARKETING_CLOUD_KEY, so this push is posted as a local notification.
        host.analytics.onPushNotificationReceived(RemoteMessage(bundleOf("title" to "Hi", "body" to "Come back")))
        host.analytics.onPushNotificationReceived(RemoteMessage(bundleOf(PushMessageManager.MARKETING_CLOUD_KEY to "1",
            "title" to "Sale", "alert" to "Today only", "url" to "game://shop.. T..")))
        // Both arrive asynchronously, so the count is polled.
        host.waitFor("two notifications") { posted.size == 2 }
        // Another push is shown here, on the channel, and opens an activity.
        val local = posted.single { it.title() == "Hi" }
        assertEquals(defaultNotificationChannelId, local.channelId)
        assertEquals("Come back", local.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(shadowOf(local.contentIntent).isActivityIntent)
        // A Marketing Cloud push goes to its manager, and its url loses the ".. T.." suffix.
        assertEquals(1, mc.pushMessageManager.handledMessages.size)
        val marketing = posted.single { it.title() == "Sale" }
        assertEquals("game://shop", shadowOf(marketing.contentIntent).savedIntent.dataString)
        // Marketing Cloud notifications are posted at maximum priority.
        assertEquals(NotificationCompat.PRIORITY_MAX, marketing.priority)

        host.analytics.debugControl("sfmc.deeplink", mapOf("url" to "game://level/3"))
        host.waitFor("deep link opened") {
            // peekNextStartedActivity leaves the launch queued, unlike nextStartedActivity.
            shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()?.dataString == "game://level/3"
        }

        // A failed age gate shuts Salesforce down. (Push may come back on: a later permission change
        // reaches every SDK, active or not, and Salesforce then enables push again.)
        host.analytics.setAgeGate("US", 13, false)
        host.waitFor("salesforce off, notifications off") {
            // The flag and the notification switch are checked in one poll, so the wait ends only
            // once both have changed.
            host.analytics.debugInformation()["sdk.salesforce.enabled"] == "false" && !mc.notificationManager.notificationsEnabled
        }
    }
}
