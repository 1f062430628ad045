/*
 * Builds and holds the single live CDP module instance. It creates the storage, consent, location,
 * authentication, network, session and event managers in an order where each receives the stores
 * and managers it needs. configure builds the instance on a background thread under SDK_LOCK and
 * marks the module READY. It then hands the instance to every queued requestSdk listener and
 * reports success or failure to the optional initialization listener. Instance methods forward
 * tracking, location and consent changes to the managers, while tenant deprovisioning wipes
 * storage and tears everything down.
 */
package com.salesforce.marketingcloud.cdp

import com.salesforce.marketingcloud.cdp.consent.Consent
import com.salesforce.marketingcloud.cdp.consent.ConsentManager
import com.salesforce.marketingcloud.cdp.events.Event
import com.salesforce.marketingcloud.cdp.events.EventManager
import com.salesforce.marketingcloud.cdp.http.CdpAuthenticator
import com.salesforce.marketingcloud.cdp.location.Coordinates
import com.salesforce.marketingcloud.cdp.location.LocationManager
import com.salesforce.marketingcloud.cdp.logging.CdpLogger
import com.salesforce.marketingcloud.cdp.session.SessionManager
import com.salesforce.marketingcloud.cdp.storage.CdpStorageManager
import com.salesforce.marketingcloud.cdp.storage.managers.QueueEventManager
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkComponents
import com.salesforce.marketingcloud.sfmcsdk.components.identity.ModuleIdentity
import com.salesforce.marketingcloud.sfmcsdk.components.logging.LogLevel
import com.salesforce.marketingcloud.sfmcsdk.components.logging.LogListener
import com.salesforce.marketingcloud.sfmcsdk.modules.ModuleIdentifier
import com.salesforce.marketingcloud.sfmcsdk.modules.cdp.CdpModuleInterface
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles all the internal Mobile CDP functionality.
 */
