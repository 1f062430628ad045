package com.wb.analytics.example

import android.app.Activity
import android.provider.Settings
import com.wb.analytics.config.InitReason
import com.wb.analytics.consent.ConsentType
import com.wb.analytics.consent.DirectConsentManager
import com.wb.analytics.permissions.PermissionType
import com.wb.analytics.sdk.WBAnalytics
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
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

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A device has an ANDROID_ID; Robolectric's starts without one.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "example-android-id")

        // The stand-in servers.
        val consentServer = ConsentServer("example-consent-secret").also { it.start() }

        // The config: one section per SDK, each pointed at its stand-in server.
        val config = """
            {
              "core": {"enabled": true, "log_level": "INFO"},
              "agegate_v1": {"enabled": true},
              "directconsentmanager": {"enabled": true, "endpoint": "${consentServer.url}", "game_id": "example-game", "secret_key": "example-consent-secret"}
            }
        """.trimIndent()

        val initComplete = CountDownLatch(1)
        val analytics = WBAnalytics()

        // The remote config service can't be reached here: the SDK falls back to this cached copy.
        analytics.initUserPreferencesStorage(activity)!!.updateSDKLocalConfig(config)

        analytics.setup(
            activity, activity,
            configEncryptionKey = ByteArray(0),
            version = "1.0.0",
            sdks = listOf(DirectConsentManager()),
            reason = InitReason.FULL,
            buildConfig = "debug",
            engineVersion = "example-engine 1.0",
        ) { event, data ->
            println("game callback: $event ${data.take(300)}")
            if (event == "init_complete") initComplete.countDown()
        }
        check(initComplete.await(60, TimeUnit.SECONDS)) { "init_complete never came" }

        // The game's ordinary calls.
        analytics.setAgeGate("US", 13, true)
        analytics.identify("example-player", null, null, "Example Player", null)
        analytics.setConsent(ConsentType.Targeting, true)

        // What the SDK reports, and what the stand-in servers received.
        Thread.sleep(2000)
        analytics.debugInformation().filterKeys { it.startsWith("sdk.") }.toSortedMap()
            .forEach { (k, v) -> println("debug: $k = $v") }
        println("consents: ${analytics.getConsents()}")
        println("push notifications: has=${analytics.hasPermission(PermissionType.PUSH_NOTIFICATION)} should request=${analytics.shouldRequestPermission(PermissionType.PUSH_NOTIFICATION)}")
        consentServer.received.forEach { println("consent server received: $it") }
        println("consent server holds: ${consentServer.consents}")
        consentServer.stop()
    }
}
