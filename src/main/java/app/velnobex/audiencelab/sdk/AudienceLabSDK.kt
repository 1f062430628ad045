/*
 * Queues custom events and delivers them to a webhook once a creative token has been fetched,
 * storing both the token and the queue so they outlive the process. The public setters write
 * volatile fields from any thread. All other work is posted to one daemon worker, which alone
 * touches the queue, the property maps and the in-flight flags. initialize loads the stored state,
 * builds the HTTP client and calls resume, which fetches a token if none is held and otherwise
 * flushes. Every initialize bumps a generation counter, and replies and timers carrying an older
 * value are dropped.
 */
package app.velnobex.audiencelab.sdk

import android.content.Context
import app.velnobex.audiencelab.sdk.internal.Logger
import app.velnobex.audiencelab.sdk.internal.device.DeviceInfoCollector
import app.velnobex.audiencelab.sdk.internal.identity.IdentityCollector
import app.velnobex.audiencelab.sdk.internal.identity.IdentityOverrides
import app.velnobex.audiencelab.sdk.internal.identity.IdentitySnapshot
import app.velnobex.audiencelab.sdk.internal.network.ApiClient
import app.velnobex.audiencelab.sdk.internal.network.Endpoints
import app.velnobex.audiencelab.sdk.internal.network.EnvelopeBuildInput
import app.velnobex.audiencelab.sdk.internal.network.EventEnvelopeMapper
import app.velnobex.audiencelab.sdk.internal.network.FetchTokenBuildInput
import app.velnobex.audiencelab.sdk.internal.network.FetchTokenRequestMapper
import app.velnobex.audiencelab.sdk.internal.network.HttpApiClient
import app.velnobex.audiencelab.sdk.internal.network.NetworkError
import app.velnobex.audiencelab.sdk.internal.network.RetryPolicy
import app.velnobex.audiencelab.sdk.internal.storage.AudienceLabStateStore
import app.velnobex.audiencelab.sdk.internal.storage.KeyValueStore
import app.velnobex.audiencelab.sdk.internal.storage.PersistedQueuedEvent
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * Entry point of the AudienceLab SDK. Flags, identifiers, user properties and the debug listener
 * may be set before [initialize], which keeps them. The creative token and the event queue live in
 * an [AudienceLabStateStore], so both survive a restart. Events wait in the queue until a token is
 * held; every request and every state change runs on one background thread.
 */
object AudienceLabSDK {
    /**
     * Sent in both the token request and every event envelope.
     */
    private const val SDK_VERSION = "1.0.0"
    private const val SDK_TYPE = "android"
    /**
     * The type stored on every event that sendCustomEvent queues.
     */
    private const val CUSTOM_EVENT_TYPE = "custom"

    /**
     * A daemon thread, so a pending retry or timer never keeps the JVM alive. With one thread,
     * tasks run one at a time in the order they are submitted.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "AudienceLabSDK").apply { isDaemon = true }
    }

    /**
     * Null means never set. initialize then takes the value from its options, while a value set
     * earlier is kept.
     */
    @Volatile private var sdkEnabled: Boolean? = null
    @Volatile private var metricsEnabled: Boolean? = null
    /**
     * Read each time an identity snapshot is built, so a new value applies from the next request
     * on.
     */
    @Volatile private var advertisingId: String? = null
    @Volatile private var appSetId: String? = null
    @Volatile private var requestDebugListener: RequestDebugListener? = null
    /**
     * Volatile because getCreativeToken reads it from the caller's thread; it is written only on
     * the worker.
     */
    @Volatile private var creativeToken: String? = null

