/*
 * Checks how the SDK starts: setup from a cached config, where config comes from when the remote
 * fetch fails, and which repeated setup calls run again. The first and third tests go through
 * SdkHost. The second drives RemoteConfigManager directly on a storage vault from WBAnalytics and
 * loads config twice, once before and once after the cache is written.
 */
package com.wb.analytics

import androidx.test.platform.app.InstrumentationRegistry
import com.wb.analytics.config.InitReason
import com.wb.analytics.config.RemoteConfigManager
import com.wb.analytics.sdk.WBAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val config = """{"core": {"enabled": true}, "agegate_v1": {"enabled": true}}"""

    @Test
    fun setupWithCachedConfigReachesInitComplete() {
        val host = SdkHost(config).start()
        host.await("init_complete")

        val info = host.analytics.debugInformation()
        assertEquals("true", info["sdk.agegate_v1.enabled"])
        // wba has no section in this config, so it is disabled with reason CONFIG.
        assertEquals("false", info["sdk.wba.enabled"])
        assertEquals("CONFIG", info["sdk.wba.disabled_reason"])
    }

    @Test
    fun configComesFromTheCacheWhenTheRemoteFetchFails() {
        val ctx = RuntimeEnvironment.getApplication()
        val vault = WBAnalytics().initUserPreferencesStorage(ctx)!!
        // The manager gets an IO scope, but each loadConfig is awaited with runBlocking, so every
        // assertion sees a finished load.
        val manager = RemoteConfigManager(CoroutineScope(Dispatchers.IO))
        manager.setVault(vault)

        // No cache yet: every section is empty.
        runBlocking { manager.loadConfig(ByteArray(0), InitReason.FULL, "debug") }
        assertEquals(emptyMap<String, Any>(), manager.sdkConfig("agegate_v1"))

        vault.updateSDKLocalConfig(config)
        runBlocking { manager.loadConfig(ByteArray(0), InitReason.FULL, "debug") }
        assertEquals("true", manager.sdkConfig("agegate_v1")["enabled"]?.jsonPrimitive?.content)
    }

    @Test
    fun repeatedSetupWithTheSameReasonStartsOnce() {
        val host = SdkHost(config).start(InitReason.BACKGROUND)
        host.await("init_complete")
        // A second BACKGROUND setup adds nothing; only the FULL setup that follows produces the
        // second init_complete.
        host.start(InitReason.BACKGROUND)
        // A FULL start after a BACKGROUND one runs again; after FULL, nothing does.
        host.start(InitReason.FULL)
        host.await("init_complete", 2)
        host.start(InitReason.FULL)
        host.start(InitReason.BACKGROUND)
        // The FULL start's lifecycle callbacks replaced the first start's: one stop, one pause.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(host.activity); callActivityOnStop(host.activity) }
        // The sleep gives any late duplicate init_complete or pause log time to appear before the
        // counts are checked.
        Thread.sleep(1500)
        assertEquals(2, host.count("init_complete"))
        assertEquals(1, ShadowLog.getLogsForTag("WBASDK").count { "Paused at" in it.msg })
    }
}
