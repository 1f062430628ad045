package com.wb.analytics

import com.wb.analytics.consent.ConsentType
import com.wb.analytics.storage.Vault
import java.io.IOException
import kotlinx.serialization.json.JsonElement
import org.json.JSONException

/**
 *  BaseSDK is the base class for all SDK's  Each SDK holds an internal reference to the coordinator
 */
abstract class BaseSDK {
    // This is how we refer to ourselves in log messages.
    abstract val name: String
    open val version: String = "unknown" // a version string. Defaults to "unknown".
    /**
     * Without parentheses this names the companion's private list, so every SDK that keeps the
     * default shares that one empty instance.
     */
    open val dependencies: List<String> = emptyList // the names of the SDKs this SDK depends on.
    abstract val displayName: String // the name presented to non-developers
    open val permanent = false // whether this SDK is permanent. Defaults to false.

    enum class AgeGateRequirement {
        NONE,   // no restrictions
        UNSET_OR_PASSED,  // SDK is only allowed when the age gate is unset, or passed
        PASSED   // SDK is only allowed when the age gate passed.
    }

    // set this the appropriate level for the SDK.
    abstract val ageGateRequirement: AgeGateRequirement

    // an SDK may be disabled for various reasons.
    enum class DisabledReason {
        NONE,   // Not disabled
        AGE_GATE, // Disabled by age gate
        CONFIG,  // Disabled by config
        DEPENDENCY // disabled by dependent SDK
    }
    /**
     * Any value other than NONE makes debugInformation report the SDK as disabled, with this
     * reason.
     */
    internal var disabledReason = DisabledReason.NONE

    fun hasConsent(consent: ConsentType): Boolean = coordinator.hasConsent(consent)
    fun hasIdentity(): Boolean = coordinator.hasIdentity()

    /*
        Initialization
         */
    @Throws(IOException::class, JSONException::class)
    abstract suspend fun init(init: SDKInitInfo, config: Map<String, JsonElement>)

    abstract suspend fun shutdown()

    // Internal initialization function. This is off limits to subclasses.
    internal fun setInternal(v: Vault, c: Coordinator) {
        // Until this runs, the helpers that call the coordinator without a guard throw
        // UninitializedPropertyAccessException. The guarded ones fall back to "unknown", defaults
        // or no-ops.
        vault = v
        coordinator = c
    }

    private lateinit var coordinator: Coordinator

    /*
        Data
        */

    protected var playerId = "unknown"; private set  // player ID set with identify
    protected var playerDisplayName = "unknown"; private set   // player name set with identify
    protected var hydraPublicId: String? = null; private set
    protected var playerNetworkPublicId: String? = null; private set

    // Get the SDK version reported by the coordinator
    val wbasdkVersion: String get() = if (this::coordinator.isInitialized) coordinator.version else "unknown"

    // Get this device's uuid.
    val deviceUuid: String get() = if (this::vault.isInitialized) vault.deviceUuid else "unknown"

    // get the current playerID as saved on the Vault.
    protected val devicePlayerId: String get() = if (this::vault.isInitialized) vault.deviceUserId else "unknown"

    // get this instance's SDK's saved property. Retains state between application sessions.
    protected fun <T> getSavedProperty(prop: String, def: T): T {
        // Properties are keyed by this SDK's name, so two SDKs with the same name read and write
        // the same values. Before setInternal this returns def.
        return if (this::vault.isInitialized) vault.getSDKProperty(name, prop, def) ?: def else def
    }
    // return whether this instance's SDK's saved property has currently been set.
    protected fun hasSavedProperty(prop: String): Boolean {
        return if (this::vault.isInitialized) vault.hasSDKProperty(name, prop) else false
    }
    // set this instance's SDK's saved property. Retains state between application sessions.
    protected fun <T> updateSavedProperty(prop: String, value: T) {
        // Before setInternal the update is dropped silently and nothing is persisted.
        if (this::vault.isInitialized)
            vault.updateSDKProperty(name, prop, value)
    }

    // return whether the unscoped property has been saved
    fun hasUnscopedProperty(propName: String): Boolean {
        // Unlike the scoped helpers this one does not check the vault, so calling it before
        // setInternal throws.
        return vault.hasUnscopedProperty(propName)
    }

    // return an unscoped property, but return the default value if it has not been set.
    fun <T> getUnscopedProperty(prop: String, defaultValue: T): T {
        return vault.getUnscopedProperty(prop, defaultValue)
    }

    // module specific data
    open fun onInternalData(data: Map<String, Any?>) {}

    // Internal data backing the above properties.
    private lateinit var vault: Vault

    companion object {
        private val emptyHash = HashMap<String, String>()
        private val emptyList = emptyList<String>()
    }

    /*
        Communication
        */
    // Send a message via the coordinator to the other SDK's.
    protected fun broadcastMessage(message: String, data: Map<String, Any>?) {
        // Before setInternal the message is dropped without error.
        if (this::coordinator.isInitialized) {
            coordinator.broadcastMessage(message, data)
        }
    }

    // The callback for messages from other SDK's. Override this if the SDK requires it.
    open fun onMessage(message: String, data: Map<String, Any?>) {}

    /**
     * call this to indicate a custom analytics event has occurred.
     * @param eventName name or code of the custom non-revenue event.
     * @param eventData arbitrary data, as a string, which will be associated with the custom event
     */
    protected fun sendGameEvent(
        eventName: String,
        eventData: String
    ) {
        // The coordinator is not checked here, so calling this before setInternal throws.
        coordinator.sendGameEvent(eventName, eventData)
    }

    // return whether the coordinator's age gate has been initialized.
    protected fun isAgeGateInitialized(): Boolean = coordinator.isAgeGateInitialized()

    // ask the coordinator to reevaluate the age gate.
    protected fun reEvaluateAgeGate() {
        coordinator.reEvaluateAgeGate()
    }

    // The callback for Coordinator Control messages.
    open fun onDebugControl(message: String, data: Map<String, Any?>) {}
    // return debug information about the state of the SDK.
    open fun debugInformation(): Map<String, String> = HashMap<String, String>().apply {
        // Example: with disabledReason CONFIG the map holds enabled=false, disabled_reason=CONFIG
        // and age_gate_requirement.
        val enabled = disabledReason == DisabledReason.NONE
        put( "enabled", enabled.toString())
        if (!enabled) {
            put( "disabled_reason", disabledReason.toString())
        }
        put("age_gate_requirement", ageGateRequirement.toString())
    }

    // System level events
    open fun onResume() {}
    open fun onPause() {}
    open fun onPermissionChange() {} // notifies the SDK that permissions state has changed

    // Sets the player identity and notifies the SDK.
    fun identify(playerId: String, hydraPublicId: String?, playerNetworkPublicId: String?, displayName: String) {
        // The fields are set before the callback so that overrides reading playerId and the other
        // fields see the new identity.
        this.playerId = playerId
        this.playerDisplayName = displayName
        this.hydraPublicId = hydraPublicId
        this.playerNetworkPublicId = playerNetworkPublicId

        onIdentityChanged(playerId, hydraPublicId, playerNetworkPublicId, displayName)
    }
    open fun onIdentityChanged(playerId: String, hydraPublicId: String?, playerNetworkPublicId: String?, displayName: String) { }
    open fun isShowingMessage(): Boolean = false // if the SDK is showing a message, it returns true.


}