    // Touched on the worker thread only. Each initialize starts a new generation; callbacks and
    // timers of an older one are ignored.
    private var generation = 0
    private var context: Context? = null
    private var options = AudienceLabOptions()
    private var store: AudienceLabStateStore? = null
    /**
     * Null until initialize; fetchToken and flush return at once while it is null.
     */
    private var apiClient: ApiClient? = null
    /**
     * The in-memory copy of the persisted queue, in enqueue order; every change is written back
     * through the store.
     */
    private val queue = mutableListOf<PersistedQueuedEvent>()
    /**
     * A key sits in at most one of the two maps, because setUserProperty removes it from the
     * other.
     */
    private val whitelistedProperties = linkedMapOf<String, String>()
    private val blacklistedProperties = linkedMapOf<String, String>()
    /**
     * Counts consecutive failed token fetches. It is reset on success and on initialize, and it
     * feeds the backoff and the retry limit.
     */
    private var tokenFailedAttempts = 0
    /**
     * Stops a second token request from starting while one is out; sendInFlight does the same for
     * events.
     */
    private var tokenInFlight = false
    private var sendInFlight = false
    /**
     * The single scheduled wake-up for the next due event; each scheduleFlush replaces it.
     */
    private var pendingFlush: ScheduledFuture<*>? = null

    fun setAdvertisingId(advertisingId: String?) {
        this.advertisingId = advertisingId
    }

    fun setAppSetId(appSetId: String?) {
        this.appSetId = appSetId
    }

    /** Disabled, the SDK queues and sends nothing; enabled again, it resumes. */
    fun setSDKEnabled(enabled: Boolean) {
        // The flag is written at once so that later calls see it, while persisting and resuming
        // wait for the worker. Before initialize, store and client are null and that task does
        // nothing.
        sdkEnabled = enabled
        worker.execute {
            persistConfiguration()
            // Disabling does not cancel a request already in flight. Enabling calls resume, which
            // either fetches a token or flushes.
            resume()
        }
    }

    fun toggleMetricsCollection(enabled: Boolean) {
        // Only persisted; nothing else in this object reads metricsEnabled.
        metricsEnabled = enabled
        worker.execute { persistConfiguration() }
    }

    fun setRequestDebugListener(listener: RequestDebugListener?) {
        requestDebugListener = listener
    }

    /**
     * Loads the stored state and starts sending. A flag set before this call wins over the same
     * flag in [options].
     */
    fun initialize(context: Context, apiKey: String, options: AudienceLabOptions = AudienceLabOptions()) {
        // The application context is kept instead of the caller's, so an Activity passed in is not
        // held.
        val appContext = context.applicationContext ?: context
        // Filled only when no setter ran first, which is how an earlier setSDKEnabled wins over
        // options.
        if (sdkEnabled == null) sdkEnabled = options.isSdkEnabled
        if (metricsEnabled == null) metricsEnabled = options.isMetricsEnabled
        worker.execute {
            // Makes replies and timers of any earlier initialize stale; the pending flush timer is
            // cancelled as well.
            generation++
            pendingFlush?.cancel(false)
            Logger.configure(options.isDebugEnabled)
            this.context = appContext
            this.options = options
            val stateStore = AudienceLabStateStore(KeyValueStore(appContext))
            val snapshot = stateStore.loadSnapshot()
            store = stateStore
            persistConfiguration()
            // The stored token and queue replace any in-memory state, so events left from a
            // previous process are sent again.
            creativeToken = snapshot.creativeToken
            queue.clear()
            queue.addAll(snapshot.queuedEvents)
            // The in-flight flags are cleared because the old generation's replies are now ignored
            // and will never clear them.
            tokenFailedAttempts = 0
            tokenInFlight = false
            sendInFlight = false
            // The worker serves as the client's executor. The observer forwards each request entry
            // to whichever debug listener is set at that moment.
            apiClient = HttpApiClient(
                baseUrl = options.baseUrl ?: Endpoints.DEFAULT_BASE_URL,
                apiKeyProvider = { apiKey },
                requestObserver = { entry -> requestDebugListener?.onEntry(entry) },
                executor = worker,
            )
            resume()
        }
    }

    fun setUserProperty(key: String, value: String, scope: UserPropertyScope) {
        worker.execute {
            // Runs on the worker, so the maps never change while a request body is being built
            // from them.
            when (scope) {
                UserPropertyScope.WHITELISTED -> {
                    blacklistedProperties.remove(key)
                    whitelistedProperties[key] = value
                }
                UserPropertyScope.BLACKLISTED -> {
                    whitelistedProperties.remove(key)
                    blacklistedProperties[key] = value
                }
            }
        }
    }

