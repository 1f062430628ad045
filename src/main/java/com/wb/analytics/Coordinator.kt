/*
 * Coordinates a set of plug-in SDK modules for analytics. It registers them, loads remote config
 * and schemas, activates the enabled ones in dependency order, and routes events, identity,
 * sessions, consent, age gate, permissions, push and promotions to them. Most public entry points
 * wrap their work in submitJob, which puts a lazy coroutine on mainQueue. A single consumer awaits
 * these jobs one at a time, so flags, session id and the active SDK lists change only in
 * submission order. Callers must run postSetup after construction; finalizeSetup then activates
 * SDKs and sends startup events once config is loaded and a session id exists.
 */
package com.wb.analytics

import com.wb.analytics.config.InitReason
import com.wb.analytics.config.RemoteConfigManager
import com.wb.analytics.consent.BaseConsentManager
import com.wb.analytics.consent.ClientConsentHandler
import com.wb.analytics.consent.ConsentType
import com.wb.analytics.internal.WBAEvent
import com.wb.analytics.permissions.PermissionType
import com.wb.analytics.permissions.PermissionsManager
import com.wb.analytics.review.ReviewManager
import com.wb.analytics.schema.Registry
import com.wb.analytics.session.BaseSessionManager
import com.wb.analytics.session.SessionManager
import com.wb.analytics.storage.Vault
import com.wb.analytics.webview.WebViewManager
import com.wb.util.Log
import com.wb.util.runAndLogException
import io.ktor.http.Url
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.io.buffered
import kotlinx.io.readString
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Takes the vault that persists identity and first-event state, plus the key and init reason used
 * to load config. initDeepLink and initReferrer are replayed through resume handling at the end of
 * each finalizeSetup. gameEventCallback may be null, in which case game events are only logged.
 */
