/*
 * Checks the Firebase sender through the process-wide FirebaseAnalytics, which keeps in memory the
 * collection flag, user id, user properties and logged events it receives. activeHost starts an
 * SdkHost with only the Firebase sender, passes the age gate and waits for the sender's enabled
 * flag. The tests then identify, send events and read those values back. The last test works
 * without a host: it builds PlatformFirebase directly to check how map values become Bundle
 * entries and which values the sender's enrich keeps.
 */
package com.wb.analytics.thirdparty.firebase

import android.content.ContextWrapper
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.wb.analytics.Platform
import com.wb.analytics.SdkHost
import com.wb.analytics.schema.DataEnricher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FirebaseTest {
    private val appId = "1:1234:android:abcd"
    /**
     * A getter, so every read goes through getInstance; that one instance's events are never
     * cleared, which is why the checks below look for matches with any and last instead of
     * counting.
     */
    private val analytics get() = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun clearApps() = FirebaseApp.clearInstancesForTest()

    /** Starts the SDK with the Firebase sender and passes the age gate, which Firebase needs. */
    private fun activeHost(): SdkHost {
        val config = """{"core": {"enabled": true}, "agegate_v1": {"enabled": true}, "firebase": {"enabled": true,
            "app_id": "$appId", "gcm_sender_id": "1234", "api_key": "test-key", "project_id": "test-project"}}"""
        val host = SdkHost(config, listOf(Firebase())).start()
        host.await("init_complete")
        host.analytics.setAgeGate("US", 13, true)
        host.waitFor("firebase active") { host.analytics.debugInformation()["sdk.firebase.enabled"] == "true" }
        return host
    }

    @Test
    fun eventsIdentityAndConversionsReachFirebaseAnalytics() {
        val host = activeHost()
        val options = FirebaseApp.getInstance().options
        // The options follow the config's app_id, gcm_sender_id, api_key and project_id keys, in
        // that order.
        assertEquals(listOf(appId, "1234", "test-key", "test-project"),
            listOf(options.applicationId, options.gcmSenderId, options.apiKey, options.projectId))
        assertTrue(analytics.collectionEnabled)
        // Firebase's application context wraps the application, not the activity the SDK was given.
        val appContext = FirebaseApp.getInstance().applicationContext as ContextWrapper
        assertSame(host.activity.application, (appContext.baseContext as ContextWrapper).baseContext)

        host.analytics.identify("player-1", null, null, "Ann", null)
        host.analytics.sendEvent("purchase", mapOf("purchase_tier" to 2, "price" to 1.5f, "currency" to "USD", "store" to "play"))
        host.analytics.sendConversionEvent("first_purchase")
        // Both events arrive asynchronously, and each must also carry the player_id set by
        // identify.
        host.waitFor("purchase and conversion") {
            analytics.events.any { it.first == "first_purchase" && it.second?.getString("player_id") == "player-1" } &&
                analytics.events.any { it.first == "purchase" && it.second?.getString("player_id") == "player-1" }
        }
        val purchase = analytics.events.last { it.first == "purchase" }.second!!
        assertEquals(2, purchase.getInt("purchase_tier"))
        assertEquals(1.5f, purchase.getFloat("price"))
        assertEquals("USD", purchase.getString("currency"))
        // The sender turns Booleans into strings before they reach the bundle.
        assertEquals("true", purchase.getString("first_event"))
        // A conversion event carries conversion_status 1, and identify's first-name argument
        // becomes the firstName user property.
        assertEquals(1, analytics.events.last { it.first == "first_purchase" }.second!!.getInt("conversion_status"))
        assertEquals("player-1", analytics.userId)
        assertEquals("Ann", analytics.userProperties["firstName"])
    }

    @Test
    fun emailComesFromInternalDataAndShutdownTurnsCollectionOff() {
        val host = activeHost()
        host.analytics.onInternalData(mapOf("email" to "ann@example.com"))
        // The email shows only in the sender's log line, so the poll scans Robolectric's captured
        // logs.
        host.waitFor("email taken") { ShadowLog.getLogs().any { "Received email" in it.msg } }

        // A failed age gate shuts Firebase down.
        host.analytics.setAgeGate("US", 13, false)
        host.waitFor("firebase off") { host.analytics.debugInformation()["sdk.firebase.enabled"] == "false" }
        assertFalse(analytics.collectionEnabled)
    }

    @Test
    fun valuesAreConvertedByTheirClassAndCollectionStaysOffWithoutAppId() {
        // Without a host, the context must be set by hand before PlatformFirebase is built.
        Platform.androidContext = RuntimeEnvironment.getApplication()
        val firebase = PlatformFirebase("", "", "", "")
        assertFalse(analytics.collectionEnabled)

        // Null entries are left out, a nested map becomes a nested Bundle, and the Short falls to
        // the class-name case.
        val bundle = firebase.convertMapToBundle(mapOf("s" to "a", "b" to true, "i" to 1, "l" to 2L, "d" to 1.5,
            "f" to 2.5f, "n" to null, "short" to 3.toShort(), "map" to mapOf("k" to "v")))
        assertEquals("a", bundle.getString("s"))
        assertTrue(bundle.getBoolean("b"))
        assertEquals(1, bundle.getInt("i"))
        assertEquals(2L, bundle.getLong("l"))
        assertEquals(1.5, bundle.getDouble("d"), 0.0)
        assertEquals(2.5f, bundle.getFloat("f"))
        assertFalse(bundle.containsKey("n"))
        // Any other class is kept as its class name.
        assertEquals("java.lang.Short", bundle.getString("short"))
        assertEquals("v", bundle.getBundle("map")?.getString("k"))

        // What the sender keeps before that: scalars, with Booleans as strings.
        val sender = Firebase()
        assertEquals("false", sender.enrich("b", false))
        assertEquals(3, sender.enrich("i", 3))
        // Null, maps, lists and arrays all give RemoveField, so only scalars reach the bundle.
        listOf(null, mapOf("k" to 1), listOf(1), arrayOf(1)).forEach { assertEquals(DataEnricher.RemoveField, sender.enrich("x", it)) }
    }
}
