/*
 * Drives the mParticle integration against a local server that checks request signatures and
 * records the batches it accepts and the mpids it issues. Each test builds a host through start,
 * which merges per-test overrides into a default mparticle section, passes the age gate and waits
 * until debug information reports the integration enabled. The test then calls an analytics
 * method, polls the server's batches through named until the expected message arrives, and checks
 * the batch's JSON fields. Each test gets its own server, and stop closes it afterwards.
 */
package com.wb.analytics

import com.wb.analytics.thirdparty.mparticle.MParticle
import kotlinx.coroutines.job
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.MParticleServer
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class MParticleTest {
    /**
     * Created with each test-class instance, and JUnit makes a new instance per test, so no
     * recorded batches or mpids carry over between tests.
     */
    private val server = MParticleServer("test-key", "test-secret").start() as MParticleServer
    /**
     * Reassigned on every start call, so it always refers to the integration of the most recent
     * host; tests read its mpId, coroutineContext and ready.
     */
    private lateinit var mparticle: MParticle

    @After
    fun stop() = server.stop()

    /** Starts the SDK with an mparticle section, passes the age gate, and waits for mParticle's init. */
    private fun start(vararg section: Pair<String, String>): SdkHost {
        // In a map sum the later pair wins, so an override such as "api_secret" to "wrong-secret"
        // replaces only that key and keeps the other defaults.
        val values = mapOf(
            "event_endpoint" to "${server.url}/v2/{0}/events",
            "identity_endpoint" to "${server.url}/v1/{0}/identify",
            "api_key" to "test-key",
            "api_secret" to "test-secret",
            "game_id" to "test-game",
            "environment" to "dev",
        ) + section
        // Keys and values are placed between quotes without escaping, so an override must not
        // contain quotes or backslashes or the config stops being valid JSON.
        val mp = values.entries.joinToString(",") { "\"${it.key}\": \"${it.value}\"" }
        // The age gate section is enabled alongside mparticle because start passes the gate before
        // it waits for the integration to report itself enabled.
        val config = """{"core": {"enabled": true}, "agegate_v1": {"enabled": true}, "mparticle": {"enabled": true, $mp}}"""
        mparticle = MParticle()
        val host = SdkHost(config, listOf(mparticle)).start()
        host.await("init_complete")
        // These arguments pass the gate, and the wait below relies on that;
        // SessionTest.passAgeGate uses the same values.
        host.analytics.setAgeGate("US", 13, true)
        // Polled rather than checked once, because the integration turns enabled after
        // init_complete has already been reported.
        host.waitFor("mParticle active") { host.analytics.debugInformation()["sdk.mparticle.enabled"] == "true" }
        return host
    }

    /**
     * Returns the first recorded batch that has a message whose n field equals name, or null; safe
     * calls skip messages without n, but a batch without msgs throws on the !!.
     */
    private fun named(name: String) =
        server.batches.firstOrNull { b -> b["msgs"]!!.jsonArray.any { it.jsonObject["n"]?.jsonPrimitive?.content == name } }

    @Test
    fun identifyAnnouncesThePlayerInASignedBatchCarryingItsMpid() {
        val host = start()
        host.analytics.identify("player-1", null, null, "Player One", null)
        host.waitFor("the identity batch") { named("Data Collection Initialized") != null }

        val batch = named("Data Collection Initialized")!!
        assertEquals(server.mpids.single(), batch["mpid"]!!.jsonPrimitive.content)
        val msgs = batch["msgs"]!!.jsonArray.map { it.jsonObject }
        // The batch holds exactly two messages in this order: an event carrying the game id from
        // the config, then a uic message carrying the player id under ni.i.
        assertEquals(listOf("e", "uic"), msgs.map { it["dt"]!!.jsonPrimitive.content })
        assertEquals("test-game", msgs[0]["attrs"]!!.jsonObject["game"]!!.jsonPrimitive.content)
        assertEquals("player-1", msgs[1]["ni"]!!.jsonObject["i"]!!.jsonPrimitive.content)
    }

    @Test
    fun supportTicketReachesTheEndpointAsASignedBatchCarryingTheMpid() {
        val host = start()
        host.analytics.identify("player-1", null, null, "Player One", null)
        // The ticket is sent only once an mpid exists, so that its batch can be checked against
        // the first mpid the server issued.
        host.waitFor("mpid") { mparticle.mpId.isNotEmpty() }
        host.analytics.createSupportTicket("a@b.c", "stuck", "bug", "nobody")
        host.waitFor("the ticket's batch") { named("support_ticket_submitted") != null }

        val batch = named("support_ticket_submitted")!!
        assertEquals(server.mpids[0], batch["mpid"]!!.jsonPrimitive.content)
        // The batch's a field carries the configured api_key.
        assertEquals("test-key", batch["a"]!!.jsonPrimitive.content)
        assertEquals("true", batch["dbg"]!!.jsonPrimitive.content)
        val msg = batch["msgs"]!!.jsonArray.single().jsonObject
        assertEquals("e", msg["dt"]!!.jsonPrimitive.content)
        assertEquals("support_ticket_submitted", msg["n"]!!.jsonPrimitive.content)
        val attrs = msg["attrs"]!!.jsonObject
        assertEquals("a@b.c", attrs["email"]!!.jsonPrimitive.content)
        assertEquals("test-game", attrs["game"]!!.jsonPrimitive.content)
        assertEquals("player-1", attrs["player_id"]!!.jsonPrimitive.content)
    }

    @Test
    fun aWrongSignatureIsRefusedAndReportedToTheGame() {
        val host = start("api_secret" to "wrong-secret")
        host.analytics.identify("player-1", null, null, "Player One", null)
        // With a secret the server cannot verify, the failure reaches the game through the
        // error_string callback, with the server's bad signature reason in its text.
        host.await("error_string") { it.startsWith("Unable to send event to mparticle") && it.contains("bad signature") }
        assertTrue(server.mpids.isEmpty())
        assertEquals("", mparticle.mpId)
    }

    @Test
    fun identifyWithTheEndpointsUnreachableLeavesNoUncaughtException() {
        // Binds a free port and closes it at once, so the address is known but nothing is
        // listening on it.
        val closed = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        val host = start("event_endpoint" to "$closed/v2/{0}/events", "identity_endpoint" to "$closed/v1/{0}/identify")
        val uncaught = CopyOnWriteArrayList<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Collects any exception that escapes a thread instead of letting it surface elsewhere;
        // the finally restores the previous handler even when a wait times out.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        try {
            host.analytics.identify("player-1", null, null, "Player One", null)
            // Child jobs of the integration's scope mark the identity work: the first wait sees it
            // start, or sees that something already escaped, and the second sees it finish, so the
            // assertion runs only after the failure has run its course.
            val scope = mparticle.coroutineContext.job
            host.waitFor("the identity step") { scope.children.any() || uncaught.isNotEmpty() }
            host.waitFor("the identity step's end") { scope.children.none() }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        assertEquals(listOf<Throwable>(), uncaught)
    }

    @Test
    fun notReadyWithoutEndpointsOrKeys() {
        // Each pass starts a new host with one setting blanked; because start reassigns mparticle,
        // ready is read from that pass's integration.
        for (missing in listOf("event_endpoint", "identity_endpoint", "api_key", "api_secret")) {
            start(missing to "")
            assertFalse(missing, mparticle.ready)
        }
    }
}
