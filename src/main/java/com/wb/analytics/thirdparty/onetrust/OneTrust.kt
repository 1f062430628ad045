/*
 * Consent handler that reads the CDN location, app ID and category mapping in init, builds two-way
 * maps between OneTrust category IDs and ConsentType, and then creates the PlatformOneTrust
 * instance through createOneTrust. init must finish first: shutdown, showing screens and onClosed
 * read the lateinit oneTrust and throw if it was never set. The platform reports back through
 * onOpened and onClosed. onClosed reads each mapped category's value and passes the result to
 * updateConsents. Debug control can replace the platform with one built for a given country and
 * region.
 */
package com.wb.analytics.thirdparty.onetrust

import com.wb.analytics.BaseSDK
import com.wb.analytics.Platform
import com.wb.analytics.SDKInitInfo
import com.wb.analytics.consent.ClientConsentHandler
import com.wb.analytics.consent.ConsentType
import com.wb.analytics.getStringValue
import com.wb.util.Log
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Client consent handler backed by the OneTrust SDK.
 *
 *   config_map:
 *      { "cdn_location": *OneTrust CDN location* } (required)
 *      { "app_id": *OneTrust APP ID* } (required)
 *   consent_category_map:
 *      { *ConsentType name*: *Category ID from OneTrust* }
 */
@Suppress("unused")
internal class OneTrust : ClientConsentHandler() {
    override val name = "onetrust"

    override val ageGateRequirement = BaseSDK.AgeGateRequirement.PASSED
    override val displayName: String = "One Trust"

    private lateinit var log: Log
    private lateinit var oneTrust: PlatformOneTrust

    /**
     * Before init, this falls back to the OS country.
     */
    override val country: String? get() {
        return if (::oneTrust.isInitialized) {
            oneTrust.country
        } else Platform.OS_COUNTRY
    }

    /**
     * Before init, this is the empty string.
     */
    override val region: String? get() {
        return if (::oneTrust.isInitialized) {
            oneTrust.region
        } else ""
    }

    private lateinit var configCdn: String
    private lateinit var configAppId: String
    /**
     * CategoryMap maps a OneTrust category ID to a ConsentType, and CategoryRevMap maps back. If
     * two types share one ID, CategoryMap keeps only the later type.
     */
    private val CategoryMap = HashMap<String, ConsentType>()
    private val CategoryRevMap = HashMap<ConsentType, String>()

    override suspend fun init(init: SDKInitInfo, config: Map<String, JsonElement>) {
        log = init.log

        configCdn = config.getStringValue("cdn_location", "")
        configAppId = config.getStringValue("app_id", "")
        val categoryMap = config["consent_category_map"]
        if (categoryMap is JsonObject) {
            for (item in categoryMap)
                try {
                    // An unknown name makes valueOf throw, and a non-primitive value makes
                    // jsonPrimitive throw. Either way the entry is logged and queued as an error,
                    // nothing is stored, and the loop goes on.
                    val consentType = ConsentType.valueOf(item.key)
                    CategoryMap[item.value.jsonPrimitive.content] = consentType
                    CategoryRevMap[consentType] = item.value.jsonPrimitive.content
                    if (log.isEnabled(Log.Level.INFO)) {
                        log.actualLog(Log.Level.INFO, "Mapping ${item.value} -> $consentType")
                    }
                } catch (t: Throwable) {
                    with("Invalid consent type: ${item.key} in consent map config - $t") {
                        if (log.isEnabled(Log.Level.ERROR))
                            log.actualLog(Log.Level.ERROR, this)
                        Log.queueErrorString(this)
                    }
                }
        }
        // Consent types without an explicit mapping map to their own name
        for (cat in ConsentType.entries) {
            // For example, a type mapped to "C0002" in config is skipped here. An unmapped type
            // uses its own name as its category ID.
            if (!CategoryRevMap.containsKey(cat)) {
                CategoryMap[cat.toString()] = cat
                CategoryRevMap[cat] = cat.toString()
            }
        }

        // Missing keys default to "", so they fail here with IllegalArgumentException, after the
        // maps are built but before any platform is created.
        require(configCdn.isNotBlank())
        require(configAppId.isNotBlank())

        // No debug country or region at startup.
        createPlatform(null, null)
    }

    override suspend fun shutdown() {
        oneTrust.shutdown()
    }

    /**
     * Inform the client consent SDK that it is time to show the consent screen
     *
     * @param force show the banner even when it would not otherwise be shown
     */
    override fun showConsentScreen(force: Boolean) {
        oneTrust.showBannerUI(force)
    }

    override fun showConsentPreferences() {
        oneTrust.showPreferencesUI()
    }

    private fun createPlatform(debugCountry: String?, debugRegion: String?) {
        oneTrust = createOneTrust(
            this,
            log,
            configCdn,
            configAppId,
            debugCountry,
            debugRegion
        )
    }

    /**
     * Shuts down any existing platform, then builds a new one with the given values, which are
     * passed unchanged to createOneTrust.
     */
    private fun setDebugCountry(country: String?, region: String?) {
        if (::oneTrust.isInitialized) {
            oneTrust.shutdown()
        }
        createPlatform(country, region)
    }

    override fun setConsent(consent: ConsentType, value: Boolean) {
        // Before init the map is empty, so the call does nothing. After init every ConsentType has
        // an ID.
        if (CategoryRevMap.containsKey(consent)) {
            oneTrust.setConsentValue(CategoryRevMap[consent]!!, value)
        }
    }

    /**
     * Copies the base entries, then adds country and region only once a platform exists.
     */
    override fun debugInformation(): Map<String, String> = HashMap<String, String>(super.debugInformation()).apply {
        if (::oneTrust.isInitialized) {
            this["country"] = oneTrust.country
            this["region"] = oneTrust.region
        }
    }

    /**
     * In "cm.country", non-String country or region values become null.
     */
    override fun onDebugControl(message: String, data: Map<String, Any?>) {
        when (message) {
            "cm.banner" -> showConsentScreen(true)
            "cm.prefs" -> showConsentPreferences()
            "cm.country" -> setDebugCountry(
                data["country"] as? String,
                data["region"] as? String
            )
        }
    }

    /**
     * This method must be called by the platform to inform the consent manager
     * that the consent popup has been closed
     */
    internal fun onClosed(sendEvent: Boolean) {
        updateConsents(
            HashMap<ConsentType, Boolean>().apply {
                // For example, with {"C0002" -> type X}, a value of true for "C0002" yields {X:
                // true}. Categories whose value comes back null are left out.
                CategoryMap.forEach { consent ->
                    oneTrust.getConsentValue(consent.key)?.let {
                        this[consent.value] = it
                    }
                }
            }
        )
        // Consents are still updated when sendEvent is false; only the takeover_end event is
        // skipped.
        if (sendEvent) {
            sendGameEvent("takeover_end", "consent")
        }
    }

    internal fun onOpened() {
        // Paired with the takeover_end event sent from onClosed.
        sendGameEvent("takeover_start", "consent")
    }
}
