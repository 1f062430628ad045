// Stand-in for the OneTrust headless SDK's response to startSDK (the SDK is not served): the message only.
package com.onetrust.otpublishers.headless.Public.Response

class OTResponse(private val responseMessage: String) {
    fun getResponseMessage(): String = responseMessage
}
