package com.wb.analytics.thirdparty.onetrust

import android.content.Intent
import com.onetrust.otpublishers.headless.Public.DataModel.OTSdkParams
import com.onetrust.otpublishers.headless.Public.OTCallback
import com.onetrust.otpublishers.headless.Public.OTEventListener
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.onetrust.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason
import com.onetrust.otpublishers.headless.Public.Response.OTResponse
import com.wb.analytics.Platform
import com.wb.util.Log
import java.util.Locale

/**
 * Wraps the OneTrust headless SDK for Android. The SDK instance lives in the companion, so every
 * instance of this class shares one SDK.
 */
internal class PlatformOneTrust(private val ot : OneTrust, private val log : Log, cdnLocation: String, appId: String, overrideCountry : String?, overrideRegion : String?) {
    private var ready = false
    private var showCount = 0

    init {
        // Only the first instance creates the SDK and registers the listener. The listener
        // captures that instance's ot, log and showCount, so later instances reuse it and
        // callbacks keep reporting to the first one.
        if(sdk == null) {
            sdk = OTPublishersHeadlessSDK(Platform.androidContext)

            sdk!!.addEventListener(object : OTEventListener {
                /**
                 * Called when Banner UI is displayed
                 */
                override fun onShowBanner(otUIDisplayReason: OTUIDisplayReason) {
                    if (log.isEnabled(Log.Level.DEBUG)) {
                        log.actualLog(Log.Level.DEBUG, "onShowBanner called")
                    }

                    // showBannerUI already calls ot.onOpened before launching. This only marks the
                    // session as open, so a preference center reached from the banner does not
                    // report onOpened a second time.
                    if(showCount == 0) {
                        showCount++
                    }
                }

                /**
                 * Called when Banner UI is Dismissed
                 */
                override fun onHideBanner() {
                    if (log.isEnabled(Log.Level.DEBUG)) {
                        log.actualLog(Log.Level.DEBUG, "onHideBanner called")
                    }
                }

                /**
                 * Called when 'Accept All' button is clicked
                 * on the Banner UI
                 */
                override fun onBannerClickedAcceptAll() {
                    if (log.isEnabled(Log.Level.DEBUG)) {
                        log.actualLog(Log.Level.DEBUG, "onBannerClickedAcceptAll called")
                    }
                }

                /**
                 * Called when 'Reject All' button is clicked
                 * on the Banner UI
                 */
                override fun onBannerClickedRejectAll() {
                    if (log.isEnabled(Log.Level.DEBUG)) {
                        log.actualLog(Log.Level.DEBUG, "onBannerClickedRejectAll called")
                    }
                }

                /**
                 * Called when Preference Center UI is displayed
                 */
                override fun onShowPreferenceCenter(otUIDisplayReason: OTUIDisplayReason) {
                    if (log.isEnabled(Log.Level.DEBUG)) {
                        log.actualLog(Log.Level.DEBUG, "onShowPreferenceCenter called")
                    }
                    // showPreferencesUI does not call ot.onOpened, so it is reported here, once
                    // per session until showCount is reset.
                    if(showCount == 0) {
                        ot.onOpened()
                        showCount++
                    }
                }

                /**
                 * Called when Preference Center UI is Dismissed
                 */
                override fun onHidePreferenceCenter() {
                    if (log.isEnabled(Log.Level.DEBUG)) {
                        log.actualLog(Log.Level.DEBUG, "onHidePreferenceCenter called")
                    }
                }

                /**
                 * Called when 'Accept All' button is clicked
                 * on the Preference Center UI
                 */
                override fun onPreferenceCenterAcceptAll() {
                    if (log.isEnabled(Log.Level.DEBUG)) {
                        log.actualLog(Log.Level.DEBUG, "onPreferenceCenterAcceptAll called")
                    }
                }

                /**
                 * Called when 'Reject All' button is clicked
                 * on the Preference Center UI
                 */
                override fun onPreferenceCenterRejectAll() {
                    if (log.isEnabled(Log.Level.DEBUG)) {
                        log.actualLog(Log.Level.DEBUG, "onPreferenceCenterRejectAll called")
                    }
                }

                /**
                 * Called when 'Confirm My Choices' button is clicked
                 * on the Preference Center UI
                 */
                override fun onPreferenceCenterConfirmChoices() {
                    if (log.isEnabled(Log.Level.DEBUG)) {
                        log.actualLog(Log.Level.DEBUG, "onPreferenceCenterConfirmChoices called")
                    }
                }

                /**
                 * Called when Vendor List UI is Displayed
                 */
                override fun onShowVendorList() {
                    if (log.isEnabled(Log.Level.DEBUG)) {
                        log.actualLog(Log.Level.DEBUG, "onShowVendorList called")
                    }
                }

                /**
                 * Called when Vendor List UI is dismissed
                 */
                override fun onHideVendorList() {
                    if (log.isEnabled(Log.Level.DEBUG)) {
                        log.actualLog(Log.Level.DEBUG, "onHideVendorList called")
                    }
                }

                /**
                 * Called when 'Confirm My Choices' button is clicked
                 * on the Vendor List UI
                 */
                override fun onVendorConfirmChoices() {
                    if (log.isEnabled(Log.Level.DEBUG)) {
                        log.actualLog(Log.Level.DEBUG, "onVendorConfirmChoices called")
                    }
                }

                /**
                 * Called when All UI is dismissed
                 */
                override fun allSDKViewsDismissed(dismissedView: String) {
                    if (log.isEnabled(Log.Level.DEBUG)) {
                        log.actualLog(Log.Level.DEBUG, "allSDKViewsDismissed called")
                    }
                    if (log.isEnabled(Log.Level.INFO)) {
                        log.actualLog(Log.Level.INFO, "Closing activity")
                    }
                    // The activity is finished only when it is the OTActivity host, so dismissing
                    // the SDK views never closes another screen.
                    if (Platform.currentActivity is OTActivity) {
                        Platform.currentActivity?.finish()
                    }

                    // Resetting showCount lets the next display report onOpened again. true means
                    // a UI was actually shown, unlike the false from showBannerUI.
                    showCount = 0
                    ot.onClosed(true)
                }

                /**
                 * Called when vendor consent value is altered in the vendor list.
                 * @param newValue 1 for opt in and 0 for opt out.
                 */
                override fun onVendorListVendorConsentChanged(vendorId: String, newValue: Int) {
                    if (log.isEnabled(Log.Level.DEBUG)) {
                        log.actualLog(Log.Level.DEBUG, "onVendorListVendorConsentChanged called")
                    }
                }

                /**
                 * Called when vendor legitimateInterest value is altered in the vendor list.
                 * @param newValue 1 for opt in and 0 for opt out.
                 */
                override fun onVendorListVendorLegitimateInterestChanged(vendorId: String, newValue: Int) {
                    if (log.isEnabled(Log.Level.DEBUG)) {
                        log.actualLog(Log.Level.DEBUG, "onVendorListVendorLegitimateInterestChanged called")
                    }
                }

                /**
                 * Called when purpose consent value is altered in the preference center.
                 * @param newValue 1 for opt in and 0 for opt out.
                 */
                override fun onPreferenceCenterPurposeConsentChanged(purposeId: String, newValue: Int) {
                    if (log.isEnabled(Log.Level.DEBUG)) {
                        log.actualLog(Log.Level.DEBUG, "onPreferenceCenterPurposeConsentChanged called")
                    }
                }

                /**
                 * Called when purpose legitimateInterest is altered in the preference center.
                 * @param newValue 1 for opt in and 0 for opt out.
                 */
                override fun onPreferenceCenterPurposeLegitimateInterestChanged(purposeId: String, newValue: Int) {
                    if (log.isEnabled(Log.Level.DEBUG)) {
                        log.actualLog(Log.Level.DEBUG, "onPreferenceCenterPurposeLegitimateInterestChanged called")
                    }
                }
            })
        }

        val sdkParamsBuilder: OTSdkParams.SdkParamsBuilder =
            OTSdkParams.SdkParamsBuilder.newInstance()
        // Any provided override values are applied to the sdk params
        val hasOverride = overrideCountry ?: overrideRegion != null
        if(overrideCountry != null) {
            if (log.isEnabled(Log.Level.INFO)) {
                log.actualLog(Log.Level.INFO, "Using override country: $overrideCountry")
            }
            sdkParamsBuilder.setOTCountryCode(overrideCountry)
        }
        if(overrideRegion != null) {
            if (log.isEnabled(Log.Level.INFO)) {
                log.actualLog(Log.Level.INFO, "Using override region: $overrideRegion")
            }
            sdkParamsBuilder.setOTRegionCode(overrideRegion)
        }

        // Custom params are passed only when an override exists; otherwise null is passed. The
        // language is always "en".
        sdk?.startSDK(
            cdnLocation,
            appId,
            "en",
            if(hasOverride) sdkParamsBuilder.build() else null,
            object : OTCallback {
                override fun onSuccess(response: OTResponse) {
                    // ready becomes true only on success. It stays false after onFailure.
                    ready = true
                    if (log.isEnabled(Log.Level.INFO)) {
                        log.actualLog(Log.Level.INFO, "OneTrust SDK initialized")
                    }
                }

                override fun onFailure(response: OTResponse) {
                    val msg = "OneTrust SDK failed to initialize. " + response.getResponseMessage()
                    if (log.isEnabled(Log.Level.ERROR)) {
                        log.actualLog(Log.Level.ERROR, msg)
                    }
                    // Besides the local log, the failure is queued as an error string so it is
                    // reported even when ERROR logging is disabled.
                    Log.queueErrorString(msg)
                }
            })
    }

