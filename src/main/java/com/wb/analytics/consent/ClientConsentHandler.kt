/*
 * Base for a client consent integration: subclasses apply consents, report region, show screens,
 * and push user changes via updateConsents to the observer BaseConsentManager registers; earlier
 * calls are dropped.
 */
package com.wb.analytics.consent

import com.wb.analytics.BaseSDK

abstract class ClientConsentHandler : BaseSDK() {
    override val permanent: Boolean
        get() = true
    internal var observer: ((Map<ConsentType, Boolean>) -> Unit)? = null

    abstract fun setConsent(consent: ConsentType, value: Boolean)

    protected fun updateConsents(consents: Map<ConsentType, Boolean>) {
        observer?.invoke(consents)
    }

    abstract val region: String?

    abstract val country: String?

    abstract fun showConsentScreen(force: Boolean)

    abstract fun showConsentPreferences()
}
