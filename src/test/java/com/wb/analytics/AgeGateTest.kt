/*
 * Exercises the SDK's age gates through the public Analytics API: v1, which the game sets
 * directly, and v2, which is resolved through a local player network server. Each test builds
 * SdkHost instances from a JSON config and waits on game callbacks or debugInformation values. It
 * then checks the gate status, which senders are enabled, which events get through and what the
 * player network was asked. GateSender records what the SDK routes to it, and drain holds the test
 * until queued coordinator work has run. Several tests start new hosts against the same server to
 * check which stored state carries over.
 */
package com.wb.analytics

import com.wb.analytics.config.InitReason
import com.wb.analytics.schema.MappedSchema
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.PlayerNetworkServer
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

/** A sender the game hands in: keeps the events routed to it. */
class GateSender(override val name: String, override val ageGateRequirement: AgeGateRequirement) : EventSender() {
    override val displayName = name
    /**
     * Sends arrive from the SDK's coroutines while the test thread reads, hence a copy-on-write
     * list.
     */
    val sent = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
    override suspend fun init(init: SDKInitInfo, config: Map<String, JsonElement>) {}
    override suspend fun shutdown() {}
    /**
     * Records the schema name with the data and always reports success.
     */
    override suspend fun sendEvent(schema: MappedSchema, data: Map<String, Any?>): EventResult {
        sent.add(schema.name to data)
        return EventResult.SUCCESS
    }
}

