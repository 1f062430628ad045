/*
 * Keeps the consent state and a device id, and stores both, along with the last party user id, in
 * shared preferences. It also passes consent changes to registered listeners. Values are loaded at
 * construction. setConsent writes the new state, creates a device id if none exists yet and then
 * notifies listeners. A new device id is generated only while consent is OPT_IN.
 */
package com.salesforce.marketingcloud.cdp.consent

import android.content.SharedPreferences

import com.salesforce.marketingcloud.cdp.logging.CdpLogger

import java.util.UUID

import org.json.JSONObject

internal class ConsentManager(
  consentPreferences: SharedPreferences,
) {

    /**
     * Volatile so that other threads see each change. It is read from preferences before the init
     * block runs.
     */
    @Volatile
    var consent: Consent = Consent.fromString(consentPreferences.getString("consent", Consent.PENDING.name))
        private set

    var deviceId: String? = null
        private set

    private var partyIdentificationUserId: String? = null

    /**
     * One editor is reused for every write, and each apply() saves asynchronously.
     */
    private val consentPreferencesEditor: SharedPreferences.Editor = consentPreferences.edit()

    val CONSENT_GATED_COMPONENTS = mutableSetOf<ConsentGatedComponent>()

    internal fun setConsent(value: Consent) {
        consent = value
        consentPreferencesEditor.putString("consent", consent.name).apply()
        // A stored id survives later consent changes. A fresh one is created only when none
        // exists.
        if (null == deviceId) {
            generateNewDeviceId()
        }
        notifyConsentChanged(consent)
    }

    init {
        CdpLogger.d(TAG) { "${this::class.simpleName} initialized with Consent: $consent." }
        deviceId = consentPreferences.getString("deviceId", null)
        partyIdentificationUserId = consentPreferences.getString("partyIdentificationUserId", null)
    }

    private fun generateNewDeviceId() {
        if (consent == Consent.OPT_IN) {
            deviceId = UUID.randomUUID().toString()
            consentPreferencesEditor.putString("deviceId", deviceId).apply()
        }
    }

    fun updatePartyIdentification(newUserId: String) {
        // Rotates the device id only when switching from one non-blank user to another. For
        // example, null to "a" keeps the id, while "a" to "b" replaces it if opted in.
        if (partyIdentificationUserId != newUserId) {
            if (!partyIdentificationUserId.isNullOrBlank()) {
                generateNewDeviceId()
            }
            partyIdentificationUserId = newUserId
            consentPreferencesEditor.putString("partyIdentificationUserId", newUserId).apply()
        }
    }

    fun addConsentListener(listener: ConsentGatedComponent) {
        synchronized(CONSENT_GATED_COMPONENTS) {
            CdpLogger.d(TAG) { "Adding consent listener $listener." }
            CONSENT_GATED_COMPONENTS.add(listener)
        }
    }

    fun removeConsentListener(listener: ConsentGatedComponent) {
        synchronized(CONSENT_GATED_COMPONENTS) {
            CONSENT_GATED_COMPONENTS.remove(listener)
        }
    }

    fun notifyConsentChanged(consent: Consent) {
        // setConsent has already saved PENDING at this point, but listeners are not told about it.
        if (consent == Consent.PENDING) {
            CdpLogger.e(TAG) { "Consent cannot be changed to $consent." }
            return
        }
        synchronized(CONSENT_GATED_COMPONENTS) {
            for (componentListener in CONSENT_GATED_COMPONENTS) {
                componentListener.onConsentChanged(consent)
            }
        }
    }

    fun getState(): JSONObject {
        return JSONObject().apply {
            put("consent", consent.toString())
            put("deviceId", deviceId)
        }
    }

    companion object {
        private const val TAG = "~!ConsentManager"
    }
}
