/*
 * Sends events from the game through the SDK to a local collector that knows the embedded schemas
 * and decodes what it receives. Tests then check field values, age-gate filtering, validation
 * reports, retries and ordering. config() points wba at the collector. A schema must be registered
 * with the SDK and also made known to the collector with know(); a schema that is only registered
 * is reported as unknown. received waits for n events of a name and returns their decoded fields;
 * these accumulate across hosts within one test.
 */
package com.wb.analytics

import com.wb.analytics.schema.MappedSchema
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonElement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.WBACollector
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

/** Events from the game through Analytics, the Coordinator and the WBA sender to the stand-in collector. */
@RunWith(RobolectricTestRunner::class)
class EventsTest {
    /**
     * Started at construction, one per test instance, and seeded with every embedded schema.
     */
    private val collector = WBACollector(EmbeddedSchemas.schemas.asIterable()).apply { start() }

    @After
    fun stop() = collector.stop()

    /**
     * The core text is inserted after enabled inside the core object, so callers pass text that
     * starts with a comma.
     */
    private fun config(core: String = "") = """{"core": {"enabled": true $core}, "agegate_v1": {"enabled": true},
        "wba": {"enabled": true, "event_endpoint": "${collector.url}/events"}}"""

    /** A schema for wba that lets events through the age gate, with the given fields. */
    private fun schema(name: String, fields: String) =
        """{"type": "record", "name": "$name", "destinations": ["wba"], "age_gate_bypass": true, "fields": [$fields]}"""

    private fun SdkHost.started(passAgeGate: Boolean = true): SdkHost {
        start()
        await("init_complete")
        if (passAgeGate) analytics.setAgeGate("US", 13, true)
        return this
    }

    /**
     * Waits for at least n events, then returns every event of that name so far, so callers index
     * or sort rather than count on exactly n.
     */
    private fun SdkHost.received(name: String, n: Int = 1): List<Map<String, Any?>> {
        waitFor("$n $name at the collector") { collector.eventsNamed(name).size >= n }
        return collector.eventsNamed(name).map { it.fields }
    }

    private fun SdkHost.errors(containing: String) = events.filter { it.first == "error_string" && containing in it.second }

    @Test
    fun aRegisteredSchemaQueuedBeforeSetupCarriesEveryTypeAsSent() {
        val types = schema("type_probe", """{"name": "event_uid", "type": "string"}, {"name": "player_id", "type": "string"},
            {"name": "first_event", "type": "boolean"}, {"name": "i", "type": "int"}, {"name": "n", "type": "int"},
            {"name": "l", "type": "long"}, {"name": "f", "type": "float"}, {"name": "d", "type": "double"},
            {"name": "s", "type": "string"}, {"name": "e", "type": {"type": "enum", "name": "colour", "symbols": ["red", "green"]}},
            {"name": "a", "type": {"type": "array", "items": "int"}}, {"name": "m", "type": {"type": "map", "values": "long"}},
            {"name": "o", "type": ["null", "string"]}, {"name": "p", "type": ["null", "long"]}""")
        collector.know(types)
        val host = SdkHost(config())
        // Registered before start, so it has to be applied during setup.
        assertTrue(host.analytics.registerSchema(types))
        host.started(passAgeGate = false)

        // 64 zigzags to 128, which takes two varint bytes (a loop testing 0x80 wrote one); the others take several.
        val sent = mapOf("i" to 64, "n" to -70000, "l" to (1L shl 40), "f" to 1.5f, "d" to -2.25, "s" to "hé ✓",
            "e" to "green", "a" to listOf(1, 300), "m" to mapOf("x" to 5L, "y" to -1L), "o" to null, "p" to 123L)
        // The mixed-case name still reaches type_probe. The extra ignored key is not in the schema
        // and is not expected at the collector.
        host.analytics.sendEvent("Type_Probe", sent + ("ignored" to 1))

        val got = host.received("type_probe").single()
        // Each value comes back with its type: Int, Long, Float, Double, the enum symbol as a
        // string, the list, the map and both nullable branches.
        sent.forEach { (k, v) -> assertEquals(k, v, got[k]) }
        // With no identify yet the player id is anonymous. event_uid has the 36-character UUID
        // string length.
        assertTrue((got["player_id"] as String).startsWith("ANON_"))
        assertEquals(36, (got["event_uid"] as String).length)
        assertEquals(true, got["first_event"])
    }