class Coordinator(
    private val vault: Vault,
    val configEncryptionKey: ByteArray,
    val version: String,
    private val initReason: InitReason,
    private val initDeepLink: String?,
    private val initReferrer: String?,
    private val buildConfig: String,
    private val engineVersion: String,
    private val gameEventCallback: ((String, String) -> Unit)?
) : CoroutineScope {
    /**
     * A SupervisorJob means one failing child coroutine does not cancel the scope or its siblings.
     * No dispatcher is given, so coroutines launched here run on Dispatchers.Default.
     */
    private val scope = CoroutineScope(SupervisorJob())
    /**
     * Delegating to scope makes the class itself a CoroutineScope. As a result, the async in
     * submitJob and the launches for event delivery are children of that SupervisorJob.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    val log = Log("Coordinator")
    /**
     * Every registered SDK, active or not, kept in registration order. finalizeSetup tries them in
     * this order on each pass.
     */
    private val allSDKs = ArrayList<BaseSDK>()
    /**
     * Rebuilt by finalizeSetup through registerActiveSDK, like activePromotionProviders and
     * activeSDKs. sendEvent fans out only to the senders listed here.
     */
    private val activeEventSenders = ArrayList<EventSender>()
    private val activePromotionProviders = ArrayList<PromotionProvider>()
    internal val activeSDKs = ArrayList<BaseSDK>()
    /**
     * Names of active SDKs. The activation loop uses them to skip SDKs that are already on and to
     * check dependencies.
     */
    private val activeSDKNames = mutableSetOf<String>()
    /**
     * Each distinct deep link is passed to these observers once; the ReviewManager added in init
     * is the first of them.
     */
    private val deepLinkObservers = ArrayList<DeepLinkObserver>()
    private val config = RemoteConfigManager(this)
    /**
     * These three are set by registerActiveSDK and stay null until an SDK of that type activates.
     * finalizeSetup resets the age gate and session managers to null before each rebuild.
     */
    private var consentManager: BaseConsentManager? = null
    private var ageGateManager: BaseAgeGate? = null
    private var sessionManager: BaseSessionManager? = null
    /**
     * finalizeSetup proceeds only when this is true and coreSessionId is not blank.
     */
    private var configLoaded = false
    private var setupComplete = false
    /**
     * From core config. When true, the session can start on the vault's stored identity without an
     * identify call in this run.
     */
    private var allowStaleIdentity = false
    /**
     * From core config. When true, automatic new sessions on resume or identity change are
     * suppressed.
     */
    private var manualSessionControl = false
    /**
     * Both are cleared by resetIdentity. startupEventsSent marks that core_session_start went out;
     * bootEventsSent marks that agegate_prelaunch went out.
     */
    private var startupEventsSent = false
    private var bootEventsSent = false
    /**
     * Zero means no pause is pending; onResumeInternal clears it back to zero after measuring.
     */
    private var pauseTime: Long = 0
    /**
     * The link that last drove a session decision. lastObservedDeepLink is separate and tracks the
     * last link handed to observers.
     */
    private var lastDeepLink: String? = null
    private var lastObservedDeepLink: String? = null
    /**
     * Basis for timeInSession; setSessionIdInternal resets it whenever the session id changes.
     */
    private var coreSessionStartTime = Platform.getTimeMillis()
    /**
     * Starts as a random id. It becomes the empty string when manual session control holds back
     * setup until setSessionId is called.
     */
    var coreSessionId = Platform.uuid()
        private set
    /**
     * Set by identify. finalizeSetup passes it back into its re-identify call so a rebuild keeps
     * it.
     */
    var gameSessionId: String? = null
    /**
     * Guards game session end, so end_game_session is sent at most once per begin.
     */
    private var inGameSession = false
    private val schemaRegistry: Registry
    private val permissionsManager: PermissionsManager
    val applicationSessionId = Platform.uuid()
    /**
     * Stays empty unless core config supplies a URL, and showOpensourceCredits treats empty as not
     * configured.
     */
    private var opensourceCreditsUrl = ""
    /**
     * Maps a normalized event name to whether it may still be sent while the age gate is not
     * passed. An entry here takes precedence over the schema's own ageGateBypass flag.
     */
    private var ageGateBypassOverrides = mapOf<String, Boolean>()
    /**
     * Set only by an identify with isCurrent true and the gate passed; it is what
     * trySendStartupEvents waits for unless stale identity is allowed.
     */
    private var hasCurrentIdentity = false
    /**
     * Holds the jobs built by submitJob. A capacity of Int.MAX_VALUE is unlimited, so trySend does
     * not fail for being full.
     */
    private val mainQueue = Channel<Deferred<Unit>>(Int.MAX_VALUE)

    /**
     * Reads the vault directly on the caller's thread, without queueing.
     */
    fun hasIdentity(): Boolean {
        return vault.hasIdentity
    }

    init {
        log.level = Log.Level.DEBUG

        log.i("Setting up vault config")
        // The vault is set on the config manager before anything reads config through it.
        config.setVault(vault)

        log.i("Creating registry")
        schemaRegistry = Registry()

        log.i("Creating review manager")
        deepLinkObservers.add(ReviewManager())

        log.i("Creating queue")

        // Run queued jobs one after another
        scope.launch {
            // Each job was created with CoroutineStart.LAZY, so await both starts it and waits for
            // it. The next job therefore starts only after this one ends. Throwables are caught so
            // a failing job is logged and queued as an error string, and the loop keeps running.
            for (job in mainQueue) {
                try {
                    job.await()
                } catch (e: Throwable) {
                    val errorString = "WBASDK Exception $e : ${e.stackTraceToString()}"
                    log.e(errorString)
                    Log.queueExceptionString(errorString)
                }
            }
        }

        // These calls are queued ahead of the refreshIdentity job below, so the registry has
        // install_date and a null game_session_id before identity is pushed.
        setEnrichmentValue("install_date", vault.installDate)
        setEnrichmentValue("game_session_id", null)

        submitJob {
            refreshIdentity()
        }

        // Embedded schemas are registered directly in the constructor rather than through the
        // queue, so they are present before any queued job looks up a schema.
        for (schema in EmbeddedSchemas.schemas) {
            schemaRegistry.register(schema, true)
        }

        permissionsManager = PermissionsManager(this, vault)

        // Built-in SDKs are registered first, so they head allSDKs and are tried first in the
        // activation loop. A later SDK with the same name is ignored.
        registerSDK(WBAEvent())
        registerSDK(AgeGateV1())
        registerSDK(AgeGateV2())
        registerSDK(SessionManager())
    }

    /**
     * Everything here runs as one queued job. Any SDK passed to registerSDK before this job starts
     * is therefore in allSDKs when finalizeSetup walks the list.
     */
    fun postSetup() {
        submitJob {
            log.d("Loading persistent schema directories...")
            // Persistent schema directories are loaded before config so the schemas that SDKs and
            // events rely on already exist.
            vault.forEachPersistentSchemaDirectory {
                loadPersistentSchemaDirectory(it)
            }

            // Add common enrichment fields to the schema registry
            schemaRegistry.setEnrichmentValue("build_type", buildConfig)
            schemaRegistry.setEnrichmentValue("engine_version", engineVersion)
            schemaRegistry.setEnrichmentValue("application_session_id", applicationSessionId)

            // Now that we have all the sdks, loaded the schema, and setup basic enrichment, we can
            // load the config
            config.loadConfig(configEncryptionKey, initReason, buildConfig)
            val coreConfig = config.sdkConfig(CONFIG_CORE_SDK)
            // loadCoreConfig either starts a session id, whose startup-event attempt returns early
            // because setup is not complete, or blanks the id for manual session control.
            loadCoreConfig(coreConfig)

            configLoaded = true

            // If the session id was blanked, this returns without activating anything.
            // setSessionId later calls finalizeSetup again to finish.
            finalizeSetup()
        }
    }

    /**
     * Not queued; it runs on the caller's thread. The first SDK registered under a name wins, and
     * setInternal hands it the vault and this coordinator before it joins allSDKs.
     */
    fun registerSDK(sdk: BaseSDK) {
        for(registered in allSDKs) {
            if (registered.name == sdk.name) {
                log.i("SDK ${registered.name} is already registered. Ignoring new registration.")
                return
            }
        }

        log.i("Registering sdk: ${sdk.name}")
        sdk.setInternal(vault, this)
        allSDKs.add(sdk)
    }

    fun registerSchema(schema: String) {
        submitJob {
            schemaRegistry.register(schema)
        }
    }

    /**
     * The whole send runs as a queued job. Each active sender with a schema for the event gets its
     * own enriched copy, and the actual sends are launched outside the queue.
     */
    fun sendEvent(eventName: String, data: Map<String,Any?>?) {
        submitJob {
            if(activeEventSenders.size == 0) {
                log.i("Coordinator.sendEvent: No event senders available")
            }

            // Normalize the event name based on the schema registry rules, and check first event
            val normalizedEventName = schemaRegistry.normalizeEventName(eventName)
            // Both flags are read before notifyEvent at the end of the job, so they describe the
            // state before this event counts.
            val isFirstEvent = vault.isFirstEvent(normalizedEventName)
            val isFirstDailyEvent = vault.isFirstDailyEvent(normalizedEventName)

            // All events for this method should use the same event id
            val eventId = Platform.uuid()
            var eventHasSender = false
            for (sender in activeEventSenders) {
                val name = sender.name
                // A sender receives the event only if the registry holds a schema for this event
                // name and this sender's name.
                val schema = schemaRegistry.getSchema(normalizedEventName, name)
                if (schema != null) {
                    var shouldDrop = false

                    // Example: if the override map has "x" to false and the gate is not passed,
                    // "x" is dropped even when its schema allows bypass. With "x" to true it is
                    // sent. With the gate passed, an overridden event is never dropped here.
                    if(ageGateBypassOverrides.containsKey(normalizedEventName)) {
                        if(!isAgeGatePassed()) {
                            val bypass = ageGateBypassOverrides[normalizedEventName]!!
                            if (!bypass) {
                                log.i("Coordinator.sendEvent: Dropping event $normalizedEventName for $name due to age gate bypass override")
                                shouldDrop = true
                            }
                        }
                    } else if(!isAgeGatePassed() && !schema.ageGateBypass) {
                        log.i("Coordinator.sendEvent: Dropping event $normalizedEventName for $name due to age gate")
                        shouldDrop = true
                    }

                    if (!shouldDrop) {
                        // Enrichment uses timeInSession at this moment, so every copy gets the
                        // same first-event flags, event id and nearly the same session time.
                        val enrichedData = schemaRegistry.validateAndEnrich(
                            normalizedEventName,
                            schema,
                            data,
                            sender,
                            isFirstEvent,
                            isFirstDailyEvent,
                            eventId,
                            timeInSession
                        )
                        // Launched as its own coroutine, not as a queued job. Backoff waits
                        // therefore do not stall the queue, and sends to different senders run
                        // concurrently.
                        this@Coordinator.launch {
                            sendEventWithBackoff(
                                sender,
                                schema,
                                enrichedData,
                                normalizedEventName,
                                name
                            )
                        }
                        eventHasSender = true
                    }
                }
            }
            // Let the vault know the event was sent
            if (eventHasSender) vault.notifyEvent(normalizedEventName)
        }
    }

    /**
     * Nothing is sent unless the age gate is passed. Only senders whose supportsConversion is true
     * get the event, each with the player id read once at job time.
     */
    fun sendConversionEvent(eventName: String) {
        submitJob {
            if(!isAgeGatePassed()) {
                return@submitJob
            }

            val playerId = schemaRegistry.getPlayerId()
            var eventHasSender = false
            for (sender in activeEventSenders) {
                if (sender.supportsConversion) {
                    val name = sender.name
                    this@Coordinator.launch {
                        sendConversionEventWithBackoff(
                            sender,
                            eventName,
                            playerId,
                            name
                        )
                    }
                    eventHasSender = true
                }
            }
            // Let the vault know the event was sent
            if (eventHasSender) vault.notifyEvent(schemaRegistry.normalizeEventName(eventName))
        }
    }

    /**
     * All of the work runs as one queued job. SDKs and the vault learn the new identity only while
     * the age gate is passed. The registry's identity is refreshed either way, and the call ends
     * by either starting a new session or attempting startup events.
     */
    fun identify(
        playerId: String,
        hydraPublicId: String?,
        playerNetworkPublicId: String?,
        displayName: String?,
        newGameSessionId: String?,
        isCurrent: Boolean,
    ) {
        submitJob {
            log.i("Attempting identify with playerId: $playerId hydra: $hydraPublicId pn $playerNetworkPublicId name: $displayName gs: $newGameSessionId current: $isCurrent age gate: ${isAgeGatePassed()}")
            // The game session id and its enrichment change even when the age gate is not passed.
            gameSessionId = newGameSessionId
            schemaRegistry.setEnrichmentValue("game_session_id", gameSessionId)
            var triggerNewSession = false

            if (isAgeGatePassed()) {
                // Previous ids are captured before notifyIdentify overwrites them in the vault, so
                // they can go into the change event.
                val oldPlayerId = vault.userId
                val oldHydra = vault.hydraPublicId
                val oldPn = vault.playerNetworkPublicId
                // SDKs and the vault receive an empty string rather than null when no display name
                // is given.
                val callName = displayName ?: ""

                for(sdk in activeSDKs) {
                    sdk.identify(playerId, hydraPublicId, playerNetworkPublicId, callName)
                }
                vault.notifyIdentify(
                    playerId,
                    hydraPublicId,
                    playerNetworkPublicId,
                    callName
                )

                // No change event is sent when the id is unchanged, or when the previous id equals
                // the vault's deviceUserId. sendEvent queues its job, so the event is sent after
                // this job ends.
                if(oldPlayerId != playerId && oldPlayerId != vault.deviceUserId) {
                    log.i("Identity change detected $oldPlayerId -> $playerId")

                    val eventData = mutableMapOf<String,Any?>()
                    eventData["prev_player_id"] = oldPlayerId
                    eventData["prev_hydra_public_id"] = oldHydra
                    eventData["prev_player_network_public_id"] = oldPn

                    sendEvent("core_identity_changed", eventData)
                }

                // Example: after startup events were sent for player A with a current identity, an
                // identify for B with isCurrent true and no manual control starts a new session.
                // The very first current identify never does, because hasCurrentIdentity is still
                // false at that point.
                triggerNewSession = isCurrent && hasCurrentIdentity &&
                        startupEventsSent && !manualSessionControl && oldPlayerId != playerId

                if (isCurrent) {
                    hasCurrentIdentity = true
                }
            }

            // Runs after notifyIdentify so the registry picks up the ids just written to the
            // vault.
            refreshIdentity()

            // A new session id leads to trySendStartupEvents(true) through setSessionIdInternal.
            // Otherwise a non-forced attempt sends startup events only if they are still pending.
            if(triggerNewSession) {
                setSessionIdInternal(Platform.uuid())
            } else {
                trySendStartupEvents(false)
            }
        }
    }

    /**
     * Not queued. Clearing these flags makes the next startup attempt resend agegate_prelaunch,
     * then hold core_session_start until a new current identity arrives.
     */
    fun resetIdentity() {
        hasCurrentIdentity = false
        startupEventsSent = false
        bootEventsSent = false
    }

    /**
     * A session already running is ended first within the same job, so end_game_session is queued
     * before the new begin.
     */
    fun beginSession(sessionId: String, data: Map<String,Any?>?) {
        submitJob {
            if (inGameSession) {
                endSessionInternal(data)
            }

            if (sessionId.isEmpty()) {
                // An empty id is replaced by a random uuid.
                setEnrichmentValue("game_session_id", Platform.uuid())
            } else {
                setEnrichmentValue("game_session_id", sessionId)
            }

            inGameSession = true
            // The enrichment job was queued just before this event's job, so the event carries the
            // new game_session_id.
            sendEvent("begin_game_session", data)
        }
    }

    fun endSession(data: Map<String,Any?>?) {
        submitJob {
            endSessionInternal(data)
        }
    }

    /**
     * Called inline from beginSession's job and queued from endSession. inGameSession keeps it
     * from sending a second end.
     */
    private fun endSessionInternal(data: Map<String,Any?>?) {
        if (inGameSession) {
            sendEvent("end_game_session", data)
            setEnrichmentValue("game_session_id", null)
            inGameSession = false
        }
    }

    /**
     * Builds the map on the caller's thread, prefixing each source's keys, such as "vault." or
     * "sdk.<name>.". It tries up to three times. The map is not cleared between attempts, so keys
     * from a failed attempt remain, and after three failures it returns whatever was gathered.
     */
    fun debugInformation(): Map<String,String> {
        val result = HashMap<String,String>()
        for (attempt in 3 downTo 1) {
            try {
                // Get enrichment data (schema registry)
                val enrichmentData = schemaRegistry.debugInformation()
                for ((key, value) in enrichmentData) {
                    result["enrichment.$key"] = value
                }

                // Add vault debug info
                val vaultInfo = vault.debugInformation()
                for ((key, value) in vaultInfo) {
                    result["vault.$key"] = value
                }

                // Add permissions debug info
                val permInfo = permissionsManager.debugInformation()
                for ((key, value) in permInfo) {
                    result["perm.$key"] = value
                }

                // Add sdk debug info
                result["time_in_session"] = timeInSession.toString()

                // Covers every registered SDK, including inactive ones, and each contributes its
                // version plus its own keys.
                for(sdk in allSDKs) {
                    val sdkInfo = sdk.debugInformation()
                    val sdkKey = "sdk.${sdk.name}"
                    result["$sdkKey.version"] = sdk.version
                    for ((key, value) in sdkInfo) {
                        result["$sdkKey.$key"] = value
                    }
                }

                // Add the device information
                val deviceInfo = deviceInformation()
                for ((key, value) in deviceInfo) {
                    result["di.$key"] = value
                }

                // Success, return the result
                return result
            } catch (e: Exception) {
                val errorString = "Failed to get debug information: ${e.stackTraceToString()}"
                log.e(errorString)
                Log.queueErrorString(errorString)
            }
        }

        return result
    }

    /**
     * Requests are queued, while hasPermission and shouldRequestPermission below answer directly
     * from the permissions manager.
     */
    fun requestPermission(perm: PermissionType) {
        submitJob {
            permissionsManager.requestPermission(perm)
        }
    }

    fun hasPermission(perm: PermissionType): Boolean {
        return permissionsManager.hasPermission(perm)
    }

    fun shouldRequestPermission(perm: PermissionType): Boolean {
        return permissionsManager.shouldRequestPermission(perm)
    }

    /**
     * Logs on the caller's thread and hands the message to handleBroadcast through the queue.
     */
    fun broadcastMessage(message: String, data: Map<String,Any?>?) {
        log.i("Received broadcast message: $message with $data")
        submitJob {
            handleBroadcast(message, data)
        }
    }

    private fun debugReset() {
        vault.reset()
    }

    /**
     * "reset" clears the vault immediately on the caller's thread. "except" queues
     * debugControlException, and the web commands open a debug web view. Every message, known or
     * not, is then forwarded through the queue to debugControlBroadcast.
     */
    fun debugControl(message: String, data: Map<String,Any?>?) {
        log.i("Received debug control message: $message with $data")

        // Handle special events for development testing
        when (message) {
            "reset" -> {
                debugReset()
            }
            "error" -> {
                val errorString = "ERROR TEST"
                log.e(errorString)
                Log.queueErrorString(errorString)
            }
            "except" -> {
                submitJob {
                    debugControlException()
                }
            }
            "web.open" -> {
                WebViewManager.open("debug", "https://games.example")
            }
            "web.open2" -> {
                WebViewManager.open("debug", "https://google.com")
            }
            "web.openContents" -> {
                WebViewManager.openContents("debug", "<html><button onClick=\"wbasdk.close()\">Close!</button></html>")
            }
            else -> {}
        }

        // Forward the message to the debug control handler
        submitJob {
            debugControlBroadcast(message, data)
        }
    }

    /**
     * These three fall back to Unknown, false and false while no age gate manager is active.
     * isAgeGatePassed is false at that point, so age-gated events and SDKs stay off.
     */
    fun getAgeGateStatus(): AgeGateStatus {
        return ageGateManager?.ageGateStatus ?: AgeGateStatus.Unknown
    }

    fun isAgeGateInitialized(): Boolean {
        return ageGateManager?.ageGateInitialized ?: false
    }

    fun isAgeGatePassed(): Boolean {
        return ageGateManager?.ageGatePassed ?: false
    }

    /**
     * Runs directly on the caller's thread and does nothing without an age gate manager. Active
     * SDK lists change only when reEvaluateAgeGate rebuilds them.
     */
    fun setAgeGate(
        ageGateCountry: String,
        ageGateThreshold: Int,
        ageGatePassed: Boolean,
    ) {
        runAndLogException(log) {
            ageGateManager?.setAgeGate(ageGateCountry, ageGateThreshold, ageGatePassed)
        }
    }

    fun setAgeGateAge(age: Int) {
        runAndLogException(log) {
            ageGateManager?.setAge(age)
        }
    }

    /**
     * Queued. It does nothing until the gate is initialized and the vault reports that the result
     * differs from what it has stored. Only then does it refresh identity, force a full SDK
     * rebuild and send agegate_result.
     */
    fun reEvaluateAgeGate() {
        submitJob {
            if(!isAgeGateInitialized()) {
                return@submitJob
            }

            // Despite the "old" names, these are read from the current manager at the start of the
            // job, before the rebuild replaces it.
            val oldAgeGatePassed = isAgeGatePassed()
            val oldAgeGateManager = ageGateManager?.name
            val oldBehaviorName = ageGateManager?.ageGateBehavior?.toString()
            val oldAgeGateThreshold = ageGateManager?.ageGateThreshold
            val oldAgeGateRegion = ageGateManager?.ageGateRegion
            val oldAgeGateCountry = ageGateManager?.ageGateCountry

            val changed = vault.notifyAgeGate(
                isAgeGatePassed(),
                oldAgeGateCountry,
                oldAgeGateRegion,
                oldAgeGateThreshold,
                oldBehaviorName
            )

            if(!changed) {
                return@submitJob
            }

            refreshIdentity()
            // force=true rebuilds the active SDKs even though setup is complete, so SDKs with an
            // age gate requirement follow the new result.
            finalizeSetup(true)

            sendEvent(
                "agegate_result",
                mapOf(
                    "agegate_country" to oldAgeGateCountry,
                    "agegate_region" to oldAgeGateRegion,
                    "agegate_threshold" to oldAgeGateThreshold,
                    "agegate_behavior" to oldBehaviorName,
                    "agegate_manager" to oldAgeGateManager,
                    "agegate_passed" to oldAgeGatePassed
                )
            )
        }
    }

    /**
     * Queued, so code already inside a job sees the value only after its own job ends. Jobs that
     * need a value at once call schemaRegistry.setEnrichmentValue directly instead.
     */
    fun setEnrichmentValue(key: String, value: Any?) {
        submitJob {
            schemaRegistry.setEnrichmentValue(key, value)
        }
    }

    /**
     * Direct, not queued. It returns true as soon as any registered SDK, active or not, reports a
     * message showing.
     */
    fun isShowingMessage(): Boolean {
        for(sdk in allSDKs) {
            if (sdk.isShowingMessage()) {
                return true
            }
        }

        return false
    }

    /**
     * The pause time is recorded inside the job, and onResumeInternal later measures from it.
     */
    fun onPause() {
        submitJob {
            pauseTime = Platform.getTimeMillis()
            log.i("Paused at {$pauseTime}")

            for(sdk in activeSDKs) {
                sdk.onPause()
            }
        }
    }

    fun onResume(deepLink: String?, referrer: String?) {
        submitJob {
            onResumeInternal(deepLink, referrer)
        }
    }

    /**
     * If the link has a "_dl" query parameter, its value is returned; otherwise the link comes
     * back unchanged. A null link returns null.
     */
    private fun parseDeepLink(deepLink: String?): String? {
        if (deepLink != null) {
            val url = Url(deepLink)
            url.parameters["_dl"]?.let {
                return it
            }
        }
        return deepLink
    }

    /**
     * Runs inside the job queued by onResume, or inline at the end of finalizeSetup with the deep
     * link passed in at construction. It decides whether to start a new session, records the link,
     * notifies observers and refreshes permissions.
     */
    private fun onResumeInternal(originalDeepLink: String?, referrer: String?) {
        val deepLink = parseDeepLink(originalDeepLink)

        // The embedded link is queued for resumeDeepLink, so it is handled after this job. The
        // rest of this pass works on the embedded link as well.
        if (deepLink != null && deepLink != originalDeepLink) {
            submitJob {
                resumeDeepLink(deepLink)
            }

            log.i("Submitting new deep link for $originalDeepLink as it has embedded link $deepLink")
        }

        log.i("Resume called with $deepLink from $referrer. Last link: $lastDeepLink. Last observed link: $lastObservedDeepLink")

        // A link that fails to parse leaves ignoreThisLink false, so it can still force a new
        // session.
        var ignoreThisLink = false
        if (deepLink != null) {
            try {
                val dlUrl = Url(deepLink)
                ignoreThisLink = dlUrl.parameters.contains("no_wbasdk_session") ||
                        dlUrl.parameters.contains("new_wbasdk_session", "false") ||
                        dlUrl.parameters.contains("new_wbasdk_session", "0") ||
                        dlUrl.parameters.contains("_dl") ||
                        deepLink.startsWith("mcsdk:") ||
                        deepLink.contains("/internal/")
                if(ignoreThisLink) {
                    log.i("Not forcing a new session for deep link: $deepLink")
                }
            } catch (e: Exception) {
                val errorString = "Unparseable deep link: $deepLink"
                log.e(errorString)
                Log.queueErrorString(errorString)
            }
        }

        var forceNewSession = false

        // Force a new session if the deep link has changed
        if (deepLink != lastDeepLink && !ignoreThisLink) {
            forceNewSession = true
            log.i("Coordinator forcing new session on resume due to deep link change: $lastDeepLink => $deepLink")
        }

        // Force a new session if we've paused for a long time
        val currentTime = Platform.getTimeMillis()
        // Example: paused at 1,000,000 ms and resumed at 1,700,000 ms gives a delta of 700,000,
        // which is above 600,000 and forces a new session. A delta of 300,000 keeps the current
        // one.
        if (!forceNewSession && pauseTime != 0L) {
            val pauseDelta = currentTime - pauseTime
            if (pauseDelta > MAX_PAUSE_TIME) {
                forceNewSession = true
                log.i("Resuming after ${pauseDelta}ms, more than ${MAX_PAUSE_TIME}ms. Forcing new session")
            } else {
                log.i("Resumed after ${pauseDelta}ms, less than ${MAX_PAUSE_TIME}ms. Not forcing new session. ct: $currentTime pt: $pauseTime sst: $coreSessionStartTime tis: $timeInSession")
            }
            pauseTime = 0
        }

        // Create a session event if we need to force a new session, or if we haven't sent
        // startup events yet.  There shouldn't be a race condition here, as this runs on the
        // coordinator to prevent multiple deep links from messing this up
        if (forceNewSession || !startupEventsSent) {
            // lastDeepLink changes only on this path, that is, when a session is forced or startup
            // events are still pending.
            setEnrichmentValue(DEEP_LINK_URL_FIELD, deepLink)
            setEnrichmentValue(REFERRER_URL_FIELD, referrer)
            lastDeepLink = deepLink

            // Before startup events have gone out, an unforced pass keeps the existing session id.
            // Manual session control blocks new ids even when forced.
            if (startupEventsSent || forceNewSession) {
                if (!manualSessionControl) {
                    setSessionIdInternal(Platform.uuid())
                } else {
                    log.i("Aborting new session due to manual session control")
                }
            }
        }

        // Only send an event if we have an actual deep link value
        if (deepLink != null) {
            // The event reports the link as originally received, not the extracted "_dl" value.
            sendEvent(
                "core_deep_link_opened", mapOf(
                    DEEP_LINK_URL_FIELD to originalDeepLink,
                    REFERRER_URL_FIELD to referrer
                )
            )
        }

        // The deep link has been processed for the sdk, run it through the observers
        if (deepLink != null && deepLink != lastObservedDeepLink) {
            try {
                val url = Url(deepLink)
                for (observer in deepLinkObservers) {
                    try {
                        observer.onDeepLink(url)
                    } catch (e: Exception) {
                        val errorString = "Exception observing deep link: $e"
                        log.e(errorString)
                        Log.queueErrorString(errorString)
                    }
                }
            } catch (e: Exception) {
                val errorString = "Unparseable deep link: $deepLink"
                log.e(errorString)
                Log.queueErrorString(errorString)
            }
            lastObservedDeepLink = deepLink
        }

        // Statuses are refreshed inline, and onPermissionChange then queues its job after this
        // one.
        permissionsManager.updateAllStatuses()
        onPermissionChange()

        for(sdk in activeSDKs) {
            sdk.onResume()
        }
    }

    /**
     * Tracking data is refreshed before reading the advertising id, and the enrichment is set
     * directly inside the job. Then every registered SDK, active or not, is told.
     */
    fun onPermissionChange() {
        submitJob {
            Platform.refreshTrackingData()

            schemaRegistry.setEnrichmentValue(DI_ADVERTISING_ID_FIELD, Platform.ADVERTISING_ID)

            for (sdk in allSDKs) {
                sdk.onPermissionChange()
            }
        }
    }

    /**
     * Push payloads go only to active SDKs that implement PushHandler; inactive ones are skipped.
     */
    fun onPushNotificationReceived(data: Any?) {
        submitJob {
            log.i("Received push notification: $data")

            for (sdk in activeSDKs) {
                if (sdk is PushHandler) {
                    sdk.onPushNotificationReceived(data)
                }
            }
        }
    }

    fun onPushNotificationToken(tok: Any?) {
        submitJob {
            log.i("New push notification token: $tok")

            for (sdk in activeSDKs) {
                if (sdk is PushHandler) {
                    sdk.onPushNotificationToken(tok)
                }
            }

            // A null token is still passed to the SDKs, but the game callback fires only for a
            // non-null token, after it is decoded.
            if(tok != null) {
                sendGameEvent("push_notification_token", Platform.decodePushToken(tok))
            }
        }
    }

    /**
     * Runs directly on the caller's thread. debugInformation reuses this map under the "di."
     * prefix.
     */
    fun deviceInformation(): Map<String,String> {
        val result = HashMap<String,String>()

        result[DI_LOCALE_FIELD] = Platform.OS_LOCALE
        result[DI_APP_SET_ID_FIELD] = Platform.APP_SET_ID
        result[DI_DEVICE_ID_FIELD] = Platform.DEVICE_ID
        result[DI_ADVERTISING_ID_FIELD] = Platform.ADVERTISING_ID
        result[DI_APP_NAME_FIELD] = Platform.APP_NAME
        result[DI_APP_VERSION_FIELD] = Platform.VERSION
        result[DI_BUILD_VERSION_FIELD] = Platform.VERSION
        result[DI_BUILD_NUMBER_FIELD] = Platform.BUILD_ID.toString()
        result[DI_DEVICE_MODEL_FIELD] = Platform.MODEL_NAME
        result[DI_DEVICE_MAKE_FIELD] = Platform.BRAND_NAME
        result[DI_OS_COUNTRY_FIELD] = Platform.OS_COUNTRY
        result[DI_OS_LANGUAGE_FIELD] = Platform.OS_LANGUAGE
        result[DI_APP_SESSION_ID_FIELD] = applicationSessionId

        val iosTrackingFieldName =
            permissionsManager.fieldName(PermissionType.PLATFORM_TRACKING)
        // An empty field name means the permissions manager has no platform tracking field, so no
        // status is added.
        if (iosTrackingFieldName.isNotEmpty()) {
            val iosTrackingStatus = permissionsManager.status(PermissionType.PLATFORM_TRACKING)
            result[iosTrackingFieldName] = iosTrackingStatus
        }

        // Country falls back from the consent manager to the age gate manager to the OS country.
        // Region falls back to the age gate, then to an empty string.
        val cmCountry = consentManager?.country ?: (ageGateManager?.ageGateCountry ?: Platform.OS_COUNTRY)
        result[DI_CONSENT_COUNTRY] = cmCountry

        val cmRegion = consentManager?.region ?: (ageGateManager?.ageGateRegion ?: "")
        result[DI_CONSENT_REGION] = cmRegion

        val smCountry = sessionManager?.sessionCountry ?: Platform.OS_COUNTRY
        result[DI_SESSION_COUNTRY] = smCountry

        val smRegion = sessionManager?.sessionRegion ?: ""
        result[DI_SESSION_REGION] = smRegion

        return result
    }

    /**
     * Without a consent manager this returns an empty map, and the queued consent calls below do
     * nothing.
     */
    fun getConsents(): Map<String,Boolean> {
        return consentManager?.stringConsents ?: HashMap<String,Boolean>()
    }

    fun showConsentScreen(force: Boolean) {
        submitJob {
            consentManager?.showConsentScreen(force)
        }
    }

    fun showConsentPreferences() {
        submitJob {
            consentManager?.showConsentPreferences()
        }
    }

    fun setConsent(consent: ConsentType, value: Boolean) {
        submitJob {
            consentManager?.setConsent(consent, value)
        }
    }

    fun hasConsent(consent: ConsentType): Boolean {
        return consentManager?.hasConsented(consent) ?: false
    }

    /**
     * Each promotion call is queued and sent to every active provider, not just the first one.
     */
    fun showPromotion(promotionName: String) {
        submitJob {
            for (provider in activePromotionProviders) {
                provider.showPromotion(promotionName)
            }
        }
    }

    fun loadPromotion(promotionName: String) {
        submitJob {
            for (provider in activePromotionProviders) {
                provider.loadPromotion(promotionName)
            }
        }
    }

    fun loadPromotion(promotionName: String, x: Float, y: Float, w: Float, h: Float) {
        submitJob {
            for (provider in activePromotionProviders) {
                provider.loadPromotion(promotionName, x, y, w, h)
            }
        }
    }

    fun endPromotion(promotionName: String) {
        submitJob {
            for (provider in activePromotionProviders) {
                provider.endPromotion(promotionName)
            }
        }
    }

    /**
     * Direct, not queued. It returns true at the first provider that reports ready. Anything
     * thrown is logged and the result is false.
     */
    fun isPromotionReady(promotionName: String) : Boolean {
        try {
            for (provider in activePromotionProviders) {
                if (provider.isPromotionReady(promotionName)) {
                    return true
                }
            }
        } catch (e: Throwable) {
            val errorString = "Error calling isPromotionReady $e"
            log.e(errorString)
            Log.queueErrorString(errorString)
        }
        return false
    }

    /**
     * Runs on the caller's thread, not through the queue. The directory is loaded now only when
     * the vault reports it as new; stored directories are loaded again by postSetup.
     */
    fun addPersistentSchemaPath(directory: String) {
        log.d("Attempting to add persistent schema directory $directory")
        val isNew = vault.addPersistentSchemaDirectory(directory)
        if(isNew) loadPersistentSchemaDirectory(directory)
    }

    /**
     * Only the vault's list changes. Schemas already registered from the directory stay in the
     * registry.
     */
    fun removePersistentSchemaPath(directory: String) {
        log.d("Attempting to remove persistent schema directory $directory")
        vault.removePersistentSchemaDirectory(directory)
    }

    /**
     * A missing or empty directory is reported and nothing is loaded. Each file is checked
     * separately, and any file whose name does not end in ".avsc" is reported and skipped.
     */
    fun loadPersistentSchemaDirectory(directory: String) {
        log.d("Attempting to load persistent schema directory $directory")
        // Load the persistent schema directory
        val schemaPath = Path(directory)
        if (!SystemFileSystem.exists(schemaPath)) {
            val errorString = "Schema directory $directory does not exist"
            log.e(errorString)
            Log.queueErrorString(errorString)
            return
        }

        val schemaFiles = SystemFileSystem.list(schemaPath)
        if (schemaFiles.isEmpty()) {
            val errorString = "Schema directory $directory is empty"
            log.e(errorString)
            Log.queueErrorString(errorString)
            return
        }

        var loadedCount = 0
        for (schemaFile in schemaFiles) {
            log.d("Checking persistent schema path: [$schemaFile]")

            // Relative entries are resolved before the extension check.
            val absolutePath = if(!schemaFile.isAbsolute) SystemFileSystem.resolve(schemaFile) else schemaFile

            if (!absolutePath.name.endsWith(".avsc")) {
                val errorString = "Schema directory $directory contains non-schema file ${absolutePath.name}"
                log.e(errorString)
                Log.queueErrorString(errorString)
                continue
            }

            val schemaContent = SystemFileSystem.source(Path(schemaFile)).buffered().use { it.readString() }
            // The file's whole text is registered as one schema, and loadedCount only counts files
            // that reached this point.
            schemaRegistry.register(schemaContent, true)
            loadedCount++
        }

        log.d("Loaded $loadedCount schemas from pesistent directory $directory")
    }

    /**
     * Queued; the data map is handed unchanged to every active SDK.
     */
    fun onInternalData(data: Map<String, Any?>) {
        submitJob {
            for (sdk in activeSDKs) {
                sdk.onInternalData(data)
            }
        }
    }

    fun showOpensourceCredits() {
        submitJob {
            if (opensourceCreditsUrl.isNotEmpty()) {
                log.i("Showing open source credits from ${opensourceCreditsUrl}")
                WebViewManager.open("oss", opensourceCreditsUrl)
            } else {
                log.i("No open source credits URL available")
            }
        }
    }

    /**
     * Not queued itself; the calls shown here make it from inside jobs. It pushes the age gate
     * country and the vault's current ids into the registry.
     */
    fun refreshIdentity() {
        schemaRegistry.identify(
            ageGateManager?.ageGateCountry,
            vault.deviceUserId,
            vault.userId,
            vault.hydraPublicId,
            vault.playerNetworkPublicId,
            vault.displayName
        )
    }

    /**
     * Creates the block as a lazy async in this scope, so it does not start until the queue
     * consumer awaits it. Jobs therefore run one at a time, in the order submitted.
     */
    fun submitJob(block : suspend CoroutineScope.() -> Unit) {
        val d = async(EmptyCoroutineContext, CoroutineStart.LAZY, block)
        mainQueue.trySend(d)
    }

    /**
     * Activates SDKs once config is loaded and a session id exists. It then re-identifies, replays
     * the initial deep link and sends startup and initialization events. force re-runs everything
     * after setup is complete, which reEvaluateAgeGate relies on.
     */
    suspend fun finalizeSetup(force: Boolean = false) {
        // Mechanism to ensure we don't double finalize setup
        if (setupComplete && !force) {
            return
        }

        // Check to see if core is done with setup
        var setupJobsComplete = true
        if (!configLoaded) {
            log.i("Finalize Setup: Waiting for config to finish loading")
            setupJobsComplete = false
        }
        if(coreSessionId.isBlank()) {
            log.i("Finalize Setup: Waiting for session id")
            setupJobsComplete = false
        }

        if (!setupJobsComplete) {
            return
        }

        log.i("Finalize Setup: All setup jobs complete. Force: $force")

        // We are done with setup, shut down any existing SDKs
        val permanentSDKs = ArrayList<BaseSDK>()
        val sdksToShutdown = ArrayList<BaseSDK>(activeSDKs)
        for(sdk in sdksToShutdown) {
            if(sdk.permanent) {
                log.i("SDK ${sdk.name} is permanent, skipping shutdown")
                permanentSDKs.add(sdk)
            } else {
                log.i("SDK ${sdk.name} shutting down")
                sdk.shutdown()
            }
        }
        activeEventSenders.clear()
        activePromotionProviders.clear()
        activeSDKs.clear()
        activeSDKNames.clear()

        // Loop through our SDKs and boot all the ones we need
        var clientConsentHandler: ClientConsentHandler? = null
        var shouldLoop: Boolean

        // Cleared so the loop assigns them again. Until an age gate SDK activates, isAgeGatePassed
        // is false and isAgeGateInitialized is false.
        ageGateManager = null
        sessionManager = null

        // Example: with B depending on A and B listed first, pass one marks B DEPENDENCY and
        // activates A. Pass two activates B, and pass three activates nothing, which ends the
        // loop. An SDK rejected for the age gate before the gate activates is retried on the next
        // pass.
        do {
            shouldLoop = false
            for (sdk in ArrayList(allSDKs)) {
                if (!activeSDKNames.contains(sdk.name)) {
                    // UNSET_OR_PASSED blocks an SDK only when the gate is initialized and not
                    // passed. PASSED blocks it whenever the gate is not passed, including before
                    // it is initialized.
                    if ((sdk.ageGateRequirement == BaseSDK.AgeGateRequirement.UNSET_OR_PASSED) && !isAgeGatePassed() && isAgeGateInitialized()) {
                        sdk.disabledReason = BaseSDK.DisabledReason.AGE_GATE
                    } else if ((sdk.ageGateRequirement == BaseSDK.AgeGateRequirement.PASSED) && !isAgeGatePassed()) {
                        sdk.disabledReason = BaseSDK.DisabledReason.AGE_GATE
                    } else {
                        // Check to see if it's enabled
                        val sdkConfig = config.sdkConfig(sdk.name)
                        val enabledElement = sdkConfig["enabled"]
                        // "enabled" must be present and true. A missing key or false marks the SDK
                        // CONFIG.
                        if (enabledElement != null && enabledElement.jsonPrimitive.boolean) {
                            // Now check to see if all dependencies are loaded
                            var dependencyMissing: String? = null
                            // The first missing dependency is logged. continue moves on to the
                            // next SDK, which leaves this one for a later pass.
                            for (dependency in sdk.dependencies) {
                                if (!activeSDKNames.contains(dependency)) {
                                    dependencyMissing = dependency
                                    break
                                }
                            }
                            if (dependencyMissing != null) {
                                log.i("SDK ${sdk.name} waiting for dependency $dependencyMissing")
                                sdk.disabledReason = BaseSDK.DisabledReason.DEPENDENCY
                                continue
                            }

                            try {
                                // Configure the log level of the sdk
                                val logLevelName = sdkConfig.getStringValue("log_level", "INFO")
                                // valueOf throws on an unknown level name. The catch below then
                                // skips the SDK for this pass.
                                val level = Log.Level.valueOf(logLevelName)

                                // Setup init info
                                val initInfo =
                                    vault.getSDKInitInfo(version, sdk.name, initReason, level)

                                // Initialize the SDK, if it hasn't been initialized yet
                                if (!permanentSDKs.contains(sdk)) {
                                    val sdkConfig = config.sdkConfig(sdk.name)
                                    // A gate may resolve in init: the game, told age_gate_ready, must find it.
                                    if (sdk is BaseAgeGate && ageGateManager == null) ageGateManager = sdk
                                    sdk.init(initInfo, sdkConfig)
                                    vault.notifySDKInit(sdk.name)
                                } else {
                                    log.i("SDK ${sdk.name} is permanent and already initialized")
                                }

                                // Add the SDK to the proper lists
                                clientConsentHandler =
                                    registerActiveSDK(sdk, clientConsentHandler)

                                // Since we've added an SDK, we should run the loop again
                                // in case there's a dependency for this new SDK
                                shouldLoop = true

                            } catch (e: Throwable) {
                                // An SDK whose init or config throws stays inactive and keeps its
                                // previous disabledReason. A later pass tries it again only if
                                // another SDK activated.
                                val errorString =
                                    "WBASDK Unable to initialize ${sdk.name}, skipping. Exception: $e ${e.stackTraceToString()}"
                                log.e(errorString)
                                Log.queueErrorString(errorString)
                            }
                        } else {
                            // The SDK was marked as not enabled
                            sdk.disabledReason = BaseSDK.DisabledReason.CONFIG
                        }
                    }
                }
            }
        } while (shouldLoop)

        // Let the consent manager know who's in charge now, and print out an error if there
        // are any new handlers and there isn't a consent manager
        if (clientConsentHandler != null) {
            if (consentManager != null) {
                consentManager!!.setClientHandler(clientConsentHandler)
            } else {
                val errorString = "A consent client handler (${clientConsentHandler.name}) was set, but no consent manager"
                log.e(errorString)
                Log.queueErrorString(errorString)
            }
        }

        // Log out any disabled sdks
        for(sdk in allSDKs) {
            if(sdk.disabledReason != BaseSDK.DisabledReason.NONE) {
                log.i("SDK ${sdk.name} disabled due to ${sdk.disabledReason}")
            }
        }

        // Now that all systems are initialized, check to see if there are any permanent SDKs
        // that should be disabled
        val toRemove = mutableSetOf<String>()
        // Permanent SDKs that did not reactivate this time are shut down here, since they were not
        // shut down earlier.
        for (sdk in ArrayList(permanentSDKs)) {
            if (sdk.disabledReason != BaseSDK.DisabledReason.NONE) {
                log.i("Permanent SDK ${sdk.name} is shutting down due to ${sdk.disabledReason}")
                sdk.shutdown()
                toRemove.add(sdk.name)
            }
        }
        permanentSDKs.removeAll { toRemove.contains(it.name) }

        // If we have an identity, identify again with it
        if (vault.hasIdentity) {
            // Queued with isCurrent false, so it does not set hasCurrentIdentity or trigger a new
            // session.
            identify(
                vault.userId,
                vault.hydraPublicId,
                vault.playerNetworkPublicId,
                vault.displayName,
                gameSessionId,
                false
            )
        }

        // Setup the permissions manager
        permissionsManager.setup()

        // Mark that we're operating now
        setupComplete = true

        // Make sure to initialize any deep links that were opened before setup was complete
        onResumeInternal(initDeepLink, initReferrer)

        // Try to send the startup events
        trySendStartupEvents(false)

        // If we activated any new sdks, send the initialized event
        for(sdk in activeSDKs) {
            // Permanent SDKs are skipped; they were initialized in an earlier finalize and keep
            // running.
            if (!permanentSDKs.contains(sdk)) {
                sendEvent("wb_sdk_initialized", mapOf("sdk_version" to sdk.version, "sdk_name" to sdk.name))
            }
        }

        // Send the wbasdk_initialized event as well
        sendEvent("wb_sdk_initialized", mapOf("sdk_version" to version, "sdk_name" to "wbasdk"))

        // Tell the game that initialization is complete
        sendGameEvent("init_complete", "")
    }

    /**
     * One SDK can fill several roles at once. It returns the incoming handler, or this SDK if it
     * is a ClientConsentHandler.
     */
    private fun registerActiveSDK(
        sdk: BaseSDK,
        handlerIn: ClientConsentHandler?,
    ): ClientConsentHandler? {
        var handler = handlerIn

        // If it's an event sender, add it to the list
        if (sdk is EventSender) {
            log.i("SDK ${sdk.name} is an event sender")
            activeEventSenders.add(sdk)
        }

        // If it's a promotion provider add it to the list
        if (sdk is PromotionProvider) {
            log.i("SDK ${sdk.name} is a promotion provider")
            activePromotionProviders.add(sdk)
        }

        // If it's a consent plugin, set the consent plugin
        if (sdk is BaseConsentManager) {
            log.i("SDK ${sdk.name} is now the consent manager")
            consentManager = sdk
        }

        // If it's a BaseAgeGate, set the age gate manager
        if (sdk is BaseAgeGate) {
            // When two age gate SDKs activate, the later one becomes the manager and an error is
            // logged. The session manager below follows the same rule.
            if (ageGateManager != null && ageGateManager != sdk) {
                val errorString =
                    "Encountered plugin of type BaseAgeGate, but ageGateManager already set.  Config is broken.  Taking most recent plugin as ageGateManager."
                log.e(errorString)
                Log.queueErrorString(errorString)
            }

            log.i("SDK ${sdk.name} is now the age gate manager")
            ageGateManager = sdk
        }

        // If it's a BaseSessionManager, set the session manager
        if (sdk is BaseSessionManager) {
            if (sessionManager != null && sessionManager != sdk) {
                val errorString =
                    "Encountered plugin of type BaseSessionManager, but sessionManager already set.  Config is broken.  Taking most recent plugin as sessionManager."
                log.e(errorString)
                Log.queueErrorString(errorString)
            }

            log.i("SDK ${sdk.name} is now the session manager")
            sessionManager = sdk
        }

        // If it can handle client ids, keep track of it
        if (sdk is ClientConsentHandler) {
            log.i("SDK ${sdk.name} is the client consent handler")
            handler = sdk
        }

        // Finalize by adding the sdk to active sdks
        activeSDKs.add(sdk)
        activeSDKNames.add(sdk.name)
        // NONE is the mark finalizeSetup checks afterwards, both to log disabled SDKs and to shut
        // down permanent ones.
        sdk.disabledReason = BaseSDK.DisabledReason.NONE
        log.i("SDK ${sdk.name} initialized")

        return handler
    }

    /**
     * Sends agegate_prelaunch once per reset or forced call, then core_session_start and possibly
     * core_install once an identity allows it. Nothing is sent before setup completes or during a
     * background init.
     */
    private fun trySendStartupEvents(force: Boolean) {
        // Don't run this if we aren't done with setup
        if (!setupComplete) {
            log.i("Delaying startup events, setup not finalized")
            return
        }

        // Don't run this in the background
        if ((startupEventsSent && !force) || initReason == InitReason.BACKGROUND) {
            return
        }

        // If we are in a full reset or we have not sent the first boot event, send the boot event
        if (!bootEventsSent || force) {
            sendEvent(
                "agegate_prelaunch", mapOf(
                    "agegate_country" to ageGateManager?.ageGateCountry,
                    "agegate_threshold" to ageGateManager?.ageGateThreshold,
                    "agegate_passed" to isAgeGatePassed()
                )
            )

            bootEventsSent = true
        }

        // If we don't have an identity yet, don't send the core_session_start until we do
        if (!vault.hasIdentity || (!allowStaleIdentity && !hasCurrentIdentity)) {
            log.i("Delaying startup events. No identity has been set yet")
            return
        }

        // Build the eventData and send the session start event
        val eventData = HashMap<String,Any?>()
        eventData["push_opt_in_status"] = permissionsManager.hasPermission(PermissionType.PUSH_NOTIFICATION)
        sendEvent("core_session_start", eventData)

        // See if this is the install event.  Don't send it if we haven't completed age gating
        if (vault.isFirstEvent("core_install") && isAgeGatePassed()) {
            sendEvent("core_install", null)
        }

        // Marked as sent as soon as the events are queued, not when delivery finishes.
        startupEventsSent = true
    }

    /**
     * Seconds since the current session began. For example, 2500 ms elapsed gives 2.5.
     */
    private val timeInSession: Float
        get() = (Platform.getTimeMillis() - coreSessionStartTime).toFloat() / 1000.0f

    /**
     * Reads the core section of the config; missing keys fall back to false or an empty value.
     * Either way it leaves a session id decision behind.
     */
    private suspend fun loadCoreConfig(config: Map<String,JsonElement>) {
        manualSessionControl = config.getBooleanValue(CONFIG_MANUAL_SESSION, false)
        opensourceCreditsUrl = config.getStringValue(CONFIG_OSS_CREDITS_URL, "")
        allowStaleIdentity = config.getBooleanValue(CONFIG_ALLOW_STALE_IDENTITY, false)
        ageGateBypassOverrides = config.getBooleanMapValue(CONFIG_AGE_GATE_BYPASS_OVERRIDE)
        for ((key, value) in ageGateBypassOverrides) {
            log.i("Age Gate Bypass Override: $key => $value")
        }

        // A full init under manual control blanks the id, which holds finalizeSetup until
        // setSessionId supplies one. Other init reasons start a random session right away.
        if (manualSessionControl && initReason == InitReason.FULL) {
            log.i("Activating manual session control. Must call setSessionId to complete initialization")
            coreSessionId = ""
        } else {
            setSessionIdInternal(Platform.uuid())
        }
    }

    /**
     * Queued. The id is applied before finalizeSetup runs, which completes a setup held back by
     * manual session control. Once setup is complete, the finalizeSetup call returns early.
     */
    fun setSessionId(sessionId: String) {
        submitJob {
            setSessionIdInternal(sessionId)
            finalizeSetup()
        }
    }

    private fun setSessionIdInternal(sessionId: String) {
        // Passing the current id does nothing, so setSessionId("") while the id is blank leaves
        // setup still waiting.
        if (sessionId == coreSessionId) {
            log.w("New session id $sessionId is the same as the existing session id. Ignoring")
            return;
        }

        coreSessionId = sessionId
        coreSessionStartTime = Platform.getTimeMillis()
        // The enrichment is set directly, so it is in place before the events queued by
        // trySendStartupEvents run.
        schemaRegistry.setEnrichmentValue("session_id", coreSessionId)
        log.i("Starting new session: $coreSessionId")

        // Now that we have an id, try and send the startup events
        trySendStartupEvents(true)
    }

    /**
     * Invoked synchronously on whichever thread calls it, including from inside queued jobs.
     */
    fun sendGameEvent(eventName: String, eventData: String) {
        log.i("Trigger game event callback $eventName with $eventData")
        gameEventCallback?.invoke(eventName, eventData)
    }

    companion object {
        private const val CONFIG_CORE_SDK = "core"
        private const val CONFIG_MANUAL_SESSION: String = "manual_start_session"
        private const val CONFIG_OSS_CREDITS_URL = "oss_credits_url"
        private const val CONFIG_ALLOW_STALE_IDENTITY = "allow_stale_identity"
        private const val CONFIG_AGE_GATE_BYPASS_OVERRIDE = "agegate_bypass_override"
        private const val DI_LOCALE_FIELD = "locale"
        private const val DI_APP_SET_ID_FIELD = "app_set_id"
        private const val DI_DEVICE_ID_FIELD = "device_id"
        private const val DI_ADVERTISING_ID_FIELD = "advertising_id"
        private const val DI_APP_NAME_FIELD = "app_name"
        private const val DI_APP_VERSION_FIELD = "app_version"
        private const val DI_BUILD_VERSION_FIELD = "build_version"
        private const val DI_BUILD_NUMBER_FIELD = "build_number"
        private const val DI_DEVICE_MODEL_FIELD = "device_model"
        private const val DI_DEVICE_MAKE_FIELD = "device_make"
        private const val DI_OS_COUNTRY_FIELD = "os_country"
        private const val DI_OS_LANGUAGE_FIELD = "os_language"
        private const val DI_APP_SESSION_ID_FIELD = "application_session_id"
        private const val DI_CONSENT_COUNTRY = "consent_country"
        private const val DI_CONSENT_REGION = "consent_region"
        private const val DI_SESSION_COUNTRY = "session_country"
        private const val DI_SESSION_REGION = "session_region"
        private const val DI_ATT_AUTH_STATUS_FIELD = "att_authorization_status"
        private const val DI_DNT_FIELD = "do_not_track"
        private const val DEEP_LINK_URL_FIELD = "deep_link_url"
        private const val REFERRER_URL_FIELD = "referrer_url"
        /**
         * 600,000 ms. A pause longer than this forces a new session on resume.
         */
        private const val MAX_PAUSE_TIME = 1000*60*10
        /**
         * A shared empty map offered at internal scope.
         */
        internal val emptyHash = HashMap<String,Any?>()
    }
}
