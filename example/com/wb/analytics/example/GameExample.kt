package com.wb.analytics.example

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.wb.analytics.EmbeddedSchemas
import com.wb.analytics.config.InitReason
import com.wb.analytics.consent.DirectConsentManager
import com.wb.analytics.sdk.WBAnalytics
import com.wb.analytics.thirdparty.onetrust.OTActivity
import com.wb.analytics.thirdparty.onetrust.OneTrust
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.WBACollector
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

    @Test
    fun run() {
        // The stand-in servers.
        val collector = WBACollector(EmbeddedSchemas.schemas.asIterable()).apply { start() }

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A device has an ANDROID_ID; Robolectric's starts without one.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "example-android-id")

        // The config: one section per SDK, each pointed at its stand-in server.
        val config = """
            {
              "core": {"enabled": true, "log_level": "INFO"},
              "agegate_v1": {"enabled": true},
              "wba": {"enabled": true, "event_endpoint": "${collector.url}/events"},
              "directconsentmanager": {"enabled": true},
              "onetrust": {"enabled": true, "cdn_location": "cdn.example", "app_id": "example-app",
                           "consent_category_map": {"Performance": "C0002", "Targeting": "C0004"}}
            }
        """.trimIndent()

        val initComplete = CountDownLatch(1)
        // OneTrust waits for a passed age gate, which starts the SDKs again.
        val initAgain = CountDownLatch(2)
        val analytics = WBAnalytics()

        // The remote config service can't be reached here: the SDK falls back to this cached copy.
        analytics.initUserPreferencesStorage(activity)!!.updateSDKLocalConfig(config)

        analytics.setup(
            activity, activity,
            configEncryptionKey = ByteArray(0),
            version = "1.0.0",
            sdks = listOf(OneTrust(), DirectConsentManager()),
            reason = InitReason.FULL,
            buildConfig = "debug",
            engineVersion = "example-engine 1.0",
        ) { event, data ->
            println("game callback: $event ${data.take(300)}")
            if (event == "init_complete") initComplete.countDown().also { initAgain.countDown() }
        }
        check(initComplete.await(60, TimeUnit.SECONDS)) { "init_complete never came" }

        // The game's ordinary calls.
        analytics.downloadStatus("level2.pak", 1024L, 4096L, "in_progress", null)
        analytics.setAgeGate("US", 13, true)
        check(initAgain.await(60, TimeUnit.SECONDS)) { "no init_complete after the age gate" }
        // The consent banner: Android starts OTActivity (here the example does, as Robolectric doesn't),
        // and the player presses "Accept all" in its dialog.
        analytics.showConsentScreen(false)
        var otIntent: Intent? = null
        val until = System.currentTimeMillis() + 30_000
        while (otIntent == null && System.currentTimeMillis() < until) otIntent = shadowOf(activity.application).nextStartedActivity ?: null.also { Thread.sleep(50) }
        Robolectric.buildActivity(OTActivity::class.java, checkNotNull(otIntent) { "OTActivity never started" }).setup()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // What the SDK reports, and what the stand-in servers received.
        Thread.sleep(2000)
        analytics.debugInformation().filterKeys { it.startsWith("sdk.") }.toSortedMap()
            .forEach { (k, v) -> println("debug: $k = $v") }
        println("consents: ${analytics.getConsents().toSortedMap()}")
        println("consent country/region: ${analytics.deviceInformation()?.let { it["consent_country"] + "/" + it["consent_region"] }}")
        collector.events.forEach { println("wba collector decoded: ${it.schema} ${it.fields.toSortedMap()}") }
        collector.stop()
    }
}