    val version: String
        get() {
            return "Unknown"
        }

    /**
     * @return the country the user is in, upper case, or ZZ if unknown
     */
    val country get() : String = (sdk?.lastDataDownloadedLocation?.country ?: "ZZ").uppercase(Locale.ROOT)

    /**
     * @return the region the user is in if applicable
     */
    val region get() : String = (sdk?.lastDataDownloadedLocation?.state ?: "").uppercase(Locale.ROOT)


    /**
     * force skips the shouldShowBanner check. Both showing paths launch with
     * SHOW_BANNER_ACTION_FORCE and call ot.onOpened first. When the banner is not needed,
     * ot.onClosed(false) reports that no UI was shown.
     */
    fun showBannerUI(force: Boolean) {
        if(force) {
            ot.onOpened()
            launchActivity(SHOW_BANNER_ACTION_FORCE)
        }
        else if(sdk?.shouldShowBanner() == true) {
            // If the banner needs to be shown, launch an activity to get the ui to appear
            ot.onOpened()
            launchActivity(SHOW_BANNER_ACTION_FORCE)
        }
        else {
            if (log.isEnabled(Log.Level.INFO)) {
                log.actualLog(Log.Level.INFO, "Not showing consent banner, not required")
            }
            ot.onClosed(false)
        }
    }

