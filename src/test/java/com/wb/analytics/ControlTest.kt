/*
 * Checks the SDK's control surface: debug commands, the referrer fallback, web views opened over
 * the game activity, device log capture, push and internal data forwarding, and promotions.
 * PromoProbe is a promotion provider handed to the host that records each call as text. probeHost
 * also returns a probe that the assertions expect to record debug commands, push tokens, pushes
 * and internal data, and whose showing flag drives isShowingMessage. host.sync(probe) runs before
 * any recorded calls are read.
 */
package com.wb.analytics

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import kotlinx.serialization.json.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/** A promotion provider the game hands in: records what reaches it. */
class PromoProbe : PromotionProvider() {
    override val name = "promo"
    override val displayName = "Promo"
    override val ageGateRequirement = AgeGateRequirement.NONE
    val calls = mutableListOf<String>()

    override suspend fun init(init: SDKInitInfo, config: Map<String, JsonElement>) {}
    override suspend fun shutdown() {}
    /**
     * Only the name ready counts as ready, so isPromotionReady can be checked both ways.
     */
    override fun isPromotionReady(promotionName: String?) = promotionName == "ready"
    /**
     * The positioned overload records its coordinates, so the test can tell it apart from the
     * plain overload.
     */
    override fun loadPromotion(promotionName: String?, x: Float, y: Float, w: Float, h: Float) { calls.add("load $promotionName at $x,$y") }
    override fun loadPromotion(promotionName: String?) { calls.add("load $promotionName") }
    override fun showPromotion(promotionName: String?) { calls.add("show $promotionName") }
    override fun endPromotion(promotionName: String?) { calls.add("end $promotionName") }
}

@RunWith(RobolectricTestRunner::class)
class ControlTest {

    @Test
    fun debugControlsReportTestErrorsResetTheVaultAndReachTheSdks() {
        val (host, probe) = probeHost()
        host.await("init_complete")
        val a = host.analytics
        a.debugControl("error")
        host.await("error_string") { it == "ERROR TEST" }
        a.debugControl("except")
        host.await("exception_string") { it.contains("EXCEPTION TEST") }
        a.debugControl("analytics.log_referrer")
        host.sync(probe)
        assertTrue(probe.calls.containsAll(listOf("debug error", "debug except", "debug analytics.log_referrer")))
        // log_referrer is expected to log an android-app referrer under the WBASDK tag.
        assertTrue(ShadowLog.getLogsForTag("WBASDK").any { it.msg.contains("Referrer = android-app://") })
        // Without an activity referrer, the intent's application_id extra is the referrer.
        assertEquals("com.other.game", a.getReferrerCompatible(Intent().putExtra("application_id", "com.other.game")))

        a.debugControl("reset")
        host.sync(probe)
        // After reset, the stored local configuration contents are gone.
        assertNull(a.initUserPreferencesStorage(host.activity)!!.sdkLocalConfigContents)
    }

    private fun webViews(host: SdkHost): List<WebView> {
        // Runs pending main-looper work first, so views added or removed by posted tasks are in
        // the tree before it is walked.
        shadowOf(Looper.getMainLooper()).idle()
        // A depth-first walk that returns the view itself, then all of its descendants.
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        return all(host.activity.window.decorView).filterIsInstance<WebView>()
    }

    @Test
    fun webViewsOpenOverTheGameAndCloseFromThePage() {
        val (host, _) = probeHost(""", "oss_credits_url": "https://credits.example/oss"""")
        host.await("init_complete")
        host.analytics.showOpensourceCredits()
        host.waitFor("credits") { webViews(host).any { shadowOf(it).lastLoadedUrl == "https://credits.example/oss" } }
        // The page's wbasdk.close() takes it down.
        val credits = webViews(host).single()
        val js = shadowOf(credits).getJavascriptInterface("wbasdk")
        // Called by reflection because the interface object's class is not visible to the test.
        // This is the same call the page's wbasdk.close() makes.
        js.javaClass.getMethod("close").invoke(js)
        host.waitFor("closed") { webViews(host).isEmpty() }

        host.analytics.debugControl("web.open")
        host.waitFor("web.open") { webViews(host).any { shadowOf(it).lastLoadedUrl == "https://games.example" } }
        host.analytics.debugControl("web.openContents")
        // The inline page is matched by its data containing wbasdk.close(), so it can close
        // itself.
        host.waitFor("contents") { webViews(host).any { shadowOf(it).lastLoadDataWithBaseURL?.data?.contains("wbasdk.close()") == true } }
    }

    @Test
    fun deviceLogsNeedLogcatAndReportItsAbsence() {
        val (host, _) = probeHost()
        host.await("init_complete")
        // There is no logcat on the JVM: the failure reaches the game and no file is left behind.
        host.analytics.writeDeviceLogs(1_700_000_000_000, "device.log")
        host.await("error_string") { it.startsWith("Log read exception") }
        // logcat -T takes epoch seconds and milliseconds.
        assertTrue(ShadowLog.getLogsForTag("WBASDK").any { it.msg.contains("Reading device log from -T 1700000000.000") })
        assertFalse(File(host.activity.filesDir, "device.log").exists())
    }

    @Test
    fun pushMessagesInternalDataAndPromotionsReachTheSdksHandedIn() {
        val promo = PromoProbe()
        val (host, probe) = probeHost(more = listOf(promo))
        host.await("init_complete")
        val a = host.analytics
        a.onPushNotificationToken("tok-1")
        // The token handed in comes back to the game as a push_notification_token event.
        assertEquals("tok-1", host.await("push_notification_token"))
        a.onPushNotificationReceived("hello")
        a.onInternalData(mapOf("k" to "v"))
        a.loadPromotion("p")
        a.loadPromotion("p", 1f, 2f, 3f, 4f)
        a.showPromotion("p")
        a.endPromotion("p")
        host.sync(probe)
        assertTrue(probe.calls.containsAll(listOf("token tok-1", "push hello", "internal {k=v}")))
        // Promotion calls reach the handed-in provider in call order.
        assertEquals(listOf("load p", "load p at 1.0,2.0", "show p", "end p"), promo.calls)
        assertTrue(a.isPromotionReady("ready"))
        assertFalse(a.isPromotionReady("other"))
        assertFalse(a.isShowingMessage())
        // isShowingMessage follows the probe's flag at the moment of the call.
        probe.showing = true
        assertTrue(a.isShowingMessage())
    }
}
