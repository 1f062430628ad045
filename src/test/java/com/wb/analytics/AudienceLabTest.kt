/*
 * Drives the AudienceLab integration against a local HTTP server that issues creative tokens,
 * records webhook events and logs refused requests. host() starts an SdkHost with core, age gate
 * and audiencelab enabled, waits for init_complete and passes the age gate. Tests then watch the
 * server or the SDK's persisted state. They cover token delivery, a queue that survives a restart,
 * dropping on non-retryable failures, retry back-off, and an enabled flag set before initialize.
 */
package com.wb.analytics

import app.velnobex.audiencelab.sdk.AudienceLabOptions
import app.velnobex.audiencelab.sdk.AudienceLabSDK
import app.velnobex.audiencelab.sdk.internal.storage.AudienceLabStateStore
import app.velnobex.audiencelab.sdk.internal.storage.KeyValueStore
import com.wb.analytics.thirdparty.audiencelab.AudienceLab
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.AudienceLabServer

@RunWith(RobolectricTestRunner::class)
class AudienceLabTest {
    /**
     * A new server for each test instance, accepting only good-key. It is started at construction
     * so its baseUrl can go into the host configuration.
     */
    private val server = AudienceLabServer("good-key").apply { start() }
    /**
     * A getter, not a stored value: each access builds a new store over the same application
     * storage, so every loadSnapshot reads what is persisted now.
     */
    private val store get() = AudienceLabStateStore(KeyValueStore(RuntimeEnvironment.getApplication()))

    @After
    fun stop() = server.stop()

    private fun host(apiKey: String = "good-key") = SdkHost(
        """{"core": {"enabled": true}, "agegate_v1": {"enabled": true},
            "audiencelab": {"enabled": true, "api_key": "$apiKey", "base_url": "${server.baseUrl}"}}""",
        listOf(AudienceLab()),
    ).start().apply {
        await("init_complete")
        analytics.setAgeGate("US", 13, true)
    }

    /**
     * True only when the SDK holds a token this server issued, so a token left in storage from an
     * earlier setup does not count.
     */
    private fun tokenHeld() = AudienceLabSDK.getCreativeToken().let { it != null && server.tokens.containsKey(it) }

    /**
     * Polls cond every 20 ms and fails the test once 30 seconds have passed. It is used where no
     * SdkHost exists to wait on.
     */
    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun SdkHost.sendFtue() = analytics.sendEvent("ftue_complete", mapOf("custom_event_name" to "tutorial"))

    @Test
    fun eventFromAnalyticsReachesTheWebhookWithTheCreativeToken() {
        val host = host()
        host.waitFor("a creative token") { tokenHeld() }
        host.sendFtue()
        host.waitFor("the webhook event") { server.events.isNotEmpty() }

        val event = server.events.single()
        assertEquals(AudienceLabSDK.getCreativeToken(), event["creativeToken"]?.jsonPrimitive?.content)
        assertEquals("custom", event["type"]?.jsonPrimitive?.content)
        assertEquals("ftue_complete", event["payload"]?.jsonObject?.get("name")?.jsonPrimitive?.content)
    }

    @Test
    fun eventsQueuedWithoutATokenSurviveARestartAndAreSentOnceATokenArrives() {
        // The backend refuses the first key (not retryable): no token, the event waits in the queue.
        val first = host("revoked-key")
        // Waiting for the 401 on the token fetch makes sure the event below is sent while the SDK
        // holds no token.
        first.waitFor("the refused token request") { server.refused.any { it.startsWith("fetch-token 401") } }
        first.sendFtue()
        first.waitFor("the queued event") { store.loadSnapshot().queuedEvents.size == 1 }
        val queued = store.loadSnapshot().queuedEvents.single()
        assertTrue(server.events.isEmpty())

        // The restart reloads the queue from storage; the new token releases it.
        val second = host()
        second.waitFor("the webhook event") { server.events.isNotEmpty() }
        // The delivered event carries the eid of the event queued before the restart, so it is
        // that same event and not a new one.
        assertEquals(queued.eventId, server.events.single()["eid"]?.jsonPrimitive?.content)
        second.waitFor("an empty queue") { store.loadSnapshot().queuedEvents.isEmpty() }
    }

    @Test
    fun aNonRetryableFailureDropsTheEvent() {
        // A stored token that this backend never issued: the webhook refuses it with 401.
        store.setCreativeToken("ct_unknown")
        val host = host()
        host.sendFtue()
        host.waitFor("the refused event") { server.refused.any { it.startsWith("webhook 401") } }
        host.waitFor("an empty queue") { store.loadSnapshot().queuedEvents.isEmpty() }
        assertTrue(server.events.isEmpty())
    }

    @Test
    fun aRetryableFailureKeepsTheEventAndBacksOff() {
        val host = host()
        host.waitFor("a creative token") { tokenHeld() }
        server.stop() // the next sends fail in transport, which is retried
        host.sendFtue()
        host.waitFor("the first failure") { store.loadSnapshot().queuedEvents.singleOrNull()?.attemptCount == 1 }
        val first = store.loadSnapshot().queuedEvents.single()
        host.waitFor("the second failure") { store.loadSnapshot().queuedEvents.single().attemptCount == 2 }
        val second = store.loadSnapshot().queuedEvents.single()
        // 2 s after the first failure, 4 s after the second.
        assertTrue(first.nextAttemptAtMillis - first.queuedAtMillis in 2_000 until 4_000)
        assertTrue(second.nextAttemptAtMillis - first.nextAttemptAtMillis in 4_000 until 6_000)
        assertEquals(first.eventId, second.eventId)
    }

    @Test
    fun aFlagSetBeforeInitializeWinsOverTheOptions() {
        val context = RuntimeEnvironment.getApplication()
        // As the sender does: the host's app set id (none under Robolectric, where Play's never answers).
        AudienceLabSDK.setAppSetId("")
        AudienceLabSDK.setSDKEnabled(false)
        // The options ask for enabled, but the earlier setSDKEnabled(false) must prevail, as the
        // persisted sdkEnabled below shows.
        AudienceLabSDK.initialize(context, "good-key", AudienceLabOptions(isSdkEnabled = true, baseUrl = server.baseUrl))
        waitUntil("the stored configuration") { store.loadSnapshot().hasStoredConfig }
        assertEquals(false, store.loadSnapshot().sdkEnabled)
        // Gives the SDK time to fetch a token if it wrongly would. An empty server token map means
        // no fetch happened while disabled.
        Thread.sleep(500)
        assertTrue(server.tokens.isEmpty())

        AudienceLabSDK.setSDKEnabled(true)
        // Re-enabling alone, with no new initialize, must lead to a token fetch.
        waitUntil("a token once enabled") { tokenHeld() }
    }
}