    /**
     * Opening is reported by the listener's onShowPreferenceCenter, not here.
     */
    fun showPreferencesUI() {
        launchActivity(SHOW_PREFERENCES_ACTION)
    }

    fun getConsentValue(onetrustCategory: String): Boolean? {
        // A null sdk yields -1. Any status other than 0 or 1 maps to null, meaning no known
        // consent.
        val consent = sdk?.getConsentStatusForGroupId(onetrustCategory) ?: -1

        return when (consent) {
            0    -> false
            1    -> true
            else -> null
        }
    }

    /**
     * After the update, saveConsent records the change under the "Preference Center - Confirm"
     * interaction. Both calls do nothing while sdk is null.
     */
    fun setConsentValue(onetrustCategory: String, value: Boolean) {
        sdk?.updatePurposeConsent(onetrustCategory, value)
        sdk?.saveConsent("Preference Center - Confirm")
    }

    fun shutdown() {
    }

    /**
     * Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK. The action
     * extra carries SHOW_BANNER_ACTION_FORCE or SHOW_PREFERENCES_ACTION under ACTION_FIELD.
     */
    private fun launchActivity(action: Int) {
        val intent = Intent(Platform.androidContext, OTActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(ACTION_FIELD, action)
        Platform.androidContext.startActivity(intent)
    }

    companion object {
        const val SHOW_BANNER_ACTION_FORCE = 2
        const val SHOW_PREFERENCES_ACTION = 3

        const val ACTION_FIELD = "action"

        /**
         * Set once by the first instance's init and never cleared in this class. Null until then,
         * so every sdk?. call above is a no-op.
         */
        var sdk : OTPublishersHeadlessSDK? = null
    }
}
