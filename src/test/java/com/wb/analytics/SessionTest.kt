/*
 * Tests session and identity behaviour through Probe, a sender the game hands to the SDK. Probe
 * records the events its schema routes to it, namely the session, install, identity, game-session,
 * deep-link and age-gate events, even before the gate passes, and it records each callback as a
 * short string. probeHost registers that schema before start. sync sends internal data with a
 * unique mark and waits for the probe to see it, so everything queued earlier has run. Tests then
 * compare the session ids from analytics with the ids on the probe's events.
 */
package com.wb.analytics

import androidx.test.platform.app.InstrumentationRegistry
import com.wb.analytics.schema.MappedSchema
import kotlinx.serialization.json.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** A sender the game hands in through `sdks`: keeps the events routed to it and the calls it gets. */
class Probe : EventSender(), PushHandler {
    override val name = "probe"
    override val displayName = "Probe"
    override val ageGateRequirement = AgeGateRequirement.NONE
    /**
     * Thread-safe lists, because the SDK adds entries from its own threads while the test reads
     * them.
     */
    val events = CopyOnWriteArrayList<Map<String, Any?>>()
    val calls = CopyOnWriteArrayList<String>()
    var showing = false

    override suspend fun init(init: SDKInitInfo, config: Map<String, JsonElement>) {}
    override suspend fun shutdown() {}
    override suspend fun sendEvent(schema: MappedSchema, data: Map<String, Any?>): EventResult {
        events.add(data)
        return EventResult.SUCCESS
    }
    override fun onIdentityChanged(playerId: String, hydraPublicId: String?, playerNetworkPublicId: String?, displayName: String) { calls.add("identify $playerId") }
    override fun onDebugControl(message: String, data: Map<String, Any?>) { calls.add("debug $message") }
    override fun onPushNotificationToken(tok: Any?) { calls.add("token $tok") }
    override fun onPushNotificationReceived(data: Any?) { calls.add("push $data") }
    /**
     * sync depends on this entry: the recorded map contains its mark, so the test can see when the
     * queue has reached it.
     */
    override fun onInternalData(data: Map<String, Any?>) { calls.add("internal $data") }
    override fun onPause() { calls.add("pause") }
    override fun isShowingMessage() = showing

    /**
     * Filters on the event_name field that the probe schema declares.
     */
    fun named(event: String) = events.filter { it["event_name"] == event }

    companion object {
        /**
         * Event names routed to the probe in addition to the schema's own name, listed under
         * additional_names.
         */
        private val names = listOf("core_session_start", "core_install", "core_identity_changed", "begin_game_session",
            "end_game_session", "core_deep_link_opened", "agegate_result")
        /** Routes the events these tests watch to the probe, before and after the age gate. */
        val schema = """{"type": "record", "name": "probe_event", "destinations": ["probe"], "age_gate_bypass": true,
            "additional_names": [${names.joinToString { "\"$it\"" }}], "fields": [{"name": "event_name", "type": "string"},
            ${listOf("session_id", "game_session_id", "player_id", "prev_player_id", "deep_link_url").joinToString { """{"name": "$it", "type": ["null", "string"]}""" }}]}"""
    }
}

/** Starts the SDK with the probe (and [more]) and the given core settings. */
fun probeHost(core: String = "", more: List<BaseSDK> = emptyList()): Pair<SdkHost, Probe> {
    val probe = Probe()
    // The core argument is spliced in after "enabled": true, so a non-empty value must begin with
    // a comma.
    val host = SdkHost("""{"core": {"enabled": true $core}, "agegate_v1": {"enabled": true}, "probe": {"enabled": true}, "promo": {"enabled": true}}""", listOf(probe) + more)
    // Registered before start so that events sent during startup are already routed to the probe.
    host.analytics.registerSchema(Probe.schema)
    return host.start() to probe
}

/** Waits until every job queued before this call has run. */
fun SdkHost.sync(probe: Probe) {
    // nanoTime makes each mark distinct, so a mark from an earlier call cannot end this wait.
    val mark = "m${System.nanoTime()}"
    analytics.onInternalData(mapOf("mark" to mark))
    waitFor("queue") { probe.calls.any { it.contains(mark) } }
}

