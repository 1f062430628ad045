/*
 * Checks the Singular sender against the SyleVik object, whose static config, customUserId, events
 * and tracking flag record what the sender did. started() passes or fails the age gate and waits
 * for the restart this causes, so each test begins after the sender has reacted.
 */
package com.wb.analytics.thirdparty.singular

import com.sylevik.sdk.SyleVik
import com.wb.analytics.SdkHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SingularTest {
    private val config = """{"core": {"enabled": true}, "agegate_v1": {"enabled": true},
        "singular": {"enabled": true, "api_key": "key", "api_secret": "secret"}}"""

    @Before
    fun clear() = SyleVik.events.clear()

    /** Started, with the age gate passed and the SDKs started again for it. */
    private fun started(passed: Boolean = true): SdkHost {
        val host = SdkHost(config, listOf(Singular())).start()
        host.await("init_complete")
        host.analytics.setAgeGate("US", 13, passed)
        host.await("init_complete", 2)
        return host
    }

    /**
     * The first event with that name, or null if none was sent.
     */
    private fun sent(name: String) = SyleVik.events.firstOrNull { it.name == name }

    @Test
    fun eventAndConversionReachTheSdkAfterIdentify() {
        val host = started()
        host.analytics.identify("p1", "hydra1", null, "Player", null)
        host.analytics.sendEvent("ftue_complete", emptyMap())
        host.analytics.sendConversionEvent("level_up")
        host.waitFor("the event and the conversion") { sent("ftue_complete") != null && sent("level_up") != null }

        assertEquals("key", SyleVik.config!!.apiKey)
        // The custom user id is identify's second argument, not the player id.
        assertEquals("hydra1", SyleVik.customUserId)
        val event = sent("ftue_complete")!!.json
        assertEquals("p1", event.get("player_id"))
        // Booleans go out as strings.
        assertEquals("true", event.get("first_event"))
        // Both fields are joined into one string, so this checks player_id p1 and
        // conversion_status 1 together.
        assertEquals("p1 1", sent("level_up")!!.json.let { "${it.get("player_id")} ${it.get("conversion_status")}" })
    }

    @Test
    fun eventsBeforeAnyIdentityAreDroppedWithAnError() {
        val host = started()
        // With no identity stored, the SDK was started at once, with this run's link, without a user id.
        assertSame(host.activity.intent, SyleVik.config!!.linkIntent)
        assertNull(SyleVik.customUserId)
        host.analytics.sendEvent("ftue_complete", emptyMap())
        host.analytics.sendConversionEvent("level_up")
        host.waitFor("both errors") {
            // One error each for the event and the conversion.
            host.events.count { it.first == "error_string" && it.second.contains("events not available") } == 2
        }
        assertNull(sent("ftue_complete"))
        assertNull(sent("level_up"))
    }

    @Test
    fun aFailedAgeGateStopsTrackingAndAPassedOneResumesIt() {
        val host = started(passed = false)
        assertTrue(SyleVik.isAllTrackingStopped)
        host.analytics.setAgeGate("US", 13, true)
        // The third init_complete is the restart after the second age-gate call.
        host.await("init_complete", 3)
        assertFalse(SyleVik.isAllTrackingStopped)
    }
}