    /** Queues the event (persisted) and sends it once a token is held. */
    fun sendCustomEvent(name: String, params: Map<String, Any?>, dedupeKey: String? = null) {
        // Taken on the caller's thread so that the event's times reflect the call, not when the
        // worker reaches it.
        val now = System.currentTimeMillis()
        worker.execute {
            val stateStore = store
            // Events sent before initialize or while disabled are dropped, not kept for later.
            if (stateStore == null || sdkEnabled != true) {
                Logger.w("custom event $name dropped: SDK not initialized or disabled")
                return@execute
            }
            // eventId is generated once here and reused on every retry; nextAttemptAtMillis is
            // now, so the event is due at once.
            queue += PersistedQueuedEvent(
                eventId = EnvelopeBuildInput.generateEventId(),
                type = CUSTOM_EVENT_TYPE,
                dedupeKey = dedupeKey,
                payload = mapOf("name" to name, "params" to params),
                createdAtMillis = now,
                attemptCount = 0,
                nextAttemptAtMillis = now,
                queuedAtMillis = now,
            )
            // Persisted before sending, so the event stays queued even if the process dies during
            // the request.
            stateStore.setQueuedEvents(queue)
            // Without a token flush returns at once, and the event waits until fetchToken
            // succeeds.
            flush()
        }
    }

    fun getSdkVersion(): String = SDK_VERSION

    fun getCreativeToken(): String? = creativeToken

    private fun persistConfiguration() {
        store?.persistConfiguration(
            sdkEnabled = sdkEnabled ?: options.isSdkEnabled,
            metricsEnabled = metricsEnabled ?: options.isMetricsEnabled,
            debugEnabled = options.isDebugEnabled,
            appVersion = options.appVersion,
        )
    }

    private fun resume() {
        // With no token every event has to wait, so fetching one comes first; a successful fetch
        // then calls flush itself.
        if (creativeToken == null) fetchToken() else flush()
    }

    private fun identity(): IdentitySnapshot =
        IdentityCollector.collect(context, null, null, IdentityOverrides(ga = advertisingId, asid = appSetId))

    private fun fetchToken() {
        val client = apiClient ?: return
        // Also returns when a token is already held, so calling resume twice asks only once.
        if (tokenInFlight || creativeToken != null || sdkEnabled != true) return
        tokenInFlight = true
        // Captured so that the callback and the retry timer can tell whether initialize has run
        // since.
        val current = generation
        val body = FetchTokenRequestMapper.map(
            FetchTokenBuildInput(
                sdkVersion = SDK_VERSION,
                sdkType = SDK_TYPE,
                appVersion = options.appVersion.orEmpty(),
                createdAtMillis = System.currentTimeMillis(),
                developmentMode = options.isDevelopmentMode == true,
                whitelistedProperties = whitelistedProperties.toMap(),
                blacklistedProperties = blacklistedProperties.toMap(),
                deviceInfo = DeviceInfoCollector.collect(context),
                identity = identity(),
            )
        )
        client.post(Endpoints.FETCH_TOKEN, body) { result ->
            if (current != generation) return@post
            tokenInFlight = false
            // Accepts only a string under creativeToken, trimmed and not empty; "  " or a number
            // counts as a failed fetch.
            val token = (result.getOrNull()?.get("creativeToken") as? String)?.trim()?.takeIf { it.isNotEmpty() }
            if (token != null) {
                tokenFailedAttempts = 0
                creativeToken = token
                // Persisted so that the next process start skips the fetch and flushes straight
                // away.
                store?.setCreativeToken(token)
                flush()
                return@post
            }
            // A reply that succeeded but holds no usable token becomes a SerializationFailure,
            // which the retry policy then judges like any other error.
            val error = result.exceptionOrNull() ?: NetworkError.SerializationFailure("no creative token in response")
            tokenFailedAttempts++
            Logger.w("token fetch failed (${tokenFailedAttempts}): ${error.message}")
            // Once this gives up, no further fetch happens until resume runs again, from
            // setSDKEnabled or initialize.
            if (RetryPolicy.isRetryable(error) && RetryPolicy.canRetryToken(tokenFailedAttempts)) {
                // The policy gets the failure count and a jitter fraction drawn from [0.0, 0.3) to
                // compute the delay.
                val delay = RetryPolicy.tokenBackoffMillis(tokenFailedAttempts, Random.nextDouble(0.0, 0.3))
                worker.schedule({ if (current == generation) fetchToken() }, delay, TimeUnit.MILLISECONDS)
            }
        }
    }

