/*
 * Groups short string keys into nested objects by the kind of data they label: app, device,
 * identity and attribute fields. Identity lacks the internal modifier, but it is nested in the
 * internal Keys object, so it is still visible only within the module.
 */
package com.wb.analytics.thirdparty.mparticle

/**
 * Convenience class for constants for mParticle keys.
 */

internal object Keys {

    internal object App {
        const val VERSION_KEY = "av"
        const val NAME_KEY = "an"
        const val PKG_KEY = "apn"
    }

    internal object Device {
        const val PLATFORM_KEY = "dp"
        const val MANUFACTURER_KEY = "dma"
        const val MODEL_KEY = "dmdl"
        const val BRAND_KEY = "b"

        const val OS_VERSION_KEY = "dosv"
        const val OS_LOCALE_COUNTRY_KEY = "dlc"
    }

    object Identity {
        const val PLATFORM_KEY = "platform"
        const val SDK_VENDOR_KEY = "sdk_vendor"
        const val SDK_VERSION_KEY = "sdk_version"
        /**
         * This key is different from Attr.GAME_ID_KEY. IdentityRequest uses this one for
         * known_identities.
         */
        const val GAME_ID_KEY = "other2"
    }

    internal object Attr {
        const val GAME_ID_KEY = "game"
    }

}
