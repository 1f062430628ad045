package com.wb.analytics.example

import android.app.Activity
import android.provider.Settings
import com.wb.analytics.AgeGateStatus
import com.wb.analytics.config.InitReason
import com.wb.analytics.sdk.WBAnalytics
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.PlayerNetworkServer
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

        // The player network (age thresholds, the player's location), answering from geo-IP DE / DE-BE.
        val playerNetwork = PlayerNetworkServer("example-pn-key", geoIpCountry = "DE", geoIpTerritory = "DE-BE").apply { start() }
        val pn = """"player_network_url": "${playerNetwork.url}", "player_network_api_key": "example-pn-key""""

        // The config: one section per SDK, each pointed at its stand-in server.
        val config = """
            {
              "core": {"enabled": true, "log_level": "INFO"},
              "agegate_v2": {"enabled": true, $pn, "required_age_group": "adult", "default_behavior": "collect"},
              "sessionmanager": {"enabled": true, $pn}
            }
        """.trimIndent()

        val initComplete = CountDownLatch(1)
        val ageGateReady = CountDownLatch(1)
        val analytics = WBAnalytics()

        // The remote config service can't be reached here: the SDK falls back to this cached copy.
        analytics.initUserPreferencesStorage(activity)!!.updateSDKLocalConfig(config)

        analytics.setup(
            activity, activity,
            configEncryptionKey = ByteArray(0),
            version = "1.0.0",
            sdks = emptyList(),
            reason = InitReason.FULL,
            buildConfig = "debug",
            engineVersion = "example-engine 1.0",
        ) { event, data ->
            println("game callback: $event ${data.take(300)}")
            if (event == "init_complete") initComplete.countDown()
            if (event == "age_gate_ready") ageGateReady.countDown()
        }
        check(initComplete.await(60, TimeUnit.SECONDS)) { "init_complete never came" }

        // The game's ordinary calls.
        // The age gate asks for the player's age once it is ready.
        check(ageGateReady.await(60, TimeUnit.SECONDS)) { "age_gate_ready never came" }
        println("age gate status before the age: ${AgeGateStatus.entries[analytics.getAgeGateStatus()]}")
        analytics.setAgeGateAge(21)
        println("age gate after setAgeGateAge(21): ${AgeGateStatus.entries[analytics.getAgeGateStatus()]}, passed ${analytics.isAgeGatePassed()}")

        // What the SDK reports, and what the stand-in servers received.
        Thread.sleep(2000)
        analytics.debugInformation().filterKeys { it.startsWith("sdk.") }.toSortedMap()
            .forEach { (k, v) -> println("debug: $k = $v") }
        analytics.deviceInformation()!!.filterKeys { it.startsWith("session_") }.toSortedMap()
            .forEach { (k, v) -> println("device information: $k = $v") }
        playerNetwork.received.forEach { println("player network received: location_data $it") }
        playerNetwork.stop()
    }
}
