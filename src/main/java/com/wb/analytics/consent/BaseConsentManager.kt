/*
 * Holds the SDK's consent state and mirrors it to an optional client consent handler. Changes from
 * the game's setConsent, from the handler's observer set in setClientHandler, or from subclasses
 * all go through the synchronized updateLocalConsents. That method merges changed entries into a
 * private map, republishes snapshots keyed by enum and by name, fires a CONSENT_CHANGE game event,
 * and notifies subclasses only for non-initial changes. init must run before any call that logs,
 * since log is set there.
 */
package com.wb.analytics.consent

import com.wb.analytics.BaseSDK
import com.wb.analytics.SDKInitInfo
import com.wb.analytics.callback.GameEvent
import com.wb.util.Log
import kotlinx.serialization.json.JsonElement

abstract class BaseConsentManager : BaseSDK() {
    override val permanent: Boolean
        get() = true
    override val version: String
        get() = wbasdkVersion

    private var localHandler: ClientConsentHandler? = null

    protected lateinit var log: Log

    var consents: Map<ConsentType, Boolean> = HashMap()
        private set

    var stringConsents: Map<String, Boolean> = HashMap()
        private set

    private val internalConsents = HashMap<ConsentType, Boolean>()

    open val region: String? get() = localHandler?.region

    open val country: String? get() = localHandler?.country

    fun setClientHandler(handler: ClientConsentHandler) {
        // Registering updateConsents as the observer routes changes the handler reports into the
        // same merge path, with initial false.
        handler.observer = ::updateConsents
        localHandler = handler
    }
    fun showConsentScreen(force: Boolean) {
        localHandler.let {
            if (it != null) {
                it.showConsentScreen(force)
            } else {
                val level = Log.Level.WARN
                if (log.isEnabled(level)) {
                    log.actualLog(level, "showConsentScreen called, but no client consent handler is available")
                }
            }
        }
    }
    fun showConsentPreferences() {
        localHandler.let {
            if (it != null) {
                it.showConsentPreferences()
            } else {
                val level = Log.Level.WARN
                if (log.isEnabled(level)) {
                    log.actualLog(level, "showConsentPreferences called, but no client consent handler is available")
                }
            }
        }
    }
    fun setConsent(consent: ConsentType, value: Boolean) {
        // Without a handler the value is still recorded and subclasses are still notified.
        localHandler?.setConsent(consent, value)
        updateConsents(mapOf(consent to value))
    }
    fun hasConsented(consent: ConsentType): Boolean {
        // A consent that was never reported reads as false.
        return consents[consent] ?: false
    }

    @Synchronized
    protected fun updateLocalConsents(newConsents: Map<ConsentType, Boolean>, initial: Boolean) {
        var consentsChanged = false
        newConsents.forEach { (consent, value) ->
            if (internalConsents[consent] != value) {
                localHandler?.setConsent(consent, value)
                val level = Log.Level.INFO
                if (log.isEnabled(level)) {
                    log.actualLog(level, "Updated consent: $consent -> $value")
                }
                internalConsents[consent] = value
                consentsChanged = true
            }
        }
        // New maps are published so that readers holding an older map never see it change.
        consents = HashMap(internalConsents)
        stringConsents = internalConsents.mapKeys { it.key.toString() }

        // Sent on every call, even when nothing changed.
        sendGameEvent(GameEvent.CONSENT_CHANGE, "")

        // With initial set, stored consents load without calling onUpdatedConsents; otherwise that
        // hook gets the whole input map, not just the changed entries.
        if (consentsChanged && !initial) {
            onUpdatedConsents(newConsents)
        }
    }

    protected fun updateConsents(consents: Map<ConsentType, Boolean>) {
        updateLocalConsents(consents, false)
    }

    protected open fun onUpdatedConsents(consents: Map<ConsentType, Boolean>) {}

    override suspend fun init(init: SDKInitInfo, config: Map<String, JsonElement>) {
        log = init.log
    }
}