    @Test
    fun theHelpersSendTheirEvents() {
        // Takes the embedded ticket schema and points its destination at wba, so the collector
        // receives it.
        val ticket = EmbeddedSchemas.schemas.first { "support_ticket_submitted" in it }.replace("\"mparticle\"", "\"wba\"")
        collector.know(ticket)
        val host = SdkHost(config()).started()
        host.analytics.registerSchema(ticket)
        host.analytics.trackPurchase("sku1", 2, 0.99f, "USD")
        host.analytics.trackPurchase("sku2", 3, 1.5f, "EUR", "Amazon", mapOf("price" to 0f))
        host.analytics.ftueComplete()
        host.analytics.sdkInitialized("mysdk", "2.0")
        host.analytics.downloadStatus("level2.pak", 10L, null, "complete", null)
        host.analytics.createSupportTicket("a@b.c", "stuck", "bug", "cheater")

        // Sorted by tier because the two purchases may arrive in either order.
        val purchases = host.received("purchase", 2).sortedBy { it["purchase_tier"] as Int }
        // The store gets a default when none is given. The 0 price in the second purchase's extra
        // map does not replace its 1.5 price argument.
        assertEquals(listOf(2, 0.99f, "USD", "GooglePlay"), purchases[0].let { listOf(it["purchase_tier"], it["price"], it["currency"], it["store"]) })
        assertEquals(listOf(3, 1.5f, "EUR", "Amazon"), purchases[1].let { listOf(it["purchase_tier"], it["price"], it["currency"], it["store"]) })
        assertEquals("ftue_complete", host.received("ftue_complete").single()["custom_event_name"])
        host.waitFor("mysdk") { collector.eventsNamed("wb_sdk_initialized").any { it.fields["sdk_name"] == "mysdk" && it.fields["sdk_version"] == "2.0" } }
        val download = host.received("download_status").single()
        assertEquals(listOf("level2.pak", 10L, null, "complete", null), listOf("download_name", "download_bytes", "download_size", "status", "error").map { download[it] })
        val t = host.received("support_ticket_submitted").single()
        assertEquals(listOf("a@b.c", "stuck", "bug", "cheater"), listOf("email", "description", "question_type", "display_name_reported_player").map { t[it] })
    }

    @Test
    fun heartbeatIsDroppedUntilAnIdentityExists() {
        val host = SdkHost(config()).started()
        // Sent before identify, this heartbeat is expected to be dropped, so exactly one
        // core_heartbeat arrives below.
        host.analytics.heartbeat(true, 60, 30f, 20f, 40f, 50, 25f, 10f, 30f)
        host.analytics.identify("player-1", null, null, "Player One", null)
        // Waiting for the session start makes sure the identity is in place before the second
        // heartbeat.
        host.received("core_session_start")
        host.analytics.heartbeat(false, 61, 30.5f, 20f, 40f, 51, 25f, 10f, 30f)

        val beat = host.received("core_heartbeat").single()
        assertEquals(listOf("player-1", false, 61, 30.5f, 51), listOf("player_id", "active_since_last_heartbeat", "frame_count", "avg_fps", "fixed_frame_count").map { beat[it] })
    }

    @Test
    fun schemaDirectoriesLoadNowAndOnEveryStartUntilRemoved() {
        val levelUp = schema("level_up", """{"name": "level", "type": "int"}""")
        collector.know(levelUp)
        val dir = Files.createTempDirectory("schemas").toFile()
        File(dir, "level_up.avsc").writeText(levelUp)
        // Not a .avsc file, so one error naming it is expected; the schema beside it still loads.
        File(dir, "notes.txt").writeText("not a schema")

        val first = SdkHost(config()).started(passAgeGate = false)
        first.analytics.addPersistentSchemaDirectory(dir.path)
        first.analytics.sendEvent("level_up", mapOf("level" to 1))
        first.received("level_up")
        assertEquals(1, first.errors("non-schema file notes.txt").size)

        val second = SdkHost(config()).started(passAgeGate = false)
        second.analytics.sendEvent("level_up", mapOf("level" to 2))
        // The collector still holds the first host's event. Level 2 arrives from a host that never
        // added the directory, so the directory was reloaded at start.
        assertEquals(listOf(1, 2), second.received("level_up", 2).map { it["level"] })
        second.analytics.removePersistentSchemaDirectory(dir.path)

        val third = SdkHost(config()).started(passAgeGate = false)
        third.analytics.sendEvent("level_up", mapOf("level" to 3))
        // This event must arrive, so the wait shows events were flowing while level 3 was not
        // sent.
        third.analytics.downloadStatus("after", 1L, 1L, "complete", null)
        third.received("download_status")
        Thread.sleep(300)
        // Still two: after removal, the third host has no level_up schema.
        assertEquals(2, collector.eventsNamed("level_up").size)
    }

