/*
 * Manages a manual age gate whose country, threshold and passed flag are kept as saved properties.
 * On first init after an upgrade, it copies older unscoped values into the current keys. The
 * stored values then drive ageGateStatus. Whether the passed flag is saved decides between
 * NeedInfo and a Passed/Failed result, and setAgeGate is the only way the app changes these
 * values.
 */
package com.wb.analytics

import com.wb.util.Log
import kotlinx.serialization.json.JsonElement

class AgeGateV1 : BaseAgeGate() {
    override val name = "agegate_v1"
    override val ageGateRequirement = BaseSDK.AgeGateRequirement.NONE
    override val displayName = "Age Gate Manager v1"

    /**
     * V1 keys are read and written as saved properties; V0 keys are only read, as unscoped
     * properties, during migration in init.
     */
    private object V1Keys {
        const val AGE_GATE_COUNTRY = "country"
        const val AGE_GATE_THRESHOLD = "threshold"
        const val AGE_GATE_PASSED = "passed"
    }
    private object V0Keys {
        const val AGE_GATE_COUNTRY = "age_gate_country"
        const val AGE_GATE_THRESHOLD = "age_gate_threshold"
        const val AGE_GATE_PASSED = "age_gate"
    }
    private object DefaultValues {
        /**
         * Used when a v0 passed flag exists but no v0 country was stored.
         */
        const val AGE_GATE_COUNTRY = "ZZ"
    }

    init {
        ageGateBehavior = Behavior.MANUAL
    }

    /**
     * Migration runs only when the v1 passed key is absent and the v0 passed key is present, and
     * the v0 keys are left in place. For example, v0 age_gate=true with threshold 18 and no
     * country becomes v1 country "ZZ", threshold 18, passed true, giving status Passed.
     */
    override suspend fun init(info: SDKInitInfo, config: Map<String, JsonElement>) {
        super.init(info, config)
        if (!hasSavedProperty(V1Keys.AGE_GATE_PASSED)) {
            if (log.isEnabled(Log.Level.DEBUG)) {
                log.actualLog(Log.Level.DEBUG, "Age gate v1 keys not found.  Looking for v0 keys.")
            }
            if (hasUnscopedProperty(V0Keys.AGE_GATE_PASSED)) {
                val oldPassed = getUnscopedProperty(V0Keys.AGE_GATE_PASSED, false)
                val oldCountry = getUnscopedProperty(V0Keys.AGE_GATE_COUNTRY, DefaultValues.AGE_GATE_COUNTRY)
                val oldThreshold = getUnscopedProperty(V0Keys.AGE_GATE_THRESHOLD, 0)
                if (log.isEnabled(Log.Level.DEBUG)) {
                    log.actualLog(
                        Log.Level.DEBUG,
                        "Migrating age gate v0.  Old values: Country = $oldCountry, Threshold = $oldThreshold, Passed = $oldPassed"
                    )
                }
                updateSavedProperty(V1Keys.AGE_GATE_COUNTRY, oldCountry)
                updateSavedProperty(V1Keys.AGE_GATE_THRESHOLD, oldThreshold)
                updateSavedProperty(V1Keys.AGE_GATE_PASSED, oldPassed)
            } else {
                if (log.isEnabled(Log.Level.DEBUG)) {
                    log.actualLog(Log.Level.DEBUG, "No age gate v0 keys found.")
                }
            }
        }
        // Runs on every init, whether or not migration happened, so status reflects whatever is
        // stored now.
        updateStatus()
    }

    override suspend fun shutdown() {
        // Nothing to do here.
    }

    override fun setAgeGate(
        inCountry: String,
        inThreshold: Int,
        inPassed: Boolean
    ) {
        // All three values are saved before updateStatus reads them back, so the new passed flag
        // sets Passed or Failed.
        updateSavedProperty(V1Keys.AGE_GATE_COUNTRY, inCountry)
        updateSavedProperty(V1Keys.AGE_GATE_THRESHOLD, inThreshold)
        updateSavedProperty(V1Keys.AGE_GATE_PASSED, inPassed)
        updateStatus()
    }

    /**
     * Age-based gating is not supported here. The call only reports an error and changes no stored
     * value or status.
     */
    override fun setAge(age: Int) {
        if (log.isEnabled(Log.Level.ERROR)) {
            log.actualLog(Log.Level.ERROR, "setAge cannot be used with agegate v1")
        }
        Log.queueErrorString("setAge cannot be used with agegate v1")
    }

    override fun debugInformation(): Map<String, String> {
        val ret = HashMap<String, String>()
        ret.putAll(super.debugInformation())
        ret["country"] = ageGateCountry ?: "unset"
        // A null threshold is reported as "0" rather than "unset".
        ret["threshold"] = ageGateThreshold?.toString() ?: "0"
        ret["passed"] = ageGatePassed.toString()
        return ret
    }

    private fun updateStatus() {
        // Without a saved passed flag, status is NeedInfo and the cached country and threshold are
        // not refreshed. Otherwise, a missing country reads as "unset" and a missing threshold as
        // 0.
        if (!hasSavedProperty(V1Keys.AGE_GATE_PASSED)) {
            ageGateStatus = AgeGateStatus.NeedInfo
        } else {
            ageGateCountry = getSavedProperty(V1Keys.AGE_GATE_COUNTRY, "unset")
            ageGateThreshold = getSavedProperty(V1Keys.AGE_GATE_THRESHOLD, 0)
            ageGateStatus = if (getSavedProperty(V1Keys.AGE_GATE_PASSED, false)) AgeGateStatus.Passed else AgeGateStatus.Failed
        }
    }
}