fun SdkHost.passAgeGate(probe: Probe) {
    analytics.setAgeGate("US", 13, true)
    // Waits for both the agegate_result event and the flag, so the test continues only when both
    // can be observed.
    waitFor("age gate") { probe.named("agegate_result").isNotEmpty() && analytics.isAgeGatePassed() }
}

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    @Test
    fun identifyReachesSdksAndVaultOnlyOnceTheAgeGatePassed() {
        val (host, probe) = probeHost()
        host.await("init_complete")
        val a = host.analytics
        a.identify("p1", "h1", "pn1", "One", null)
        // A second sync also drains jobs that were queued by jobs the first sync waited for,
        // before the test checks that nothing reached the probe.
        host.sync(probe); host.sync(probe)
        assertFalse(probe.calls.contains("identify p1"))
        assertTrue(probe.named("core_session_start").isEmpty())

        host.passAgeGate(probe)
        // Identified again after the gate; the waits below expect install and session start events
        // that carry player p1.
        a.identify("p1", "h1", "pn1", "One", null)
        host.waitFor("install") { probe.named("core_install").isNotEmpty() && probe.named("core_session_start").isNotEmpty() }
        assertTrue(probe.calls.contains("identify p1"))
        assertEquals("p1", probe.named("core_session_start").single()["player_id"])
        // The first identity replaces the device id: no change is reported, the session stays.
        val session = a.getSessionId()
        host.sync(probe); host.sync(probe)
        assertTrue(probe.named("core_identity_changed").isEmpty())
        assertEquals(session, a.getSessionId())

        // Another player: the change is reported and a new session starts.
        a.identify("p2", null, null, "Two", null)
        host.waitFor("change") { probe.named("core_identity_changed").isNotEmpty() }
        assertEquals("p1", probe.named("core_identity_changed").single()["prev_player_id"])
        // Polled separately, because the second session start can arrive after the identity change
        // event.
        host.waitFor("new session") { probe.named("core_session_start").size == 2 }
        assertNotEquals(session, a.getSessionId())
    }

    @Test
    fun resetIdentityRestartsTheStartupEventsAndAFailedGateDeletesTheStoredIds() {
        val (host, probe) = probeHost()
        host.await("init_complete")
        host.passAgeGate(probe)
        val a = host.analytics
        a.identify("p1", "h1", "pn1", "One", null)
        host.waitFor("session") { probe.named("core_session_start").size == 1 }
        a.resetIdentity()
        a.identify("p1", "h1", "pn1", "One", null)
        host.waitFor("session again") { probe.named("core_session_start").size == 2 }

        // Passed -> failed regenerates the device id and forgets the player's ids in storage.
        a.setAgeGate("US", 13, false)
        // This is the second agegate_result, because passAgeGate produced the first.
        host.waitFor("gate result") { probe.named("agegate_result").size == 2 }
        // Drains jobs queued after the event so the storage writes are done before they are read.
        host.sync(probe)
        val stored = a.initUserPreferencesStorage(host.activity)!!
        assertNull(stored.hydraPublicId)
        assertNull(stored.playerNetworkPublicId)
        assertTrue(stored.userId.startsWith("ANON_"))
    }

    @Test
    fun gameSessionsCarryTheirIdAndTheCoreSessionIdCanBeSet() {
        val (host, probe) = probeHost()
        host.await("init_complete")
        val a = host.analytics
        a.beginSession("g1")
        a.beginSession("g2")
        a.endSession()
        host.waitFor("sessions") { probe.named("end_game_session").size == 2 && probe.named("begin_game_session").size == 2 }
        // Two end events show that beginning g2 ended g1 and that endSession ended g2, each
        // carrying its own id.
        assertEquals(setOf("g1", "g2"), probe.named("end_game_session").map { it["game_session_id"] }.toSet())

        a.setSessionId("core-1")
        host.sync(probe)
        assertEquals("core-1", a.getSessionId())
    }

    @Test
    fun manualSessionControlWaitsForTheGameAndNeverStartsASessionItself() {
        // Leading comma because this text is spliced after "enabled": true in the core section.
        val (host, probe) = probeHost(""", "manual_start_session": true""")
        Thread.sleep(1500)
        // After 1.5 s with no session id set, init_complete has still not fired, so manual mode
        // waits for setSessionId.
        assertEquals(0, host.count("init_complete"))
        host.analytics.setSessionId("m-1")
        host.await("init_complete")
        host.passAgeGate(probe)
        host.analytics.identify("p1", null, null, "One", null)
        host.analytics.identify("p2", null, null, "Two", null)
        host.analytics.onResume("https://game.example/new", null)
        host.waitFor("link") { probe.named("core_deep_link_opened").isNotEmpty() }
        // Neither identity change nor the deep link replaced the id the game set.
        assertEquals("m-1", host.analytics.getSessionId())
        assertEquals("m-1", probe.named("core_deep_link_opened").single()["session_id"])
    }

    /** Moves the start of the current pause [ms] into the past, as if the game had been away that long. */
    private fun SdkHost.pauseFor(ms: Long) {
        // Reads private fields by reflection: the coordinator's pauseTime holds the start of the
        // current pause, and subtracting ms makes that pause look ms longer on resume.
        val c = Analytics::class.java.getDeclaredField("coordinator").apply { isAccessible = true }.get(analytics)
        Coordinator::class.java.getDeclaredField("pauseTime").apply { isAccessible = true }.let { it.setLong(c, it.getLong(c) - ms) }
    }

    @Test
    fun backgroundOfMoreThanTenMinutesStartsANewSession() {
        val (host, probe) = probeHost()
        host.await("init_complete")
        val (act, inst) = host.activity to InstrumentationRegistry.getInstrumentation()
        fun background(ms: Long): String {
            val before = host.analytics.getSessionId()
            inst.callActivityOnPause(act); inst.callActivityOnStop(act)
            // Waits for exactly one pause callback, then removes it so the next call can wait for
            // exactly one again.
            host.waitFor("pause") { probe.calls.count { it == "pause" } == 1 }
            probe.calls.remove("pause")
            host.pauseFor(ms)
            inst.callActivityOnStart(act); inst.callActivityOnResume(act)
            host.sync(probe)
            return before
        }
        // Arguments are evaluated left to right, so the id from before the background period is
        // compared with the id after it. A pause of 590000 ms (9 min 50 s) keeps the session,
        // while 600001 ms, one millisecond past ten minutes, replaces it.
        assertEquals(background(590_000), host.analytics.getSessionId())
        assertNotEquals(background(600_001), host.analytics.getSessionId())
    }

    @Test
    fun newDeepLinksStartASessionAndUnwrapTheirInnerLink() {
        val (host, probe) = probeHost()
        host.await("init_complete")
        val a = host.analytics
        val first = a.getSessionId()
        a.onResume("https://game.example/promo", "ref")
        host.waitFor("link") { probe.named("core_deep_link_opened").size == 1 }
        assertEquals("https://game.example/promo", probe.named("core_deep_link_opened")[0]["deep_link_url"])
        assertNotEquals(first, a.getSessionId())

        // The _dl parameter carries a URL-encoded inner link; the SDK decodes it and starts an
        // activity for it, which the shadow application records.
        a.onResume("https://wrap.example/?_dl=https%3A%2F%2Finner.example%2Fpage", null)
        host.waitFor("wrapped") { probe.named("core_deep_link_opened").size == 2 }
        host.sync(probe)
        val opened = shadowOf(host.activity.application).nextStartedActivity
        assertEquals("https://inner.example/page", opened.dataString)
    }

    @Test
    fun theseLinksNeverForceASessionAndTheReviewLinkAsksPlay() {
        val (host, probe) = probeHost()
        host.await("init_complete")
        val a = host.analytics
        val session = a.getSessionId()
        // Opt-out parameters, the mcsdk scheme and the review path; after all five links the
        // session id must be the one from before them.
        val links = listOf("https://game.example/a?no_wbasdk_session=1", "https://game.example/b?new_wbasdk_session=false",
            "https://game.example/c?new_wbasdk_session=0", "mcsdk://message/1", "https://game.example/internal/review")
        links.forEach { a.onResume(it, null) }
        host.waitFor("links") { probe.named("core_deep_link_opened").size == links.size }
        assertEquals(session, a.getSessionId())
        // Play is absent here, as on a device without it: the failed review request is reported.
        host.waitFor("review") {
            // Idles the main looper on each poll so the review request posted there runs and
            // reports its failure.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            host.events.any { it.first == "error_string" && it.second.contains("review flow") }
        }
    }
}
