package com.wb.analytics.example

import android.app.Activity
import android.provider.Settings
import com.wb.analytics.config.InitReason
import com.wb.analytics.sdk.WBAnalytics
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The game's part, run under Robolectric: `mvn -q test -Dtest=GameExample`.
 * It caches a config as an earlier fetch would have, starts the SDK from an Activity, waits for
 * init_complete and prints every game callback.
 */
@RunWith(RobolectricTestRunner::class)
class GameExample {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A device has an ANDROID_ID; Robolectric's starts without one.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "example-android-id")
        val initComplete = CountDownLatch(1)
        val analytics = WBAnalytics()

        // The remote config service can't be reached here: the SDK falls back to this cached copy.
        analytics.initUserPreferencesStorage(activity)!!.updateSDKLocalConfig(CONFIG)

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
        }

        check(initComplete.await(60, TimeUnit.SECONDS)) { "init_complete never came" }
        analytics.debugInformation().filterKeys { it.startsWith("sdk.") }.toSortedMap()
            .forEach { (k, v) -> println("debug: $k = $v") }
    }

    companion object {
        val CONFIG = """
            {
              "core": {"enabled": true, "log_level": "INFO"},
              "agegate_v1": {"enabled": true}
            }
        """.trimIndent()
    }
}
