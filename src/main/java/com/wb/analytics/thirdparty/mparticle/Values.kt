/*
 * Shared string constants for this package, including identity environment names and the SDK
 * vendor tag.
 */
package com.wb.analytics.thirdparty.mparticle

internal object Values {
    const val ZERO_UUID = "00000000-0000-0000-0000-000000000000"

    object Identity {
        const val DEVELOPMENT_ENV = "development"
        const val PRODUCTION_ENV = "production"
        const val SDK_VENDOR = "wbasdk"
    }
}