class CdpSdk private constructor(
    internal val config: CdpConfig,
    val components: SFMCSdkComponents
) : CdpModuleInterface(), CdpAuthenticator.CdpAuthenticatorListener {

    /**
     * Built first in init, because its consent, location, auth and session preferences and its
     * event DAO feed every other manager.
     */
    private var cdpStorageManager: CdpStorageManager
    private val consentManager: ConsentManager
    private var locationManager: LocationManager
    private val sessionManager: SessionManager
    private val eventManager: EventManager

    /**
     * Reads come straight from the consent manager. Writes reach it only when the new value is not
     * PENDING and differs from the current one.
     */
    override var consent: Consent
        get() = consentManager.consent
        set(value) {
            // PENDING is tested before the equality branch, so a PENDING request is refused with a
            // warning even when consent is already PENDING.
            when (value) {
                Consent.PENDING -> {
                    CdpLogger.w(TAG) {
                        "Set consent $value is not allowed. If consent needs to be reset, call AnalyticsPlatformInterface.removeConsent()."
                    }
                }
                // Setting the value already held only logs at debug level and writes nothing.
                consentManager.consent -> {
                    CdpLogger.d(TAG) { "Ignoring set consent $value. Specified consent already set." }
                }
                else -> {
                    CdpLogger.d(TAG) { "Setting consent to $value." }
                    consentManager.consent = value
                }
            }
        }

    /**
     * Holds the snapshot JSON assembled at the end of init; it is only replaced if someone assigns
     * the property.
     */
    override var state: JSONObject
        get() = stateStore
        set(value) {
            stateStore = value
        }

    /**
     * Session and event managers stop before storage, so storage is torn down last, after the
     * managers built on its stores.
     */
    private fun tearDown() {
        sessionManager.tearDown()
        eventManager.tearDown()
        cdpStorageManager.tearDown()
    }

    /**
     * Assigned only at the end of init, so reading state before construction finishes throws
     * Kotlin's UninitializedPropertyAccessException.
     */
    private lateinit var stateStore: JSONObject

    /**
     * ModuleIdentity member for sharing Mobile CDP app id.
     */
    override val moduleIdentity: ModuleIdentity
        get() = object : ModuleIdentity(config.moduleIdentifier, config.moduleApplicationId) {
            // A conversion failure yields an empty JSONObject instead of null, so callers get an
            // object even when the map cannot be serialized.
            override fun customPropertiesToJson(customProperties: Map<String, Any>): JSONObject? {
                return try {
                    JSONObject(customProperties)
                } catch (e: Exception) {
                    CdpLogger.e(TAG) { "Failed to convert custom properties to JSON: ${e.message}" }
                    JSONObject()
                }
            }
        }

    /**
     * Any exception while building managers is logged and rethrown as IllegalStateException, which
     * is the one type configure's setup thread catches to tear down and report failure.
     */
    init {
        try {
            cdpStorageManager = CdpStorageManager(components)
            consentManager = ConsentManager(cdpStorageManager.consentPreferences)
            locationManager =
                LocationManager(cdpStorageManager.locationPreferences, consentManager)
            // The authenticator gets its own network manager and reports back through this
            // instance as its listener.
            val authenticator = CdpAuthenticator(
                config,
                components.createNetworkManager(),
                cdpStorageManager.authPreferences,
                consentManager,
                this@CdpSdk
            )
            // This second network manager is created with the authenticator, and it is the one
            // handed to EventManager.
            val networkManager =
                components.createNetworkManager(authenticator)
            sessionManager = SessionManager(
                config.sessionTimeoutInSeconds,
                components.behaviorManager,
                cdpStorageManager.sessionPreferences
            )
            eventManager = EventManager(
                queueEventManager = QueueEventManager(cdpStorageManager.queueEventDao, components.executors),
                consentManager = consentManager,
                sessionManager = sessionManager,
                locationManager = locationManager,
                networkManager = networkManager,
                behaviorManager = components.behaviorManager,
                sfmcSdkEventManager = components.eventManager,
                config = config
            )
            // Runs after every manager exists; the identity work happens later inside
            // SFMCSdk.requestSdk callbacks, so it does not block construction.
            trackDeviceIdentity()
        } catch (e: Exception) {
            CdpLogger.e(TAG) { "Failed to initialize CdpSdk: ${e.message}" }
            throw IllegalStateException()
        }
        // Snapshot of each manager's state. moduleState still reads INITIALIZING here, because
        // configure sets READY only after this constructor returns.
        val state =
            JSONObject().apply {
                put("name", ModuleIdentifier.CDP)
                put("config", config.state)
                put("moduleState", moduleState.name)
                put("consentManager", consentManager.state)
                put("sessionManager", sessionManager.state)
                put("eventManager", eventManager.state)
                put("locationManager", locationManager.state)
            }
        this.state = state
    }

    private fun trackDeviceIdentity() {
        SFMCSdk.requestSdk { sdk ->
            CdpLogger.d(TAG) { "Checking advertiser id." }
            Event.getAdvertisingId(config.context) { aAdvertiserId ->
                CdpLogger.d(TAG) { "Advertiser id: $aAdvertiserId" }
                try {
                    // Keys are profile attribute names sent under the CDP module identifier. OS
                    // name and version come from JVM system properties.
                    val deviceIdentityAttributes: MutableMap<String, String> =
                        mutableMapOf(
                                "registrationId" to sdk.identity.registrationId,
                                "softwareApplicationId" to sdk.identity.registrationId,
                                "softwareApplicationName" to config.appName,
                                "softwareApplicationVersion" to config.appVersionName,
                                "osName" to System.getProperty("os.name"),
                                "osVersion" to System.getProperty("os.version"),
                                "deviceType" to sdk.identity.platform
                        )
                    // An all-zero id means the advertiser id is unavailable or limited
                    if (aAdvertiserId != Event.ADVERTISER_ID_OPT_OUT) {
                        // Added only when the id is not the opt-out value, so an unavailable id
                        // never reaches the profile.
                        deviceIdentityAttributes["advertiserId"] = aAdvertiserId
                    }
                    sdk.identity.setProfileAttributes(deviceIdentityAttributes, ModuleIdentifier.CDP)
                } catch (e: Exception) {
                    // Failures are logged and dropped, so a missing identity never breaks SDK
                    // setup.
                    CdpLogger.w(TAG) { "Failed to track device identity" }
                }
            }
        }
    }

    override fun track(event: Event) {
        eventManager.track(event)
    }

    @Throws(JSONException::class)
    override fun setLocation(coordinates: Coordinates, expiresIn: Long) {
        locationManager.saveLocationWithDuration(coordinates, expiresIn)
    }

    override fun onTenantDeprovisioned() {
        // Storage is deprovisioned first; staticTearDown then reads isTenantDeprovisioned() to
        // choose TENANT_DEPROVISIONED over NONE.
        cdpStorageManager.deprovision()
        staticTearDown()
    }

    companion object {
        private const val TAG = "~!CdpSdk"
        /**
         * Listeners waiting for the instance. All access in requestSdk, unregister and delivery
         * synchronizes on this list itself.
         */
        internal val SDK_INSTANCE_REQUESTS: MutableList<WhenReadyHandler> =
            ArrayList()
        /**
         * Guards instance and configure's decision whether to start a new setup.
         */
        private val SDK_LOCK = Object()
        private var instance: CdpSdk? = null

        /**
         * Volatile so requestSdk, which locks only the request list, sees state changes written
         * under SDK_LOCK.
         */
        @Volatile
        private var moduleState = ModuleState.NONE

        @JvmOverloads
        @JvmStatic
        fun configure(
            config: CdpConfig,
            components: SFMCSdkComponents,
            initializationListener: ((InitializationStatus) -> Unit)? = null
        ) {
            // Redaction is registered before anything else logs, so the app id and endpoint are
            // masked from the first message.
            CdpLogger.setRedactedValues(listOf(config.appId, config.endpoint))

            synchronized(SDK_LOCK) {
                val sdkInstance = instance
                // A new setup starts when there is no instance, when the state is neither READY
                // nor INITIALIZING, or when the config differs. For example, configuring an equal
                // config twice while INITIALIZING leaves the second call to log only.
                if (sdkInstance == null ||
                    !(moduleState == ModuleState.READY || moduleState == ModuleState.INITIALIZING) ||
                    config != sdkInstance.config
                ) {
                    moduleState = ModuleState.INITIALIZING
                    CdpLogger.d(TAG) { "~~ CdpSdk Initialization Started ~~" }
                    // Construction runs on its own thread, so configure returns without waiting
                    // for managers to be built.
                    Thread {
                            val originalName = Thread.currentThread().name
                            Thread.currentThread().name = "CdpSdk_Init"
                            try {
                                // Any previous instance is torn down first, so two instances never
                                // share the storage, session and event managers. The lock keeps
                                // two setup threads from building at once.
                                synchronized(SDK_LOCK) {
                                    // An existing instance is torn down first, so a reconfigure
                                    // with a new config replaces the old managers.
                                    instance?.let { staticTearDown() }
                                    instance = CdpSdk(config, components)
                                    moduleState = ModuleState.READY
                                }
                                // Queued listeners are served in insertion order. One listener's
                                // exception is logged and does not stop delivery to the rest, and
                                // the queue is then cleared.
                                synchronized(SDK_INSTANCE_REQUESTS) {
                                    val it =
                                        SDK_INSTANCE_REQUESTS.iterator()
                                    while (it.hasNext()) {
                                        val r = it.next()
                                        try {
                                            instance?.let { s -> r.deliverSdk(s) }
                                        } catch (tr: Exception) {
                                            CdpLogger.e(TAG, tr) {
                                                "Failure during requestSdk() delivery for $r."
                                            }
                                        }
                                    }
                                    SDK_INSTANCE_REQUESTS.clear()
                                    // Success is reported while the request lock is still held,
                                    // after all queued listeners have their instance.
                                    notifyInitializationStatusListener(initializationListener, true)
                                }
                            } catch (e: IllegalStateException) {
                                // Failure clears the queue too, so waiting listeners are dropped
                                // rather than served later, and the listener hears false.
                                staticTearDown()
                                synchronized(SDK_INSTANCE_REQUESTS) { SDK_INSTANCE_REQUESTS.clear() }
                                notifyInitializationStatusListener(initializationListener, false)
                                CdpLogger.e(TAG, e) { "An error occurred during SDK initialization." }
                            } finally {
                                Thread.currentThread().name = originalName
                                CdpLogger.d(TAG) { "~~ CdpSdk Initialization Complete ~~" }
                            }
                        }
                        .start()
                    SDK_LOCK.notifyAll()
                } else {
                    CdpLogger.d(TAG) { "CdpSdk already configured with $config." }
                    // The listener is answered at once only when READY; a call that arrives during
                    // INITIALIZING is not notified by this call.
                    if (moduleState == ModuleState.READY && initializationListener != null) {
                        initializationListener(CdpSdkInitializationStatus(true))
                    }
                }
            }
        }

        /**
         * Calls the optional listener and logs its exceptions, so a faulty listener cannot abort
         * setup.
         */
        private fun notifyInitializationStatusListener(
            listener: ((InitializationStatus) -> Unit)?,
            isSuccessful: Boolean
        ) {
            listener?.let {
                try {
                    it(CdpSdkInitializationStatus(isSuccessful))
                } catch (e: Exception) {
                    CdpLogger.e(TAG, e) { "Failure notifying initialization status listener $listener." }
                }
            }
        }

        @JvmStatic
        fun requestSdk(listener: CdpReadyListener) {
            val requester = WhenReadyHandler(listener)
            synchronized(SDK_INSTANCE_REQUESTS) {
                when (moduleState) {
                    ModuleState.READY -> {
                        try {
                            // If instance is null despite READY, nothing is delivered and the
                            // handler is not queued.
                            instance?.let { requester.deliverSdk(it) }
                        } catch (tr: Exception) {
                            CdpLogger.e(TAG, tr) { "Failure during requestSdk() delivery for $requester." }
                        }
                    }
                    ModuleState.TENANT_DEPROVISIONED -> {
                        CdpLogger.e(TAG) {
                            "Call to requestSdk ignored. App Id has been deprovisioned"
                        }
                        return
                    }
                    else -> SDK_INSTANCE_REQUESTS.add(requester)
                }
            }
        }

        @JvmStatic
        fun unregisterWhenReadyListener(listener: CdpReadyListener?) {
            if (listener == null) {
                return
            }
            synchronized(SDK_INSTANCE_REQUESTS) {
                SDK_INSTANCE_REQUESTS.removeAll { it.listener == listener }
            }
        }

        @JvmStatic
        fun logLevel(logLevel: LogLevel, logListener: LogListener?) {
            // Level and listener are set together, replacing any earlier listener.
            CdpLogger.setLogLevel(logLevel)
            CdpLogger.setListener(logListener)
        }

        /**
         * Reads the deprovisioned flag before tearing down, clears the instance and pending
         * requests, and leaves moduleState at TENANT_DEPROVISIONED or NONE. After
         * TENANT_DEPROVISIONED, requestSdk refuses new requests.
         */
        internal fun staticTearDown() {
            var tenantDeprovisioned = false
            instance?.let { instance ->
                tenantDeprovisioned = instance.cdpStorageManager.isTenantDeprovisioned()
                instance.tearDown()
                SDK_INSTANCE_REQUESTS.clear()
            }
            instance = null
            moduleState = if (tenantDeprovisioned) {
                ModuleState.TENANT_DEPROVISIONED
            } else {
                ModuleState.NONE
            }
        }
    }
}
