/*
 * Checks that the consent manager fetches, keeps and posts per-player consents through a local
 * server. The server records each request as one line with method, path, body and status, and
 * refuses requests signed with another secret. host() starts an SdkHost with the consent manager
 * and an optional client handler, passes the age gate and identifies the player. Tests wait for
 * consent_change events, then compare the request log, the server's stored consents and
 * getConsents. The fixed sleeps give a wrongful extra request time to appear before the log is
 * compared exactly.
 */
package com.wb.analytics

import com.wb.analytics.consent.ClientConsentHandler
import com.wb.analytics.consent.ConsentType
import com.wb.analytics.consent.DirectConsentManager
import kotlinx.serialization.json.JsonElement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ConsentServer

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    /**
     * The server's own secret. Requests signed with any other secret get a 401.
     */
    private val server = ConsentServer("consent-secret").also { it.start() }

    @After
    fun stop() {
        server.stop()
    }

    /** A client consent handler such as a consent screen SDK; the game hands it in. */
    class ScreenHandler : ClientConsentHandler() {
        override val name = "screenhandler"
        override val displayName = "Screen handler"
        override val ageGateRequirement = AgeGateRequirement.NONE
        override val region: String? = null
        override val country: String? = null
        /**
         * A copy-on-write list, so the test can read it safely while the SDK adds calls from
         * another thread.
         */
        val calls = java.util.concurrent.CopyOnWriteArrayList<String>()
        override suspend fun init(init: SDKInitInfo, config: Map<String, JsonElement>) {}
        override suspend fun shutdown() {}
        override fun setConsent(consent: ConsentType, value: Boolean) { calls.add("set $consent $value") }
        override fun showConsentScreen(force: Boolean) { calls.add("screen $force") }
        override fun showConsentPreferences() { calls.add("preferences") }
        /**
         * Lets the test act as the player choosing in the screen, by passing the choice to the
         * inherited updateConsents.
         */
        fun playerChose(consents: Map<ConsentType, Boolean>) = updateConsents(consents)
    }

    /** Starts the SDK with the consent manager pointed at the stand-in, passes the age gate, identifies [player]. */
    private fun host(player: String?, secret: String = "consent-secret", handler: ScreenHandler? = null): SdkHost {
        val host = SdkHost(
            """{"core": {"enabled": true}, "agegate_v1": {"enabled": true}, "screenhandler": {"enabled": true},
               "directconsentmanager": {"enabled": true, "endpoint": "${server.url}", "game_id": "game1", "secret_key": "$secret"}}""",
            listOfNotNull(DirectConsentManager(), handler)
        ).start()
        host.await("init_complete")
        host.analytics.setAgeGate("US", 13, true)
        // A null player skips identify, for tests that set consent before any identity exists.
        player?.let { host.analytics.identify(it, null, null, "Player", null) }
        return host
    }

    /**
     * Keeps only POST lines, since each fetch is logged as a GET line too.
     */
    private fun posts() = server.received.filter { it.startsWith("POST") }

    @Test
    fun identityChangeFetchesTheConsentsAndDoesNotPostThemBack() {
        // Server keys are lower case. not_a_consent matches no ConsentType, so only the other two
        // are expected back, under ConsentType names.
        server.consents["game1/p1"] = mutableMapOf("targeting" to true, "functional" to false, "not_a_consent" to true)
        val host = host("p1")
        host.await("consent_change")
        assertEquals(mapOf("Targeting" to true, "Functional" to false), host.analytics.getConsents())
        Thread.sleep(500)
        // Exactly one GET, so the fetched values are not posted back. The double space is where a
        // body would appear, as it does in POST lines.
        assertEquals(listOf("GET /v1/consents/game1/p1  -> 200"), server.received)
    }

    @Test
    fun aConsentChangeIsPostedOnceAndEachUpdateTellsTheGame() {
        val host = host("p1")
        host.await("consent_change")
        host.analytics.setConsent(ConsentType.Sell_Or_Share, true)
        host.waitFor("the post") { posts().isNotEmpty() }
        // The third consent_change: the first came from the fetch, then one for the local change
        // and one for the server's reply.
        host.await("consent_change", 3) // the local change, then the server's answer
        host.analytics.setConsent(ConsentType.Sell_Or_Share, true) // unchanged: not posted again
        host.await("consent_change", 4)
        Thread.sleep(500)
        // Only one POST carries the single changed consent, despite the second, identical
        // setConsent.
        assertEquals(listOf("POST /v1/consents/game1/p1 {\"consents\":{\"sell_or_share\":true}} -> 200"), posts())
        assertEquals(mapOf("sell_or_share" to true), server.consents["game1/p1"])
        assertEquals(mapOf("Sell_Or_Share" to true), host.analytics.getConsents())
    }

    @Test
    fun aConsentSetBeforeTheFirstIdentityIsKeptHereAndNotPosted() {
        val host = host(null)
        host.analytics.setConsent(ConsentType.Targeting, true)
        // With no player identified yet, the change is only local.
        host.await("consent_change")
        host.analytics.identify("p1", null, null, "Player", null)
        host.await("consent_change", 2)
        Thread.sleep(500)
        // Identifying p1 fetches its consents, yet the earlier local Targeting stays in
        // getConsents and is never posted.
        assertEquals(listOf("GET /v1/consents/game1/p1  -> 200"), server.received)
        assertEquals(mapOf("Targeting" to true), host.analytics.getConsents())
    }

    @Test
    fun aRequestSignedWithAnotherSecretIsRefused() {
        val host = host("p1", secret = "not-the-server-secret")
        host.await("error_string") { it.contains("401") }
        assertEquals(listOf("GET /v1/consents/game1/p1  -> 401"), server.received)
        // A refused fetch changes nothing: no consent_change event and no consents.
        assertEquals(0, host.count("consent_change"))
        assertEquals(emptyMap<String, Boolean>(), host.analytics.getConsents())
    }

    @Test
    fun consentsAreKeptPerPlayer() {
        val host = host("p1")
        host.await("consent_change")
        host.analytics.setConsent(ConsentType.Targeting, true)
        host.waitFor("p1's post") { posts().size == 1 }
        host.analytics.identify("p2", null, null, "Other", null)
        host.analytics.identify("p2", null, null, "Other", null) // the same player: not fetched again
        host.waitFor("p2's fetch") { server.received.any { it.startsWith("GET /v1/consents/game1/p2") } }
        host.analytics.setConsent(ConsentType.Performance, false)
        host.waitFor("p2's post") { posts().size == 2 }
        // Each player's POST lands under that player's key, so p2's post did not carry p1's
        // Targeting.
        assertEquals(mapOf("targeting" to true), server.consents["game1/p1"])
        assertEquals(mapOf("performance" to false), server.consents["game1/p2"])
        assertEquals(1, server.received.count { it.startsWith("GET /v1/consents/game1/p2") })
    }

    @Test
    fun consentScreensReachTheClientHandlerAndItsChoicesArePosted() {
        val handler = ScreenHandler()
        val host = host("p1", handler = handler)
        host.await("consent_change")
        host.analytics.showConsentScreen(true)
        host.analytics.showConsentPreferences()
        host.waitFor("the screens") { handler.calls.size == 2 }
        // Both screen calls reach the handler in call order, with the force flag passed through.
        assertEquals(listOf("screen true", "preferences"), handler.calls)
        handler.playerChose(mapOf(ConsentType.Functional to true))
        host.waitFor("the post") { posts().isNotEmpty() }
        assertEquals(mapOf("functional" to true), server.consents["game1/p1"])
        assertEquals(mapOf("Functional" to true), host.analytics.getConsents())
    }
}
