package com.wb.analytics.example

import android.app.Activity
import android.provider.Settings
import com.wb.analytics.config.InitReason
import com.wb.analytics.sdk.WBAnalytics
import com.wb.analytics.thirdparty.audiencelab.AudienceLab
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.AudienceLabServer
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
        val audienceLab = AudienceLabServer("example-api-key").apply { start() }

        // The config: one section per SDK, each pointed at its stand-in server.
        val config = """
            {
              "core": {"enabled": true, "log_level": "INFO"},
              "agegate_v1": {"enabled": true},
              "audiencelab": {"enabled": true, "api_key": "example-api-key", "base_url": "${audienceLab.baseUrl}"}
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
            sdks = listOf(AudienceLab()),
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
        analytics.sendEvent("ftue_complete", mapOf("custom_event_name" to "tutorial_done"))

        // What the SDK reports, and what the stand-in servers received.
        Thread.sleep(2000)
        analytics.debugInformation().filterKeys { it.startsWith("sdk.") }.toSortedMap()
            .forEach { (k, v) -> println("debug: $k = $v") }
        audienceLab.tokens.forEach { (token, key) -> println("audiencelab stand-in: issued $token for $key") }
        audienceLab.events.forEach { println("audiencelab stand-in: webhook ${it["type"]} ${it["payload"]} eid=${it["eid"]} token=${it["creativeToken"]}") }
        audienceLab.refused.forEach { println("audiencelab stand-in: refused $it") }
    }
}
