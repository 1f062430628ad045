/*
 * Exercises the push-notification and platform-tracking permission flow on a Robolectric activity.
 * One Watcher SDK is registered so that every permission change the SDK broadcasts can be counted.
 * answer plays the system dialog: it sets the shadow grant state, then delivers a result to the
 * activity started for the prompt. changes waits for the counter to settle, so tests compare
 * counts before and after an action rather than expecting fixed numbers.
 */
package com.wb.analytics

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.wb.analytics.permissions.PermissionType
import kotlinx.serialization.json.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    private val push = PermissionType.PUSH_NOTIFICATION
    /**
     * The Android permission behind PUSH_NOTIFICATION here; answer grants or denies it on the
     * shadow application.
     */
    private val notifications = Manifest.permission.POST_NOTIFICATIONS

    /** A game SDK that counts the permission changes it is told of. */
    class Watcher : BaseSDK() {
        override val name = "watcher"
        override val displayName = "Watcher"
        override val ageGateRequirement = AgeGateRequirement.NONE
        /**
         * Atomic because SDK threads increment it while the test thread reads it.
         */
        val changes = AtomicInteger()
        override suspend fun init(init: SDKInitInfo, config: Map<String, JsonElement>) {}
        override suspend fun shutdown() {}
        override fun onPermissionChange() { changes.incrementAndGet() }
    }

    private val watcher = Watcher()
    /**
     * Built per test instance and already past init_complete, so every test starts with a running
     * SDK.
     */
    private val host = SdkHost("""{"core": {"enabled": true}, "watcher": {"enabled": true}}""", listOf(watcher))
        .start().also { it.await("init_complete") }

    /** The player answers the prompt: the system records the answer and hands it back to the requester. */
    private fun answer(granted: Boolean) {
        val app = shadowOf(host.activity.application)
        // The grant state is set first because the result codes delivered below are read back
        // through checkSelfPermission.
        if (granted) app.grantPermissions(notifications) else app.denyPermissions(notifications)
        val activity = shadowOf(host.activity)
        // Idles the main looper on each poll so the request posted there can start its activity
        // for result.
        host.waitFor("the permission prompt") { ShadowLooper.idleMainLooper(); activity.peekNextStartedActivityForResult() != null }
        val prompt = activity.nextStartedActivityForResult
        val result = host.activity.checkSelfPermission(notifications)
        // Answers the prompt's own intent with the names and results extras of a permission
        // request, so the result reaches the requester.
        activity.receiveResult(prompt.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(notifications))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
    }

    /** The permission changes the SDKs were told of, once no more arrive. */
    private fun changes(): Int {
        var n: Int
        // Samples, sleeps 300 ms and samples again, repeating until two samples agree; for example
        // 2 then 3 loops again, while 3 then 3 returns 3. A change that arrives later than 300 ms
        // after the last one is not counted.
        do { n = watcher.changes.get(); Thread.sleep(300) } while (n != watcher.changes.get())
        return n
    }

    @Test
    fun grantedPushPermissionIsHeldAndTheSdksAreTold() {
        val atStart = changes()
        assertFalse(host.analytics.hasPermission(push))
        assertTrue(host.analytics.shouldRequestPermission(push))
        host.analytics.requestPermission(push)
        answer(granted = true)
        host.waitFor("the SDKs told") { watcher.changes.get() > atStart }
        // Once the counter settles it is exactly one above the start, so a single grant is
        // announced once.
        assertEquals(atStart + 1, changes())
        assertTrue(host.analytics.hasPermission(push))
        assertFalse(host.analytics.shouldRequestPermission(push))
        assertEquals("authorized", host.analytics.debugInformation()["perm.PUSH_NOTIFICATION.status"])
        // The permissions fragment is gone once the result has been handled.
        assertNull(host.activity.fragmentManager.findFragmentByTag("wbasdk_permissions"))
    }

    @Test
    fun deniedPushPermissionIsNotAskedAgainAndChangesNothing() {
        val atStart = changes()
        host.analytics.requestPermission(push)
        answer(granted = false)
        assertEquals(atStart, changes()) // still denied: no change to tell
        assertFalse(host.analytics.hasPermission(push))
        // Asked once; asked again only when the system advises a rationale.
        assertFalse(host.analytics.shouldRequestPermission(push))
        shadowOf(host.activity.packageManager).setShouldShowRequestPermissionRationale(notifications, true)
        assertTrue(host.analytics.shouldRequestPermission(push))
    }

    @Test
    fun aPermissionGrantedInTheSettingsIsSeenOnResume() {
        val atStart = changes()
        shadowOf(host.activity.application).grantPermissions(notifications)
        // Pause followed by resume is what makes the SDK read the status again, since this grant
        // bypassed any request.
        host.analytics.onPause()
        host.analytics.onResume(null, null)
        host.waitFor("the new status") { host.analytics.hasPermission(push) }
        assertTrue(changes() > atStart)
    }

    @Test
    fun platformTrackingIsUnknownOnAndroidAndEnrichesEventsWithZero() {
        assertFalse(host.analytics.hasPermission(PermissionType.PLATFORM_TRACKING))
        // Offered once, though nothing is asked.
        assertTrue(host.analytics.shouldRequestPermission(PermissionType.PLATFORM_TRACKING))
        host.analytics.requestPermission(PermissionType.PLATFORM_TRACKING)
        // Polled because recording the request happens asynchronously.
        host.waitFor("the request to be counted") { !host.analytics.shouldRequestPermission(PermissionType.PLATFORM_TRACKING) }
        val info = host.analytics.debugInformation()
        assertEquals("unknown", info["perm.PLATFORM_TRACKING.status"])
        // The unknown tracking status is added to events as 0 under att_authorization_status.
        assertEquals("0", info["enrichment.att_authorization_status"])
    }
}