    @Test
    fun enrichmentValuesFillFieldsUntilCleared() {
        val probe = schema("enrich_probe", """{"name": "n", "type": "int"}, {"name": "favourite", "type": ["null", "string"]}""")
        collector.know(probe)
        val host = SdkHost(config()).started(passAgeGate = false)
        host.analytics.registerSchema(probe)
        host.analytics.setEnrichmentValue("favourite", "blue")
        host.analytics.sendEvent("enrich_probe", mapOf("n" to 1))
        host.received("enrich_probe")
        host.analytics.clearEnrichmentValue("favourite")
        host.analytics.sendEvent("enrich_probe", mapOf("n" to 2))

        // The first event takes favourite from the enrichment value. After clearing, the nullable
        // field arrives as null.
        assertEquals(listOf("blue", null), host.received("enrich_probe", 2).sortedBy { it["n"] as Int }.map { it["favourite"] })
    }

    @Test
    fun deviceAndDebugInformationDescribeTheRunningSdk() {
        val host = SdkHost(config()).started(passAgeGate = false)
        val device = host.analytics.deviceInformation()!!
        val debug = host.analytics.debugInformation()

        assertEquals("test-android-id", device["device_id"])
        // Device information and debug information report the same session id.
        assertEquals(debug["enrichment.application_session_id"], device["application_session_id"])
        assertEquals("test-engine", debug["enrichment.engine_version"])
        assertEquals("true", debug["sdk.wba.enabled"])
        // NeedInfo because this host never passed the age gate.
        assertEquals("NeedInfo", debug["sdk.agegate_v1.status"])
    }

    @Test
    fun anEventFailingItsSchemaIsReportedToTheGameAndNotSent() {
        val host = SdkHost(config()).started(passAgeGate = false)
        // paused is not an allowed status, and the next call leaves status out. Both must be
        // rejected, while the third call goes through.
        host.analytics.downloadStatus("bad.pak", 1L, null, "paused", null)
        host.analytics.sendEvent("download_status", mapOf("download_bytes" to 2L))
        host.analytics.downloadStatus("good.pak", 3L, null, "error", "disk full")

        assertEquals("good.pak", host.received("download_status").single()["download_name"])
        host.waitFor("both reports") {
            // Each rejected event gets its own exception report, so waiting for two covers both.
            host.events.count { it.first == "exception_string" && "Failed to validate and enrich event download_status" in it.second } >= 2
        }
        assertEquals(1, host.errors("Event data for download_status has invalid value for status").size)
        assertEquals(1, host.errors("Event data for download_status missing status").size)
        Thread.sleep(300)
        assertEquals(1, collector.eventsNamed("download_status").size)
    }

    @Test
    fun theAgeGateDropsEventsUnlessTheSchemaOrTheOverrideLetsThemThrough() {
        // The override lets ftue_complete pass the gate and keeps download_status out, whatever
        // their schemas say.
        val host = SdkHost(config(""", "agegate_bypass_override": {"ftue_complete": true, "download_status": false}""")).started(passAgeGate = false)
        host.analytics.trackPurchase("before", 1, 1f, "USD")
        host.analytics.downloadStatus("before", 1L, null, "complete", null)
        host.analytics.ftueComplete()
        host.received("ftue_complete")
        host.received("agegate_prelaunch")

        host.analytics.setAgeGate("US", 13, true)
        host.analytics.trackPurchase("after", 2, 1f, "USD")
        host.analytics.downloadStatus("after", 2L, null, "complete", null)
        assertEquals(2, host.received("purchase").single()["purchase_tier"])
        assertEquals("after", host.received("download_status").single()["download_name"])
        Thread.sleep(300)
        // One of each: the purchase and download_status sent before the gate were dropped, not
        // held and sent later.
        assertEquals(listOf(1, 1), listOf(collector.eventsNamed("purchase").size, collector.eventsNamed("download_status").size))
    }