    /** Sends the queued events one at a time, each when its next attempt is due. */
    private fun flush() {
        val client = apiClient ?: return
        val token = creativeToken ?: return
        // Only one event is sent at a time. A call made while a send is out returns, and the flush
        // in that reply picks up the rest.
        if (sendInFlight || sdkEnabled != true) return
        val now = System.currentTimeMillis()
        // The first due event in queue order; an event still in backoff does not block a later one
        // that is due.
        val event = queue.firstOrNull { it.nextAttemptAtMillis <= now }
        if (event == null) {
            // Nothing is due, so wake when the earliest event will be. For example, at now = 1000
            // with events due at 5000 and 3000, a flush is scheduled in 2000 ms; an empty queue
            // schedules nothing.
            queue.minOfOrNull { it.nextAttemptAtMillis }?.let { scheduleFlush(it - now) }
            return
        }
        sendInFlight = true
        val current = generation
        // Properties, device info and identity are read at send time, so a retry carries current
        // values, while createdAt, dedupeKey and eventId stay those of the queued event.
        val envelope = EventEnvelopeMapper.map(
            EnvelopeBuildInput(
                type = event.type,
                payload = event.payload,
                creativeToken = token,
                sdkVersion = SDK_VERSION,
                sdkType = SDK_TYPE,
                appVersion = options.appVersion.orEmpty(),
                developmentMode = options.isDevelopmentMode == true,
                createdAtMillis = event.createdAtMillis,
                dedupeKey = event.dedupeKey,
                whitelistedProperties = whitelistedProperties.toMap(),
                blacklistedProperties = blacklistedProperties.toMap(),
                deviceInfo = DeviceInfoCollector.collect(context),
                identity = identity(),
                eventId = event.eventId,
            )
        )
        client.post(Endpoints.WEBHOOK, envelope) { result ->
            if (current != generation) return@post
            sendInFlight = false
            // Looked up again by equality; -1 means the event is no longer queued, and then the
            // queue is left as it is.
            val index = queue.indexOf(event)
            val error = result.exceptionOrNull()
            if (error != null && RetryPolicy.isRetryable(error)) {
                val attempt = event.attemptCount + 1
                // For example, a first failure gives attempt 1 and a due time of now plus
                // backoffMillis(1).
                val next = System.currentTimeMillis() + RetryPolicy.backoffMillis(attempt)
                if (index >= 0) queue[index] = event.copy(attemptCount = attempt, nextAttemptAtMillis = next)
            } else {
                // Success and non-retryable failures both remove the event; only the failure is
                // logged.
                if (error != null) Logger.w("event ${event.eventId} dropped: ${error.message}")
                if (index >= 0) queue.removeAt(index)
            }
            // The queue is persisted after every reply, and flush then sends the next due event or
            // schedules a wake-up.
            store?.setQueuedEvents(queue)
            flush()
        }
    }

    private fun scheduleFlush(delayMillis: Long) {
        val current = generation
        // Cancelling the old timer keeps at most one flush timer pending; cancel(false) lets a run
        // already under way finish.
        pendingFlush?.cancel(false)
        pendingFlush = worker.schedule({ if (current == generation) flush() }, delayMillis, TimeUnit.MILLISECONDS)
    }
}
