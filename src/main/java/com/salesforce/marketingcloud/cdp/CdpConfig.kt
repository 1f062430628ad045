/*
 * Immutable holder of the context, app id and endpoint; the constructor is private, so instances
 * come only from the Builder.
 */
package com.salesforce.marketingcloud.cdp

import android.content.Context

/**
 * The CDP module's configuration: the application context, the app id and the endpoint, as
 * PlatformSalesforce builds it for the Marketing Cloud SDK's module config.
 */
class CdpConfig private constructor(val context: Context, val appId: String, val endpoint: String) {

    class Builder(private val context: Context, private val appId: String, private val endpoint: String) {
        /**
         * Passes the three values through as they are, with no checks.
         */
        fun build(): CdpConfig = CdpConfig(context, appId, endpoint)
    }
}