@RunWith(RobolectricTestRunner::class)
class AgeGateTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own freshly started
     * server with an empty received list.
     */
    private val network = PlayerNetworkServer("pn-key", geoIpCountry = "DE", geoIpTerritory = "DE-BE").apply { start() }

    @After
    fun stop() = network.stop()

    /**
     * extra is inserted just before the closing brace, so it must begin with a comma, as in the v2
     * calls below.
     */
    private fun section(name: String, extra: String = "") =
        """"$name": {"enabled": true, "player_network_url": "${network.url}", "player_network_api_key": "pn-key"$extra}"""

    /** A player network url on this machine where nothing listens. */
    private val unreachable = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }

    private fun v2(extra: String = "") = """{"core": {"enabled": true}, ${section("agegate_v2", extra)}}"""

    /**
     * The v1 gate plus one section for each GateSender name used below.
     */
    private val v1 = """{"core": {"enabled": true}, "agegate_v1": {"enabled": true}, "gates": {"enabled": true},
        "passed_only": {"enabled": true}, "unset_or_passed": {"enabled": true}}"""

    /**
     * A record routed to the gates destination, with every field a nullable string. For example,
     * schema("level_up", false, "step") gives one field, step, and age_gate_bypass false.
     */
    private fun schema(name: String, bypass: Boolean, vararg fields: String) = """{"type": "record", "name": "$name",
        "destinations": ["gates"], "age_gate_bypass": $bypass, "fields": [${fields.joinToString { """{"name": "$it", "type": ["null", "string"]}""" }}]}"""

    private fun SdkHost.info(key: String) = analytics.debugInformation()[key]

    /** Waits until every job queued so far on the coordinator has run. */
    private fun SdkHost.drain(tag: String) {
        // The marker is queued behind earlier jobs. Each call needs a tag different from the last
        // one, or the wait would return at once on the old value.
        analytics.setEnrichmentValue("drain", tag)
        waitFor("queue") { info("enrichment.drain") == tag }
    }

    @Test
    fun setAgeGateSetsTheV1GateAndReportsTheResult() {
        val sender = GateSender("gates", BaseSDK.AgeGateRequirement.NONE)
        val host = SdkHost(v1)
        host.analytics.registerSchema(schema("agegate_result", true, "agegate_manager", "agegate_country"))
        // The game asks for the status as soon as it hears age_gate_ready.
        val statusAtReady = CopyOnWriteArrayList<Int>()
        // setup is called directly here so that the callback can read the status at the moment
        // age_gate_ready fires.
        host.analytics.setup(host.activity, host.activity, ByteArray(0), "1.0.0", listOf(sender), InitReason.FULL, "debug", "e") { event, data ->
            if (event == "age_gate_ready") statusAtReady.add(host.analytics.getAgeGateStatus())
            host.events.add(event to data)
        }
        host.await("init_complete")
        // age_gate_ready came exactly once, and the status at that moment was NeedInfo.
        assertEquals(listOf(AgeGateStatus.NeedInfo.ordinal), statusAtReady)
        assertFalse(host.analytics.isAgeGateInitialized())

        // Country FR, age 15 and passed = true; with v1 the game's passed flag sets the result.
        host.analytics.setAgeGate("FR", 15, true)
        host.drain("set")
        assertEquals(AgeGateStatus.Passed.ordinal, host.analytics.getAgeGateStatus())
        assertTrue(host.analytics.isAgeGateInitialized() && host.analytics.isAgeGatePassed())
        // agegate_result has age_gate_bypass true and reaches the sender asynchronously.
        host.waitFor("agegate_result") { sender.sent.isNotEmpty() }
        assertEquals("agegate_result" to mapOf("agegate_manager" to "agegate_v1", "agegate_country" to "FR"), sender.sent[0])
        assertEquals("FR", host.info("sdk.agegate_v1.country"))
    }

    @Test
    fun theGateEnablesAndDisablesSdksByTheirRequirement() {
        val passedOnly = GateSender("passed_only", BaseSDK.AgeGateRequirement.PASSED)
        val unsetOrPassed = GateSender("unset_or_passed", BaseSDK.AgeGateRequirement.UNSET_OR_PASSED)
        val host = SdkHost(v1, listOf(passedOnly, unsetOrPassed)).start()
        host.await("init_complete")
        // Before the gate is set, PASSED senders are off with reason AGE_GATE while
        // UNSET_OR_PASSED ones run.
        assertEquals("AGE_GATE", host.info("sdk.passed_only.disabled_reason"))
        assertEquals("true", host.info("sdk.unset_or_passed.enabled"))

        host.analytics.setAgeGate("FR", 15, true)
        host.waitFor("passed_only on") { host.info("sdk.passed_only.enabled") == "true" }
        assertEquals("true", host.info("sdk.unset_or_passed.enabled"))

        // A failed gate turns both requirements off.
        host.analytics.setAgeGate("FR", 15, false)
        host.waitFor("passed_only off") { host.info("sdk.passed_only.disabled_reason") == "AGE_GATE" }
        assertEquals("AGE_GATE", host.info("sdk.unset_or_passed.disabled_reason"))
    }

    @Test
    fun eventsAreDroppedBeforeTheGatePassesAndSentAfter() {
        val sender = GateSender("gates", BaseSDK.AgeGateRequirement.NONE)
        // The core override flips daily_bonus to bypass and store_open to not bypass, replacing
        // what their schemas say.
        val overrides = """"core": {"enabled": true, "agegate_bypass_override": {"daily_bonus": true, "store_open": false}}"""
        val host = SdkHost(v1.replace(""""core": {"enabled": true}""", overrides), listOf(sender))
        for ((event, bypass) in listOf("level_up" to false, "tutorial_step" to true, "daily_bonus" to false, "store_open" to true)) {
            host.analytics.registerSchema(schema(event, bypass, "step"))
        }
        host.start().await("init_complete")
        val events = listOf("level_up", "tutorial_step", "daily_bonus", "store_open")

        events.forEach { host.analytics.sendEvent(it, mapOf("step" to "before")) }
        host.drain("before")
        host.analytics.setAgeGate("FR", 15, true)
        events.forEach { host.analytics.sendEvent(it, mapOf("step" to "after")) }
        // Expected are tutorial_step and daily_bonus before the gate and all four after it: six in
        // total.
        host.waitFor("events after") { sender.sent.size >= 6 }
        // A short wait lets any further event arrive before the count is checked.
        Thread.sleep(200)
        // The schema's age_gate_bypass, or the core override that replaces it, lets an event through early.
        assertEquals((listOf("tutorial_step", "daily_bonus").map { it to "before" } + events.map { it to "after" }).toSet(),
            sender.sent.map { it.first to it.second["step"] }.toSet())
        assertEquals(6, sender.sent.size)
    }

    @Test
    fun setAgeGateAgeResolvesTheGateFromThePlayerNetwork() {
        val host = SdkHost(v2()).start()
        host.await("age_gate_ready")
        assertEquals(AgeGateStatus.NeedInfo.ordinal, host.analytics.getAgeGateStatus())
        // The first metadata query asks by geo-IP, since no location was given.
        assertEquals("request_geoip", network.received.single()["location_type"]?.jsonPrimitive?.content)

        host.analytics.setAgeGateAge(20)
        host.drain("set")
        assertTrue(host.analytics.isAgeGatePassed())
        val info = host.analytics.debugInformation()
        // With geo-IP DE / DE-BE the server gives threshold 18 and behavior COLLECT, so age 20
        // falls in ADULT.
        assertEquals(listOf("DE", "DE-BE", "18", "COLLECT", "ADULT"),
            listOf("country", "region", "threshold", "behavior", "age_group").map { info["sdk.agegate_v2.$it"] })
        assertEquals("DE", host.analytics.deviceInformation()!!["consent_country"])

        // reset_gate forgets the age and asks the player network again.
        host.analytics.debugControl("agegate_v2.reset_gate")
        // The second age_gate_ready shows the gate started over, and the network saw a second
        // query.
        host.await("age_gate_ready", 2)
        assertEquals(AgeGateStatus.NeedInfo.ordinal, host.analytics.getAgeGateStatus())
        assertEquals(2, network.received.size)
    }

    @Test
    fun shutdownStopsAMetadataQueryStillRetrying() {
        // Points at a port where nothing listens, so the metadata query keeps failing and
        // retrying.
        val host = SdkHost(v2().replace(network.url, unreachable)).start()
        host.await("init_complete")
        // Reaches the private coordinator and its ageGateManager by field name; renaming either
        // field breaks this test.
        val coordinator = Analytics::class.java.getDeclaredField("coordinator").apply { isAccessible = true }.get(host.analytics)
        val gate = Coordinator::class.java.getDeclaredField("ageGateManager").apply { isAccessible = true }.get(coordinator) as AgeGateV2
        // Running queries are children of the gate's Job: there must be one before shutdown and
        // none after it.
        val queries = gate.coroutineContext[Job]!!
        assertTrue(queries.children.any())
        runBlocking { gate.shutdown() }
        host.waitFor("no query left") { queries.children.none() }
    }

    @Test
    fun ageGroupsSplitAtTheThresholds() {
        // With required_age_group teen, both TEEN and ADULT pass.
        val host = SdkHost(v2(""", "required_age_group": "teen"""")).start()
        host.await("age_gate_ready")
        host.drain("ready")
        // The boundaries: 12 is CHILD, 13 and 17 are TEEN and 18 starts ADULT, so passing means an
        // age of 13 or more.
        for ((age, group) in listOf(12 to "CHILD", 13 to "TEEN", 17 to "TEEN", 18 to "ADULT")) {
            host.analytics.setAgeGateAge(age)
            host.drain("$age")
            assertEquals("$age", group, host.info("sdk.agegate_v2.age_group"))
            assertEquals("$age", age >= 13, host.analytics.isAgeGatePassed())
        }
    }

    @Test
    fun locationOverridesChangeTheBehavior() {
        // One country override set to autoset and one region override set to collect.
        val host = SdkHost(v2(""", "override_locations": {"fr": "autoset", "FR-BRE": "collect"}""")).start()
        host.await("age_gate_ready")
        assertEquals(AgeGateStatus.NeedInfo.ordinal, host.analytics.getAgeGateStatus())

        // A country with AUTOSET passes without an age.
        host.analytics.debugControl("agegate_v2.override", mapOf("country" to "fr", "region" to "fr-idf"))
        host.await("age_gate_ready", 2)
        host.drain("autoset")
        assertTrue(host.analytics.isAgeGatePassed())
        assertEquals("AUTOSET", host.info("sdk.agegate_v2.behavior"))
        // The override location reaches the network with its territory upper-cased.
        assertEquals("FR-IDF", network.received.last()["location_value"]?.jsonObject?.get("territory")?.jsonPrimitive?.content)

        // A region override wins over its country's.
        host.analytics.debugControl("agegate_v2.override", mapOf("country" to "FR", "region" to "FR-BRE"))
        // Region FR-BRE's COLLECT beats country FR's AUTOSET, so an age is needed again.
        host.await("age_gate_ready", 3)
        assertEquals("COLLECT", host.info("sdk.agegate_v2.behavior"))
        assertEquals(AgeGateStatus.NeedInfo.ordinal, host.analytics.getAgeGateStatus())

        host.analytics.debugControl("agegate_v2.reset_override")
        // Clearing the overrides goes back to geo-IP, hence DE and a request_geoip query.
        host.await("age_gate_ready", 4)
        assertEquals("DE", host.info("sdk.agegate_v2.country"))
        assertEquals("request_geoip", network.received.last()["location_type"]?.jsonPrimitive?.content)
    }

    @Test
    fun invalidateTimestampFetchesTheThresholdsAgain() {
        // The first host stores age 20 together with metadata holding threshold 18; the server
        // then raises its adult threshold to 21.
        SdkHost(v2()).start().apply { await("age_gate_ready") }.analytics.setAgeGateAge(20)
        network.adultAgeGate = 21

        // Stored metadata is reused while it is valid.
        val again = SdkHost(v2()).start()
        again.await("init_complete")
        assertTrue(again.analytics.isAgeGatePassed())
        // Still one query, because the new host used the stored metadata instead of asking the
        // server.
        assertEquals(1, network.received.size)

        // Unix seconds one minute from now, later than the time the stored metadata was fetched,
        // so that metadata counts as stale.
        val later = System.currentTimeMillis() / 1000 + 60
        val invalidated = SdkHost(v2(""", "invalidate_timestamp": $later""")).start()
        invalidated.await("init_complete")
        invalidated.await("age_gate_ready")
        // The refetched threshold 21 puts the stored age 20 in TEEN, and the gate no longer
        // passes.
        assertEquals("21" to "TEEN", invalidated.info("sdk.agegate_v2.threshold") to invalidated.info("sdk.agegate_v2.age_group"))
        assertFalse(invalidated.analytics.isAgeGatePassed())
    }

    @Test
    fun sessionCountryComesFromThePlayerNetworkOrItsOverride() {
        val config = """{"core": {"enabled": true}, ${section("sessionmanager")}}"""
        val host = SdkHost(config).start()
        host.await("init_complete")
        fun SdkHost.session() = analytics.deviceInformation()!!.let { it["session_country"] to it["session_region"] }
        assertEquals("DE" to "DE-BE", host.session())

        host.analytics.debugControl("session.override", mapOf("country" to "fr", "region" to "fr-idf"))
        // The override applies at once and is stored: a fresh host reads it back without querying
        // the network, which leaves one request.
        host.waitFor("override") { host.session() == ("FR" to "FR-IDF") }
        val overridden = SdkHost(config).start()
        overridden.await("init_complete")
        assertEquals("FR" to "FR-IDF", overridden.session())
        assertEquals(1, network.received.size)

        overridden.analytics.debugControl("session.reset_override")
        overridden.drain("reset")
        // After reset_override, a new host gets DE / DE-BE from the network again.
        val reset = SdkHost(config).start()
        reset.await("init_complete")
        assertEquals("DE" to "DE-BE", reset.session())

        // Unreachable, the lookup gives up and the start completes with the device's country.
        val offline = SdkHost(config.replace(network.url, unreachable)).start()
        // With the network unreachable the start still completes; US with an empty region is
        // Robolectric's device country, not the network's answer.
        offline.await("init_complete")
        assertEquals("US" to "", offline.session())
    }
}
