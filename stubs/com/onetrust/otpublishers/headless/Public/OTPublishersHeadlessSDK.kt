// Stand-in for the OneTrust headless SDK (not served): only the members PlatformOneTrust and OTActivity
// call. It keeps each consent group's status in SharedPreferences (unknown, -1, until saved), says the
// banner should show until consent was saved once, and reports the country and region it was started
// with (the device's country when none is given). Its banner and preference centre are plain dialogs on
// the given activity. The groups are the ids the app asks about or sets (the real SDK downloads them).
package com.onetrust.otpublishers.headless.Public

import android.app.AlertDialog
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.onetrust.otpublishers.headless.Public.DataModel.OTGeolocationModel
import com.onetrust.otpublishers.headless.Public.DataModel.OTSdkParams
import com.onetrust.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason
import com.onetrust.otpublishers.headless.Public.Response.OTResponse
import java.util.Locale

class OTPublishersHeadlessSDK(context: Context) {
    private val prefs = context.getSharedPreferences("onetrust_standin", Context.MODE_PRIVATE)
    private val listeners = ArrayList<OTEventListener>()
    private val groups = LinkedHashSet<String>()
    private val pending = HashMap<String, Int>()

    var lastDataDownloadedLocation: OTGeolocationModel? = null
        private set

    fun addEventListener(listener: OTEventListener) {
        listeners.add(listener)
    }

    fun startSDK(domainURL: String, domainId: String, languageCode: String, params: OTSdkParams?, callback: OTCallback) {
        if (domainURL.isBlank() || domainId.isBlank()) {
            callback.onFailure(OTResponse("CDN location and app id are required"))
            return
        }
        // When no region override was set, the region is an empty string. The real SDK fills this
        // location from its data download instead.
        lastDataDownloadedLocation = OTGeolocationModel(params?.countryCode ?: Locale.getDefault().country, params?.regionCode ?: "")
        callback.onSuccess(OTResponse("Started $domainId ($languageCode)"))
    }

    fun shouldShowBanner(): Boolean = !prefs.contains(SAVED)

    /** 1 consented, 0 refused, -1 unknown (not saved yet). */
    @Synchronized
    fun getConsentStatusForGroupId(groupId: String): Int {
        groups.add(groupId)
        return prefs.getInt(GROUP + groupId, prefs.getInt(ALL, -1))
    }

    /** Takes effect at the next saveConsent. */
    @Synchronized
    fun updatePurposeConsent(groupId: String, value: Boolean) {
        groups.add(groupId)
        pending[groupId] = if (value) 1 else 0
    }

    @Synchronized
    fun saveConsent(interactionType: String) {
        prefs.edit().apply { pending.forEach { (id, status) -> putInt(GROUP + id, status) } }.putString(SAVED, interactionType).commit()
        pending.clear()
    }

    /** Accept all (1) or reject all (0): every group, named or not, takes the status. */
    @Synchronized
    private fun saveAll(status: Int, interactionType: String) {
        pending.clear()
        prefs.edit().clear().putInt(ALL, status).putString(SAVED, interactionType).commit()
    }

    fun showBannerUI(activity: AppCompatActivity) {
        AlertDialog.Builder(activity)
            .setTitle("Your privacy choices")
            .setMessage("We and our partners use data for analytics and personalised content.")
            .setCancelable(false)
            .setPositiveButton("Accept all") { dialog, _ ->
                saveAll(1, "Banner - Allow All")
                close(dialog, "Banner") { it.onBannerClickedAcceptAll(); it.onHideBanner() }
            }
            .setNegativeButton("Reject all") { dialog, _ ->
                saveAll(0, "Banner - Reject All")
                close(dialog, "Banner") { it.onBannerClickedRejectAll(); it.onHideBanner() }
            }
            .show()
        listeners.forEach { it.onShowBanner(OTUIDisplayReason("banner requested")) }
    }

    /** One switch per group, showing its status; "Confirm" saves them all as shown. */
    fun showPreferenceCenterUI(activity: AppCompatActivity) {
        val ids = synchronized(this) { groups.toTypedArray() }
        val checked = BooleanArray(ids.size) { getConsentStatusForGroupId(ids[it]) == 1 }
        AlertDialog.Builder(activity)
            .setTitle("Privacy preference centre")
            .setCancelable(false)
            .setMultiChoiceItems(ids, checked) { _, which, isChecked ->
                checked[which] = isChecked
                listeners.forEach { it.onPreferenceCenterPurposeConsentChanged(ids[which], if (isChecked) 1 else 0) }
            }
            .setPositiveButton("Confirm") { dialog, _ ->
                ids.forEachIndexed { i, id -> updatePurposeConsent(id, checked[i]) }
                saveConsent("Preference Center - Confirm")
                close(dialog, "PreferenceCenter") { it.onPreferenceCenterConfirmChoices(); it.onHidePreferenceCenter() }
            }
            .setNeutralButton("Accept all") { dialog, _ ->
                saveAll(1, "Preference Center - Allow All")
                close(dialog, "PreferenceCenter") { it.onPreferenceCenterAcceptAll(); it.onHidePreferenceCenter() }
            }
            .setNegativeButton("Reject all") { dialog, _ ->
                saveAll(0, "Preference Center - Reject All")
                close(dialog, "PreferenceCenter") { it.onPreferenceCenterRejectAll(); it.onHidePreferenceCenter() }
            }
            .show()
        listeners.forEach { it.onShowPreferenceCenter(OTUIDisplayReason("preference centre requested")) }
    }

    private fun close(dialog: android.content.DialogInterface, view: String, callbacks: (OTEventListener) -> Unit) {
        dialog.dismiss()
        listeners.forEach {
            callbacks(it)
            it.allSDKViewsDismissed(view)
        }
    }

    private companion object {
        const val SAVED = "saved"
        const val ALL = "all"
        const val GROUP = "group."
    }
}
