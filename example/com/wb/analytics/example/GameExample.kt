package com.wb.analytics.example

import android.app.Activity
import android.provider.Settings
import com.google.firebase.analytics.FirebaseAnalytics
import com.wb.analytics.config.InitReason
import com.wb.analytics.sdk.WBAnalytics
import com.wb.analytics.thirdparty.firebase.Firebase
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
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

        // The config: one section per SDK, each pointed at its stand-in server.
        val config = """
            {
              "core": {"enabled": true, "log_level": "INFO"},
              "agegate_v1": {"enabled": true},
              "firebase": {"enabled": true, "app_id": "1:1234567890:android:0a1b2c3d", "gcm_sender_id": "1234567890",
                           "api_key": "example-api-key", "project_id": "example-project"}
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
            sdks = listOf(Firebase()),
            reason = InitReason.FULL,
            buildConfig = "debug",
            engineVersion = "example-engine 1.0",
        ) { event, data ->
            println("game callback: $event ${data.take(300)}")
            if (event == "init_complete") initComplete.countDown()
        }
        check(initComplete.await(60, TimeUnit.SECONDS)) { "init_complete never came" }

        // The game's ordinary calls.
        analytics.setAgeGate("US", 13, true) // Firebase runs only once the age gate has passed
        Thread.sleep(1000)
        analytics.identify("player-42", null, null, "Ann", null)
        analytics.sendEvent("purchase", mapOf("purchase_tier" to 1, "price" to 4.99f, "currency" to "USD", "store" to "GooglePlay"))
        analytics.sendConversionEvent("first_purchase")

        // What the SDK reports, and what the stand-in servers received.
        Thread.sleep(2000)
        analytics.debugInformation().filterKeys { it.startsWith("sdk.") }.toSortedMap()
            .forEach { (k, v) -> println("debug: $k = $v") }
        FirebaseAnalytics.getInstance(activity).run {
            println("firebase: collection=$collectionEnabled user=$userId properties=$userProperties")
            events.forEach { (name, params) -> println("firebase event: $name ${params.toString().take(300)}") }
        }
    }
}
