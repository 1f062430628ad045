/*
 * Runs the game's two entry points against local MParticleServer, AudienceLabServer and
 * ConsentServer instances, whose urls the JSON config embeds so the mParticle, Salesforce, consent
 * and AudienceLab endpoints point at them. The first test starts an SdkHost only to leave a stored
 * config and a passed age gate behind. It then hands a push and a new token to
 * PushNotifcationService and polls SFMCSdk for them. The second test calls setup directly and
 * polls the shared `analytics` until each tracker reports itself enabled.
 */
package com.wb.analytics.game

import androidx.core.os.bundleOf
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.salesforce.marketingcloud.messages.push.PushMessageManager
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.wb.analytics.SdkHost
import org.junit.Assert.assertEquals
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.AudienceLabServer
import standin.ConsentServer
import standin.MParticleServer

/**
 * The game's two starts, in process order: `analytics` is one per process, so the push start (on a
 * fresh process) runs first, then the game's own start.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class GameSetupTest {
    /**
     * JUnit builds a new instance for each test method, so each test starts its own three servers
     * when its fields are initialized.
     */
    private val mparticle = MParticleServer("mp-key", "mp-secret").apply { start() }
    private val audienceLab = AudienceLabServer("al-key").apply { start() }
    private val consent = ConsentServer("dcm-secret").apply { start() }
    /**
     * Declared after the servers, whose urls the template reads; Salesforce's app_endpoint also
     * goes to the mParticle server, under /mc.
     */
    private val config = """{"core": {"enabled": true}, "agegate_v1": {"enabled": true},
        "firebase": {"enabled": true, "app_id": "1:1234:android:abcd", "gcm_sender_id": "1234", "api_key": "k", "project_id": "p"},
        "salesforce": {"enabled": true, "app_id": "sf-app", "access_token": "sf-token", "app_endpoint": "${mparticle.url}/mc", "mid": "42"},
        "singular": {"enabled": true, "api_key": "s-key", "api_secret": "s-secret"},
        "mparticle": {"enabled": true, "event_endpoint": "${mparticle.url}/v2/{0}/events", "identity_endpoint": "${mparticle.url}/v1/{0}/identify",
            "api_key": "mp-key", "api_secret": "mp-secret", "game_id": "g", "environment": "dev"},
        "onetrust": {"enabled": true, "cdn_location": "cdn.example", "app_id": "ot-app", "consent_category_map": {}},
        "directconsentmanager": {"enabled": true, "endpoint": "${consent.url}", "game_id": "g", "secret_key": "dcm-secret"},
        "audiencelab": {"enabled": true, "api_key": "al-key", "base_url": "${audienceLab.baseUrl}"}}"""

    /**
     * Gives the stored string, "true" or "false", or null for an SDK that was never handed in, as
     * Singular is for the push start.
     */
    private fun enabled(name: String) = analytics.debugInformation()["sdk.$name.enabled"]

    @Test
    fun a_aPushOnAFreshProcessStartsThePushOnlySdksAndReachesSalesforce() {
        FirebaseApp.clearInstancesForTest()
        // An earlier run of the game left its config and a passed age gate in the vault.
        val earlier = SdkHost(config).start()
        earlier.await("init_complete")
        earlier.analytics.setAgeGate("US", 13, true)
        // The push is only delivered once the passed gate reads back from the vault, so the
        // service finds it stored.
        earlier.waitFor("the age gate stored") { earlier.analytics.isAgeGatePassed() }

        // setupService creates the service and runs onCreate; the message and the token are then
        // handed to it directly, not through an intent.
        val service = Robolectric.setupService(PushNotifcationService::class.java)
        service.onMessageReceived(RemoteMessage(bundleOf(PushMessageManager.MARKETING_CLOUD_KEY to "1", "title" to "Sale")))
        service.onNewToken("token-1")

        earlier.waitFor("the push handled by Salesforce") {
            SFMCSdk.instance?.pushModule?.pushMessageManager?.handledMessages?.any { it["title"] == "Sale" } == true
        }
        earlier.waitFor("the new token") { SFMCSdk.instance?.pushModule?.pushMessageManager?.token == "token-1" }
        // Only Firebase and Salesforce are handed in for a push.
        assertEquals(listOf("true", "true", null), listOf("firebase", "salesforce", "singular").map(::enabled))
    }

    @Test
    fun b_theGamesStartActivatesEveryTracker() {
        FirebaseApp.clearInstancesForTest()
        val host = SdkHost(config)
        // Here the game's own setup call is used instead of start(); its callback records each
        // event with its data in host.events.
        setup(host.activity, host.activity, "debug", "test-engine") { event, data -> host.events.add(event to data) }
        host.await("init_complete")
        analytics.setAgeGate("US", 13, true)
        val trackers = listOf("singular", "firebase", "salesforce", "mparticle", "onetrust", "directconsentmanager", "audiencelab")
        // A tracker missing from the debug information gives null, which keeps the poll waiting
        // just as "false" does.
        host.waitFor("every tracker active") { trackers.all { enabled(it) == "true" } }
    }
}
