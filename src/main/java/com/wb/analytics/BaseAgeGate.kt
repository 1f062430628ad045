/*
 * Base for an SDK that holds age gate state: subclasses implement setAgeGate and setAge and write
 * status, threshold, region, country and behavior through protected setters. A real status change
 * asks the coordinator to re-evaluate the age gate, and the first move away from Unknown also
 * sends an "age_gate_ready" game event.
 */
package com.wb.analytics

import com.wb.util.Log
import kotlinx.serialization.json.JsonElement

abstract class BaseAgeGate : BaseSDK() {

    enum class Behavior{
        NONE,
        AUTOSET,
        COLLECT,
        MANUAL
    }
    override val ageGateRequirement = AgeGateRequirement.NONE

    override val permanent = true

    /**
     * Reports the coordinator's version, or "unknown" before the coordinator is set.
     */
    override val version: String get() = wbasdkVersion

    // return whether the age gate has passed or failed.
    val ageGateInitialized: Boolean get() = ageGateStatus == AgeGateStatus.Passed  || ageGateStatus == AgeGateStatus.Failed

    // what is the age gate status
    var ageGateStatus: AgeGateStatus = AgeGateStatus.Unknown
        /**
         * A real change needs the coordinator already set; assigning the same status again
         * triggers nothing.
         */
        protected set(value) {
            val old = field
            val changed = old != value
            // Assigned before re-evaluation so anything it runs reads the new status.
            field = value
            if (changed) { reEvaluateAgeGate() }
            // Fires once per move off Unknown: Unknown to Passed sends it, Passed to Failed does
            // not.
            if (old == AgeGateStatus.Unknown && value != AgeGateStatus.Unknown)
                sendGameEvent("age_gate_ready", "")
        }

    var ageGateThreshold: Int? = null
        protected set
    var ageGateRegion: String? = null
        protected set
    var ageGateCountry: String? = null
        protected set

    // Set the age gate variables for the country and threshold.
    abstract fun setAgeGate(inCountry: String, inThreshold: Int, inPassed: Boolean)

    // the age gate passed state
    val ageGatePassed: Boolean get() = ageGateStatus == AgeGateStatus.Passed

    var ageGateBehavior: Behavior = Behavior.NONE
        protected set

    abstract fun setAge(age: Int)

    protected lateinit var log: Log
    override suspend fun init(init: SDKInitInfo, config: Map<String, JsonElement>) {
        log = init.log
    }
    /**
     * Adds to a copy of the base map; null fields show as "unset".
     */
    override fun debugInformation(): Map<String, String> = HashMap(super.debugInformation()).apply {
        put("country", ageGateCountry ?: "unset")
        put("region", ageGateRegion ?: "unset")
        put("threshold", ageGateThreshold?.toString() ?: "unset")
        put("status", ageGateStatus.toString())
    }


}
