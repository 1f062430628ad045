/*
 * Drives the analytics SDK end to end inside a Robolectric test. It starts a local server for each
 * tracker endpoint, caches a config that names their URLs as the SDK's local copy, and calls setup
 * from a built Activity. Latches fed by the game callback gate each phase: the first start,
 * age-gate readiness, and the restart after the gate passes. Only then do the game calls run, the
 * consent dialog get accepted, and everything the SDK and servers recorded get printed.
 */
package com.wb.analytics.example

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.wb.analytics.EmbeddedSchemas
import com.wb.analytics.AgeGateStatus
import com.wb.analytics.consent.ConsentType
import com.wb.analytics.permissions.PermissionType
import com.wb.analytics.game.analytics
import com.wb.analytics.game.setup
import com.wb.analytics.sdk.WBAnalytics
import com.sylevik.sdk.SyleVik
import com.google.firebase.analytics.FirebaseAnalytics
import com.wb.analytics.thirdparty.onetrust.OTActivity
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.WBACollector
import standin.MParticleServer
import standin.PlayerNetworkServer
import standin.AudienceLabServer
import standin.ConsentServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The game's part, run under Robolectric: `mvn -B -q -Dtest=GameExample`.
 * It starts the stand-in servers, caches a config pointing at them as an earlier fetch would have,
 * starts the SDK from an Activity, waits for init_complete, makes a few ordinary calls and prints
 * every game callback and what the stand-in servers received.
 */
@RunWith(RobolectricTestRunner::class)
class GameExample {

