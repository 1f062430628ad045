// Stand-in for the OneTrust headless SDK's event listener and start callback (the SDK is not served):
// only the callbacks PlatformOneTrust implements. OTPublishersHeadlessSDK (the stand-in) calls them.
package com.onetrust.otpublishers.headless.Public

import com.onetrust.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason
import com.onetrust.otpublishers.headless.Public.Response.OTResponse

interface OTEventListener {
    fun onShowBanner(otUIDisplayReason: OTUIDisplayReason)
    fun onHideBanner()
    fun onBannerClickedAcceptAll()
    fun onBannerClickedRejectAll()
    fun onShowPreferenceCenter(otUIDisplayReason: OTUIDisplayReason)
    fun onHidePreferenceCenter()
    fun onPreferenceCenterAcceptAll()
    fun onPreferenceCenterRejectAll()
    fun onPreferenceCenterConfirmChoices()
    fun onShowVendorList()
    fun onHideVendorList()
    fun onVendorConfirmChoices()
    fun allSDKViewsDismissed(dismissedView: String)
    fun onVendorListVendorConsentChanged(vendorId: String, newValue: Int)
    fun onVendorListVendorLegitimateInterestChanged(vendorId: String, newValue: Int)
    fun onPreferenceCenterPurposeConsentChanged(purposeId: String, newValue: Int)
    fun onPreferenceCenterPurposeLegitimateInterestChanged(purposeId: String, newValue: Int)
}

interface OTCallback {
    fun onSuccess(response: OTResponse)
    fun onFailure(response: OTResponse)
}
