/*
 * Drives each OneTrust screen the way a game would. started() brings up the SDK with OneTrust and
 * DirectConsentManager, and each test asks Analytics for a screen. shownDialog then catches the
 * OTActivity launch and starts it, and press clicks a button of the AlertDialog it shows. Results
 * come back through getConsents and deviceInformation, while takeover_start and takeover_end
 * events mark each screen shown.
 */
package com.wb.analytics.thirdparty.onetrust

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import com.wb.analytics.SdkHost
import com.wb.analytics.consent.ConsentType
import com.wb.analytics.consent.DirectConsentManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** OneTrust as the consent manager's client handler: its screens, through Analytics, answered in the stand-in's dialogs. */
@RunWith(RobolectricTestRunner::class)
class OneTrustTest {
    /**
     * A getter over the application's shadow; nextStartedActivity takes each launch off its queue,
     * so a launch is seen only once.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /** The SDK lives in a static, once a process as in a game; each test starts its own. */
    @Before
    fun freshSdk() {
        // Clearing the static makes started() build a new SDK instead of reusing the previous
        // test's.
        PlatformOneTrust.sdk = null
    }

    /**
     * The category map is spliced raw into the JSON config, so it must itself be a JSON object.
     */
    private fun started(categoryMap: String = "{}"): SdkHost {
        val host = SdkHost("""{"core": {"enabled": true}, "agegate_v1": {"enabled": true}, "directconsentmanager": {"enabled": true},
            "onetrust": {"enabled": true, "cdn_location": "cdn.test", "app_id": "app-1", "consent_category_map": $categoryMap}}""",
            listOf(OneTrust(), DirectConsentManager())).start()
        host.await("init_complete")
        // OneTrust waits for a passed age gate; its country is not OneTrust's.
        host.analytics.setAgeGate("GB", 13, true)
        // Waits for the second init_complete, the start that follows the passed age gate.
        host.await("init_complete", 2)
        return host
    }

    private lateinit var otActivity: OTActivity

    /** Starts the OTActivity the SDK asked for, as Android would, and returns the dialog it shows. */
    private fun SdkHost.shownDialog(action: Int): AlertDialog {
        var intent: Intent? = null
        // The launch is captured inside the poll because reading nextStartedActivity consumes it.
        waitFor("OTActivity started") { app.nextStartedActivity?.also { intent = it } != null }
        // A missing action extra reads as 0 and fails here.
        assertEquals(action, intent!!.getIntExtra(PlatformOneTrust.ACTION_FIELD, 0))
        // The dialog is expected to be up once setup has run the activity to resumed, so the
        // latest alert dialog is the one it shows.
        otActivity = Robolectric.buildActivity(OTActivity::class.java, intent).setup().get()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** A player's press: the dialog hands the click on through the main looper. */
    private fun AlertDialog.press(label: String) {
        // first throws NoSuchElementException when no button carries the label.
        listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
            .map { getButton(it) }.first { it.text == label }.performClick()
        // Idling the main looper runs the posted click before press returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun acceptAllInTheBannerGivesEveryConsent() {
        val host = started()
        host.analytics.showConsentScreen(false)
        val dialog = host.shownDialog(PlatformOneTrust.SHOW_BANNER_ACTION_FORCE)
        assertEquals("consent", host.await("takeover_start"))

        dialog.press("Accept all")
        assertEquals("consent", host.await("takeover_end"))
        assertEquals(ConsentType.entries.associate { it.name to true }, host.analytics.getConsents())
        assertTrue(otActivity.isFinishing)
    }

    @Test
    fun theBannerIsNotShownAgainOnceSavedUnlessForced() {
        val host = started()
        host.analytics.showConsentScreen(false)
        host.shownDialog(PlatformOneTrust.SHOW_BANNER_ACTION_FORCE).press("Reject all")
        host.await("takeover_end")
        assertEquals(ConsentType.entries.associate { it.name to false }, host.analytics.getConsents())

        // Saved once: closed at once, the consents read again, no screen and no takeover.
        val changes = host.count("consent_change")
        host.analytics.showConsentScreen(false)
        host.await("consent_change", changes + 1)
        assertNull(app.nextStartedActivity)
        assertEquals(1, host.count("takeover_start"))

        // The cm.banner debug control forces the banner past the saved state.
        host.analytics.debugControl("cm.banner")
        host.shownDialog(PlatformOneTrust.SHOW_BANNER_ACTION_FORCE).press("Accept all")
        host.await("takeover_end", 2)
        assertEquals(2, host.count("takeover_start"))
        assertEquals(true, host.analytics.getConsents()["Targeting"])
    }

    @Test
    fun theCategoryMapNamesTheGroupsBothWays() {
        val host = started("""{"Performance": "C0002", "Nope": "C0009"}""")
        // Nope matches no ConsentType and is reported as an error at start, while Performance maps
        // to group C0002.
        assertTrue(host.events.any { it.first == "error_string" && "Invalid consent type: Nope" in it.second })

        // setConsent reaches the SDK under the mapped group only.
        host.analytics.setConsent(ConsentType.Performance, true)
        host.waitFor("Performance saved") { host.analytics.getConsents()["Performance"] == true }
        host.analytics.showConsentPreferences()
        val dialog = host.shownDialog(PlatformOneTrust.SHOW_PREFERENCES_ACTION)
        assertEquals(listOf("C0002"), shadowOf(dialog).items.map { it.toString() })
        // Checked because Performance was saved as true just before.
        assertTrue(dialog.listView.isItemChecked(0))

        // The group's new status comes back as the consent it maps to.
        shadowOf(dialog).clickOnItem(0)
        dialog.press("Confirm")
        host.await("takeover_end")
        assertEquals(1, host.count("takeover_start"))
        // Only Performance appears, since only mapped consents come back, and unchecking C0002
        // turned it false.
        assertEquals(mapOf("Performance" to false), host.analytics.getConsents())
    }

    @Test
    fun countryAndRegionComeFromTheSdkAndTheDebugControlRestartsIt() {
        val host = started()
        // The age gate was given GB, yet consent_country is US, the country the OneTrust SDK
        // reports.
        assertEquals("US", host.analytics.deviceInformation()!!["consent_country"])

        host.analytics.debugControl("cm.country", mapOf("country" to "de", "region" to "by"))
        // The control's lowercase de and by come back uppercased.
        host.waitFor("DE/BY") {
            host.analytics.deviceInformation()!!.let { it["consent_country"] == "DE" && it["consent_region"] == "BY" }
        }
    }
}