    @Test
    fun firstAndFirstDailyFlagsFollowTheNormalizedName() {
        val host = SdkHost(config())
        // Worked example: with now on UTC day D = now / 86_400_000, this is (D - 1) * 86_400_000,
        // the start of yesterday in UTC.
        val yesterday = (System.currentTimeMillis() / 86_400_000L - 1) * 86_400_000L
        // Written with commit before start, so the stored time is in place when the SDK reads it.
        host.activity.getSharedPreferences("com.wb.analytics.sdk", 0).edit()
            .putString("last_event_times", """{"end_game_session": $yesterday}""").commit()
        host.started()

        fun flags(name: String, n: Int): List<Any?> {
            host.analytics.sendEvent(name, null)
            return host.received(name.lowercase(), n)[n - 1].let { listOf(it["first_event"], it["first_event_daily"]) }
        }
        // The mixed-case name matches the stored end_game_session. It was seen yesterday, so it is
        // not first, but it is first for today.
        assertEquals(listOf(false, true), flags("End_Game_Session", 1))
        assertEquals(listOf(false, false), flags("end_game_session", 2))
        // Begin_Game_Session was never seen, so both flags are true. Its upper-case repeat counts
        // as the same name.
        assertEquals(listOf(true, true), flags("Begin_Game_Session", 1))
        assertEquals(listOf(false, false), flags("BEGIN_GAME_SESSION", 2))
    }

    @Test
    fun anUnknownSchemaIsReportedOnceAndNotRetried() {
        val host = SdkHost(config()).started(passAgeGate = false)
        // Registered with the SDK but never made known to the collector.
        host.analytics.registerSchema(schema("never_pushed", """{"name": "n", "type": "int"}"""))
        host.analytics.sendEvent("never_pushed", mapOf("n" to 1))

        host.waitFor("the report") { host.errors("never_pushed to WBA. Unknown schema").isNotEmpty() }
        Thread.sleep(1500)
        // The collector saw the unknown fingerprint once, so the event was not sent again.
        assertEquals(1, collector.unknownFingerprints.size)
        assertEquals(1, host.errors("never_pushed to WBA").size)
    }

    @Test
    fun aSendThatFailsIsTriedThreeTimes() {
        val probe = schema("retry_probe", """{"name": "l", "type": "long"}""")
        // Binds a free port and then closes it, leaving a local URL where connections are refused.
        val closed = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        val host = SdkHost(config().replace(collector.url, closed)).started(passAgeGate = false)
        host.analytics.registerSchema(probe)
        host.analytics.sendEvent("retry_probe", mapOf("l" to 7L))

        host.waitFor("three tries", 15_000) { host.errors("Unable to send event retry_probe to WBA").size >= 3 }
        Thread.sleep(1500)
        // Still three after the pause, so there was no fourth try.
        assertEquals(3, host.errors("retry_probe to WBA").size)
    }

    @Test
    fun aSlowSenderDoesNotHoldUpLaterJobs() {
        val release = CompletableDeferred<Unit>()
        // A sender whose sendEvent suspends until release completes.
        val slow = object : EventSender() {
            override val name = "slow"
            override val displayName = name
            override val ageGateRequirement = AgeGateRequirement.NONE
            override suspend fun init(init: SDKInitInfo, config: Map<String, JsonElement>) {}
            override suspend fun shutdown() {}
            override suspend fun sendEvent(schema: MappedSchema, data: Map<String, Any?>): EventResult {
                release.await()
                return EventResult.SUCCESS
            }
        }
        val host = SdkHost("""{"core": {"enabled": true}, "agegate_v1": {"enabled": true}, "slow": {"enabled": true}}""", listOf(slow))
        host.analytics.registerSchema("""{"type": "record", "name": "slow_probe", "destinations": ["slow"], "age_gate_bypass": true, "fields": []}""")
        host.start().await("init_complete")
        host.analytics.sendEvent("slow_probe", null)
        host.analytics.setEnrichmentValue("after", "queued later")
        // The enrichment job queued after the blocked send must still run, as debugInformation
        // shows.
        host.waitFor("the later job") { host.analytics.debugInformation()["enrichment.after"] == "queued later" }
        // Lets the blocked send finish before the test ends.
        release.complete(Unit)
    }
}
