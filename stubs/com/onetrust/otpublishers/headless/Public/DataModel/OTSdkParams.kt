// Stand-in for the OneTrust headless SDK's start parameters and its located country and region (the SDK
// is not served): only the country and region overrides PlatformOneTrust sets.
package com.onetrust.otpublishers.headless.Public.DataModel

class OTSdkParams private constructor(val countryCode: String?, val regionCode: String?) {
    class SdkParamsBuilder private constructor() {
        private var country: String? = null
        private var region: String? = null

        fun setOTCountryCode(code: String) = apply { country = code }
        fun setOTRegionCode(code: String) = apply { region = code }
        fun build() = OTSdkParams(country, region)

        companion object {
            @JvmStatic
            fun newInstance() = SdkParamsBuilder()
        }
    }
}

/** Where the SDK was told the player is: country and state (region) codes. */
class OTGeolocationModel(val country: String, val state: String)
