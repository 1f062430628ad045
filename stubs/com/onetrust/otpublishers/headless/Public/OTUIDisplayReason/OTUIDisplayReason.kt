// Stand-in for the OneTrust headless SDK's reason a UI was shown (the SDK is not served).
package com.onetrust.otpublishers.headless.Public.OTUIDisplayReason

class OTUIDisplayReason(private val reason: String) {
    override fun toString() = reason
}
