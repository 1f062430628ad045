/*
 * Holds the session's country and region and lets a debug control pin them: an override sent
 * through onDebugControl is saved as a property and read back by init on later starts, so a
 * subclass can skip its own lookup when a saved value exists. init must run before log is read,
 * since log is lateinit and set only there. debugInformation adds the current pair to the base
 * entries.
 */
package com.wb.analytics.session

import com.wb.analytics.BaseSDK
import com.wb.analytics.SDKInitInfo
import com.wb.util.Log
import kotlinx.serialization.json.JsonElement

abstract class BaseSessionManager : BaseSDK() {

    override val permanent: Boolean = true
    override val ageGateRequirement: AgeGateRequirement = AgeGateRequirement.NONE
    override val version: String
        get() = wbasdkVersion

    var sessionCountry: String? = null
        protected set
    var sessionRegion: String? = null
        protected set

    companion object {
        private object Keys {
            const val OVERRIDE_COUNTRY = "override_country"
            const val OVERRIDE_REGION = "override_region"
        }
    }

    protected lateinit var log: Log

    override fun debugInformation(): Map<String, String> {
        val debugInfo = HashMap(super.debugInformation())
        debugInfo["country"] = sessionCountry ?: "unset"
        debugInfo["region"] = sessionRegion ?: "unset"
        return debugInfo
    }

    override fun onDebugControl(message: String, data: Map<String, Any?>) {
        if (message == "session.override") {
            // A missing key becomes an empty string, which is still non-null, so the next init
            // treats it as a set override and debugInformation shows it blank rather than unset.
            val country = data["country"]?.toString()?.uppercase() ?: ""
            val region = data["region"]?.toString()?.uppercase() ?: ""
            updateSavedProperty(Keys.OVERRIDE_COUNTRY, country)
            updateSavedProperty(Keys.OVERRIDE_REGION, region)

            sessionCountry = country
            sessionRegion = region
        } else if (message == "session.reset_override") {
            updateSavedProperty(Keys.OVERRIDE_COUNTRY, null)
            updateSavedProperty(Keys.OVERRIDE_REGION, null)
        }
    }

    override suspend fun init(info: SDKInitInfo, config: Map<String, JsonElement>) {
        log = info.log

        sessionCountry = getSavedProperty(Keys.OVERRIDE_COUNTRY, null)
        sessionRegion = getSavedProperty(Keys.OVERRIDE_REGION, null)
    }

    override suspend fun shutdown() {
    }
}
