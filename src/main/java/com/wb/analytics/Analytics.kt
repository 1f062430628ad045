package com.wb.analytics

import com.wb.analytics.config.InitReason
import com.wb.analytics.consent.ConsentType
import com.wb.analytics.permissions.PermissionType
import com.wb.analytics.storage.Vault
import com.wb.util.Log

/**
 * Facade class for the analytics system.
 */
open abstract class Analytics {
    /**
     * Declared above the init block because initializers run in declaration order. If it were
     * moved below, log would still be null when setLevel runs.
     */
    val log: Log = Log("Analytics")

    init {
        log.setLevel(Log.Level.DEBUG)
    }

    /**
     * Null until setup(). Until then, every call through it does nothing and queries return their
     * defaults (false, an empty map or "unknown").
     */
    protected var coordinator: Coordinator? = null
    // Schemas registered before setup() are held here until the coordinator exists
    private val queuedSchemas = mutableListOf<String>()

    fun setup(vault: Vault, configEncryptionKey: ByteArray, version: String, sdks: List<BaseSDK>, reason: InitReason, initDeepLink: String?, initReferrer: String?, buildConfig: String, engineVersion: String, gameEventCallback: (String, String) -> Unit) {
        log.info("Initializing coordinator")
        // This must be assigned before the SDK and schema loops below, because registerSDK and
        // registerSchema only reach the coordinator once it is non-null. A second call to setup()
        // replaces the existing coordinator.
        this.coordinator = Coordinator(vault, configEncryptionKey, version, reason, initDeepLink, initReferrer, buildConfig, engineVersion, gameEventCallback)

        log.info("Registering SDKs")
        for (sdk in sdks) {
            registerSDK(sdk)
        }

        // Register any queued schemas on the newly constructed engine
        for (schema in queuedSchemas) {
            // The coordinator now exists, so this goes straight to it instead of back into the
            // list being iterated. A failure returns false and is ignored here.
            registerSchema(schema)
        }
        // Cleared even when some schemas failed, so a failed schema is never retried.
        queuedSchemas.clear()

        log.info("Running post-setup")
        // Runs only after all SDKs and queued schemas have been registered.
        coordinator?.postSetup()
    }

    fun registerSchema(schema: String): Boolean {
        return try {
            if (coordinator != null) {
                coordinator!!.registerSchema(schema)
            } else {
                // Queued schemas are not checked until setup(), so true here only means the schema
                // was stored.
                queuedSchemas.add(schema)
            }
            true
        } catch (e: Throwable) {
            log.info("EXCEPTION: ${e.message}")
            false
        }
    }

    fun addPersistentSchemaDirectory(directory: String) {
        coordinator?.addPersistentSchemaPath(directory)
    }

    fun removePersistentSchemaDirectory(directory: String) {
        coordinator?.removePersistentSchemaPath(directory)
    }

    fun sendEvent(eventName: String, data: Map<String, Any?>?) {
        coordinator?.sendEvent(eventName, data)
    }

    fun sendConversionEvent(eventName: String) {
        coordinator?.sendConversionEvent(eventName)
    }

    /**
     * Sends a purchase analytics event, using the platform's default store name.
     *
     * @param itemId Unique identifier for the Purchased item.
     * @param tier The numerical money value tier for this item.
     * @param price Actual price of this item, according to the store platform.
     * @param currency International Standards Organization code for this item's price currency.
     * @param data Optional data to send with the event. Standard structured event data.
     */
    fun trackPurchase(itemId: String, tier: Int, price: Float, currency: String, data: Map<String, Any?>? = null) {
        // Same as the overload below, with store fixed to Platform.DEFAULT_STORE_NAME.
        trackPurchase(itemId, tier, price, currency, Platform.DEFAULT_STORE_NAME, data)
    }

    /**
     * Sends a purchase analytics event.
     *
     * @param itemId Unique identifier for the Purchased item.
     * @param tier The numerical money value tier for this item.
     * @param price Actual price of this item, according to the store platform.
     * @param currency International Standards Organization code for this item's price currency.
     * @param store Unique platform source indicator.
     * @param data Optional data to send with the event. Standard structured event data.
     */
    fun trackPurchase(itemId: String, tier: Int, price: Float, currency: String, store: String, data: Map<String, Any?>? = null) {
        // A new map is filled, so the caller's data map is never modified by the puts below.
        val eventData: MutableMap<String, Any?> = HashMap()
        if (data != null) {
            eventData.putAll(data)
        }
        // The fixed fields are written after the caller's data, so they overwrite keys of the same
        // name. For example, data containing "price" = 0 still sends the price argument.
        eventData["sku"] = itemId
        eventData["purchase_tier"] = tier
        eventData["price"] = price
        eventData["currency"] = currency
        eventData["store"] = store
        sendEvent("purchase", eventData)
    }