    /**
     * Runs as a single JUnit test with no assertions; it fails only through the
     * IllegalStateException that a check call throws when a latch or the consent Activity times
     * out.
     */
    @Test
    fun run() {
        // The stand-in servers.
        val collector = WBACollector(EmbeddedSchemas.schemas.asIterable()).apply { start() }
        // The result of start() is cast back so that mpids and batches can be read later; the key
        // and secret match the mparticle section of the config below.
        val mparticleServer = MParticleServer("example-key", "example-secret").start() as MParticleServer
        // The player network (age thresholds, the player's location), answering from geo-IP DE / DE-BE.
        val playerNetwork = PlayerNetworkServer("example-pn-key", geoIpCountry = "DE", geoIpTerritory = "DE-BE").apply { start() }
        // This api key must equal the audiencelab section's api_key, and that section points at
        // baseUrl, not url.
        val audienceLab = AudienceLabServer("example-api-key").apply { start() }
        // The secret must match the secret_key in the directconsentmanager section.
        val consentServer = ConsentServer("example-consent-secret").also { it.start() }
        // A JSON fragment of two members, spliced into both agegate_v2 and sessionmanager so that
        // both query the same player network. The four quotes at each end are the raw string's
        // delimiters plus the fragment's own first and last quote.
        val pn = """"player_network_url": "${playerNetwork.url}", "player_network_api_key": "example-pn-key""""

        // setup() runs the Activity through create, start and resume, so the SDK gets a live
        // Activity as well as its context.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A device has an ANDROID_ID; Robolectric's starts without one.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "example-android-id")

        // The config: one section per SDK, each pointed at its stand-in server.
        val config = """
            {
              "core": {"enabled": true, "log_level": "INFO"},
              "wba": {"enabled": true, "event_endpoint": "${collector.url}/events"},
              "singular": {"enabled": true, "api_key": "example-key", "api_secret": "example-secret", "tracking_authorization_timeout_seconds": 60},
              "mparticle": {"enabled": true, "event_endpoint": "${mparticleServer.url}/v2/{0}/events",
                "identity_endpoint": "${mparticleServer.url}/v1/{0}/identify", "api_key": "example-key",
                "api_secret": "example-secret", "game_id": "example-game", "environment": "dev"},
              "agegate_v2": {"enabled": true, $pn, "required_age_group": "adult", "default_behavior": "collect"},
              "sessionmanager": {"enabled": true, $pn},
              "firebase": {"enabled": true, "app_id": "1:1234567890:android:0a1b2c3d", "gcm_sender_id": "1234567890",
                           "api_key": "example-api-key", "project_id": "example-project"},
              "audiencelab": {"enabled": true, "api_key": "example-api-key", "base_url": "${audienceLab.baseUrl}"},
              "directconsentmanager": {"enabled": true, "endpoint": "${consentServer.url}", "game_id": "example-game", "secret_key": "example-consent-secret"},
              "onetrust": {"enabled": true, "cdn_location": "cdn.example", "app_id": "example-app",
                           "consent_category_map": {"Performance": "C0002", "Targeting": "C0004"}},
              "salesforce": {"enabled": true, "app_id": "example-sf-app", "access_token": "example-sf-token",
                             "app_endpoint": "http://127.0.0.1/marketing-cloud", "mid": "example-mid"}
            }
        """.trimIndent()

        // Released by the first init_complete; every call below needs a started SDK.
        val initComplete = CountDownLatch(1)
        // Released by age_gate_ready, after which setAgeGateAge has a gate to answer.
        val ageGateReady = CountDownLatch(1)
        // OneTrust waits for a passed age gate, which starts the SDKs again.
        val initAgain = CountDownLatch(2)

        // The remote config service can't be reached here: the SDK falls back to this cached copy.
        (analytics as WBAnalytics).initUserPreferencesStorage(activity)!!.updateSDKLocalConfig(config)

        // The game's start: the SDK with all seven trackers.
        setup(activity, activity, "debug", "example-engine 1.0") { event, data ->
            println("game callback: $event ${data.take(300)}")
            if (event == "init_complete") initComplete.countDown()
            if (event == "age_gate_ready") ageGateReady.countDown()
            // init_complete counts this latch as well. The startup one takes it from 2 to 1, and
            // the one after the passed age gate takes it to 0.
            if (event == "init_complete") initAgain.countDown()
        }
        // Waits at most 60 s; on timeout check throws with the given message.
        check(initComplete.await(60, TimeUnit.SECONDS)) { "init_complete never came" }

        // The game's ordinary calls.
        analytics.downloadStatus("level2.pak", 1024L, 4096L, "in_progress", null)
        // The age gate asks for the player's age once it is ready.
        check(ageGateReady.await(60, TimeUnit.SECONDS)) { "age_gate_ready never came" }
        // getAgeGateStatus returns an ordinal, which indexing into AgeGateStatus.entries turns
        // back into the enum value.
        println("age gate status before the age: ${AgeGateStatus.entries[analytics.getAgeGateStatus()]}")
        // An age is given so the v2 gate, which the config sets to require the adult group, can
        // resolve.
        analytics.setAgeGateAge(21)
        println("age gate after setAgeGateAge(21): ${AgeGateStatus.entries[analytics.getAgeGateStatus()]}, passed ${analytics.isAgeGatePassed()}")
        analytics.identify("player-1", "hydra-1", null, "Player One", null)
        analytics.sendEvent("ftue_complete", emptyMap())
        analytics.sendConversionEvent("tutorial_done")
        // Polls every 100 ms, at most 100 times (about 10 s), until the mParticle server has
        // handed out an mpid; the run carries on even if none comes.
        for (i in 1..100) if (mparticleServer.mpids.isEmpty()) Thread.sleep(100) // the identity answer
        analytics.createSupportTicket("player@example.com", "Stuck on level 3", "bug", "")
        analytics.sendEvent("purchase", mapOf("purchase_tier" to 1, "price" to 4.99f, "currency" to "USD", "store" to "GooglePlay"))
        analytics.sendConversionEvent("first_purchase")
        analytics.beginSession("level-1")
        analytics.endSession()
        // Kept so it can be printed beside the session id read after the deep link.
        val session = analytics.getSessionId()
        // The _dl query parameter carries a second, percent-encoded URL; the
        // enrichment.deep_link_url that results is printed at the end.
        analytics.onResume("https://game.example/promo?_dl=https%3A%2F%2Fgame.example%2Fevent", null)
        analytics.debugControl("error")
        // The second init_complete comes only after the age gate has passed and the SDKs start
        // again.
        check(initAgain.await(60, TimeUnit.SECONDS)) { "no init_complete after the age gate" }
        // The consent banner: Android starts OTActivity (here the example does, as Robolectric doesn't),
        // and the player presses "Accept all" in its dialog.
        analytics.showConsentScreen(false)
        // Robolectric records started intents instead of starting them. This loop drains them
        // every 50 ms for up to 30 s until one targets OTActivity, dropping any others on the way.
        var otIntent: Intent? = null
        val until = System.currentTimeMillis() + 30_000
        while (otIntent?.component?.className != OTActivity::class.java.name && System.currentTimeMillis() < until)
            // When no intent is pending, the elvis branch sleeps and yields null, so the loop
            // polls again.
            otIntent = shadowOf(activity.application).nextStartedActivity ?: null.also { Thread.sleep(50) }
        // The intent the SDK built is passed as it is, so OTActivity receives whatever the SDK put
        // into it.
        Robolectric.buildActivity(OTActivity::class.java, checkNotNull(otIntent) { "OTActivity never started" }).setup()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the click posted to the main looper, which Robolectric's paused looper
        // would otherwise hold back.
        shadowOf(Looper.getMainLooper()).idle()
        // Targeting is also set directly, so the consents read later reflect it whatever the
        // dialog did.
        analytics.setConsent(ConsentType.Targeting, true)

        // What the SDK reports, and what the stand-in servers received.
        Thread.sleep(2000)
        // Comparing the id taken before onResume with the current one shows whether the deep link
        // started a new session.
        println("session: $session -> ${analytics.getSessionId()} after the deep link")
        // Keeps only the player id and deep-link enrichment values fed by identify and onResume.
        analytics.debugInformation().filterKeys { it in setOf("enrichment.player_id", "enrichment.deep_link_url") }
            .forEach { (k, v) -> println("debug: $k = $v") }
        // Per-SDK entries share the sdk. prefix; sorting keeps the output in the same order from
        // run to run.
        analytics.debugInformation().filterKeys { it.startsWith("sdk.") }.toSortedMap()
            .forEach { (k, v) -> println("debug: $k = $v") }
        println("consents: ${analytics.getConsents().toSortedMap()}")
        // deviceInformation may be null, and then null is printed.
        println("consent country/region: ${analytics.deviceInformation()?.let { it["consent_country"] + "/" + it["consent_region"] }}")
        // Each event was decoded against the embedded schemas the collector was built with; they
        // are read before the collector stops.
        collector.events.forEach { println("wba collector decoded: ${it.schema} ${it.fields.toSortedMap()}") }
        collector.stop()
        // SyleVik.config is null if the tracker never configured it, and then nothing is printed.
        SyleVik.config?.let { println("singular stand-in: key ${it.apiKey}, global ${it.globalProperties}, user ${SyleVik.customUserId}, tracking stopped ${SyleVik.isAllTrackingStopped}") }
        SyleVik.events.forEach { println("singular stand-in event: ${it.name} ${it.json}") }
        mparticleServer.batches.forEach { println("mparticle stand-in received: $it") }
        // Only the session_ keys, which the session manager fills from its player network lookup.
        analytics.deviceInformation()!!.filterKeys { it.startsWith("session_") }.toSortedMap()
            .forEach { (k, v) -> println("device information: $k = $v") }
        playerNetwork.received.forEach { println("player network received: location_data $it") }
        playerNetwork.stop()
        // Reads back the collection flag, user id, user properties and logged events of the
        // Firebase instance, cutting each event's parameters to 300 characters.
        FirebaseAnalytics.getInstance(activity).run {
            println("firebase: collection=$collectionEnabled user=$userId properties=$userProperties")
            events.forEach { (name, params) -> println("firebase event: $name ${params.toString().take(300)}") }
        }
        // Each issued token is paired with the api key it was issued for.
        audienceLab.tokens.forEach { (token, key) -> println("audiencelab stand-in: issued $token for $key") }
        audienceLab.events.forEach { println("audiencelab stand-in: webhook ${it["type"]} ${it["payload"]} eid=${it["eid"]} token=${it["creativeToken"]}") }
        // Requests the AudienceLab server turned away are listed separately from the accepted
        // webhooks.
        audienceLab.refused.forEach { println("audiencelab stand-in: refused $it") }
        println("consents: ${analytics.getConsents()}")
        println("push notifications: has=${analytics.hasPermission(PermissionType.PUSH_NOTIFICATION)} should request=${analytics.shouldRequestPermission(PermissionType.PUSH_NOTIFICATION)}")
        consentServer.received.forEach { println("consent server received: $it") }
        // What the consent server stores after the updates, as opposed to the raw requests listed
        // above.
        println("consent server holds: ${consentServer.consents}")
        consentServer.stop()
        // The Firebase token's listener runs on the main looper.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        // instance is null when the Marketing Cloud SDK was never started, and then nothing is
        // printed.
        SFMCSdk.instance?.run {
            println("salesforce stand-in: profile ${identity.profileId} ${identity.profileAttributes}, push token ${pushModule?.pushMessageManager?.token}")
            trackedEvents.forEach { println("salesforce stand-in event: $it") }
        }
    }
}