    fun ftueComplete(data: Map<String, Any?>? = null) {
        sendEvent("ftue_complete", data)
    }

    fun heartbeat(active: Boolean, frameCount: Int, avgFPS: Float, minFPS: Float, maxFPS: Float, fixedFrameCount: Int, avgFixedFPS: Float, minFixedFPS: Float, maxFixedFPS: Float, data: Map<String, Any?>? = null) {
        // Heartbeats are dropped, not queued, until an identity exists.
        if (coordinator == null || !coordinator!!.hasIdentity()) {
            // With no coordinator nothing is logged, because the log call goes through the
            // coordinator.
            coordinator?.log?.info("Skipping heartbeat event. No identity has been set yet")
            return
        }

        val eventData: MutableMap<String, Any?> = HashMap()
        if (data != null) {
            eventData.putAll(data)
        }

        eventData["active_since_last_heartbeat"] = active
        eventData["frame_count"] = frameCount
        eventData["avg_fps"] = avgFPS
        eventData["max_fps"] = maxFPS
        eventData["min_fps"] = minFPS
        eventData["fixed_frame_count"] = fixedFrameCount
        eventData["avg_fixed_fps"] = avgFixedFPS
        eventData["max_fixed_fps"] = maxFixedFPS
        eventData["min_fixed_fps"] = minFixedFPS

        sendEvent("core_heartbeat", eventData)
    }

    fun sdkInitialized(name: String, version: String, data: Map<String, Any?>? = null) {
        val eventData: MutableMap<String, Any?> = HashMap()
        if (data != null) {
            eventData.putAll(data)
        }

        eventData["sdk_name"] = name
        eventData["sdk_version"] = version

        sendEvent("wb_sdk_initialized", eventData)
    }

    fun createSupportTicket(email: String, description: String, questionType: String, reportedPlayerName: String, data: Map<String, Any?>? = null) {
        val eventData: MutableMap<String, Any?> = HashMap()
        if (data != null) {
            eventData.putAll(data)
        }

        eventData["email"] = email
        eventData["description"] = description
        eventData["display_name_reported_player"] = reportedPlayerName
        eventData["question_type"] = questionType

        sendEvent("support_ticket_submitted", eventData);
    }

    fun downloadStatus(name: String, bytes: Long, totalSize: Long?, status: String, error: String?, data: Map<String, Any?>? = null) {
        val eventData: MutableMap<String, Any?> = HashMap()
        if (data != null) {
            eventData.putAll(data)
        }

        eventData["download_name"] = name
        eventData["download_bytes"] = bytes
        // A null totalSize or error is still stored as a key with a null value rather than being
        // left out.
        eventData["download_size"] = totalSize
        eventData["status"] = status
        eventData["error"] = error

        sendEvent("download_status", eventData);
    }

    fun identify(userId: String, hydraPublicId: String?, playerNetworkPublicId: String?, displayName: String?, gameSessionId: String?) {
        coordinator?.identify(userId, hydraPublicId, playerNetworkPublicId, displayName, gameSessionId, true)
    }

    fun resetIdentity() {
        coordinator?.resetIdentity();
    }

    fun deviceInformation(): Map<String, String>? {
        return coordinator?.deviceInformation()
    }

    fun beginSession(sessionId: String, data: Map<String, Any?>? = null) {
        coordinator?.beginSession(sessionId, data)
    }

    fun endSession(data: Map<String, Any?>? = null) {
        coordinator?.endSession(data)
    }

    fun getSessionId(): String {
        // Falls back to "unknown" both before setup and when the coordinator returns no session
        // id.
        return coordinator?.coreSessionId ?: "unknown";
    }

    fun setSessionId(newId: String) {
        coordinator?.setSessionId(newId)
    }

    fun onPause() = coordinator?.onPause()

    fun onResume(deepLink: String?, referrer: String?) = coordinator?.onResume(deepLink, referrer)

    /**
     * Fetches a map of internal debug information for logging
     */
    fun debugInformation(): Map<String, String> {
        return coordinator?.debugInformation() ?: HashMap();
    }

    fun debugControl(message: String, data: Map<String, Any?>? = null) {
        // The subclass hook runs first, and it also runs before setup, when the coordinator call
        // below does nothing.
        onDebugControl(message, data);
        coordinator?.debugControl(message, data)
    }

    /**
     * Override to write device logs to outputFile. Does nothing here.
     */
    open fun writeDeviceLogs(startTimestamp: Long, outputFile: String) {
    }

    /**
     * Override in a concrete subclass to support game-specific debug functionality.
     */
    open fun onDebugControl(message: String, data: Map<String, Any?>?) {
    }

    /**
     * Gets the age gate status as the ordinal of AgeGateStatus.
     */
    fun getAgeGateStatus(): Int {
        // Callers receive the enum's ordinal, so reordering AgeGateStatus changes the numbers they
        // see. Before setup this returns Unknown's ordinal.
        return (coordinator?.getAgeGateStatus() ?: AgeGateStatus.Unknown).ordinal
    }

    /**
     * Returns whether or not the age gate had been initialized.
     */
    fun isAgeGateInitialized(): Boolean {
        return coordinator?.isAgeGateInitialized() ?: false
    }

    /**
     * Returns whether or not the age gate was passed.
     */
    fun isAgeGatePassed(): Boolean {
        return coordinator?.isAgeGatePassed() ?: false
    }

    /**
     * Sets the age gate status
     */
    fun setAgeGate(ageGateCountry: String, ageGateThreshold: Int, ageGatePassed: Boolean) {
        coordinator?.setAgeGate(ageGateCountry, ageGateThreshold, ageGatePassed)
    }

    /**
     * Sets the age used by the age gate
     */
    fun setAgeGateAge(age: Int) {
        coordinator?.setAgeGateAge(age)
    }

    /**
     * Sets an enrichment value on the coordinator.
     *
     * @param key The key name of the value being stored.
     * @param value The value to be stored.
     */
    fun setEnrichmentValue(key: String, value: Any?) {
        coordinator?.setEnrichmentValue(key, value)
    }

    /**
     * Removes values previously stored by setEnrichmentValue
     *
     * @param key The key of the entry that will be deleted.
     */
    fun clearEnrichmentValue(key: String) {
        // Clearing a value is the same as storing null under its key.
        coordinator?.setEnrichmentValue(key, null)
    }

    fun isShowingMessage(): Boolean {
        return coordinator?.isShowingMessage() ?: false
    }

    fun requestPermission(permissionType: PermissionType) {
        coordinator?.requestPermission(permissionType)
    }

    fun hasPermission(permissionType: PermissionType): Boolean {
        return coordinator?.hasPermission(permissionType) ?: false
    }

    fun shouldRequestPermission(permissionType: PermissionType): Boolean {
        return coordinator?.shouldRequestPermission(permissionType) ?: false
    }

    fun getConsents(): Map<String, Boolean> {
        return coordinator?.getConsents() ?: HashMap();
    }

    fun showConsentScreen(force: Boolean) {
        coordinator?.showConsentScreen(force);
    }

    fun showConsentPreferences() {
        coordinator?.showConsentPreferences();
    }

    fun setConsent(consent: ConsentType, value: Boolean) {
        coordinator?.setConsent(consent, value);
    }

    fun onPushNotificationReceived(data: Any?) = coordinator?.onPushNotificationReceived(data)

    fun onPushNotificationToken(tok: Any?) = coordinator?.onPushNotificationToken(tok)

    fun showPromotion(promotionName: String) {
        coordinator?.showPromotion(promotionName)
    }

    fun loadPromotion(promotionName: String) {
        coordinator?.loadPromotion(promotionName)
    }

    fun loadPromotion(promotionName: String, x: Float, y: Float, w: Float, h: Float) {
        coordinator?.loadPromotion(promotionName, x, y, w, h)
    }

    fun endPromotion(promotionName: String) {
        coordinator?.endPromotion(promotionName);
    }

    fun isPromotionReady(promotionName: String): Boolean {
        return coordinator?.isPromotionReady(promotionName) ?: false
    }

    fun onInternalData(data: Map<String, Any?>) {
        coordinator?.onInternalData(data)
    }

    fun showOpensourceCredits() {
        coordinator?.showOpensourceCredits()
    }

    /**
     * Registers an SDK with the coordinator. Does nothing before setup() has created it.
     *
     * @param sdk The SDK to be registered.
     */
    protected fun registerSDK(sdk: BaseSDK) = coordinator?.registerSDK(sdk)
}
