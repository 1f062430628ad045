/*
 * Collects engagement and profile events from SDK publications, app behaviors and direct calls,
 * checks them against consent, queues them, and uploads them in batches. Events enter through
 * onEventPublished, onBehavior, trackIfChanged or track, and track writes to the queue only when
 * consent allows it. Uploads start from sendEvents, which runs on the queue's insert trigger and
 * on foreground or background behaviors. An inner listener reads the queue, builds one JSON
 * request tagged with the serialized queue ids, and runs it asynchronously with this class as the
 * callback, so onResponse can delete those rows or count them as failed. The trackedEvents map is
 * shared by the repeat check and the identity merge.
 */
package com.salesforce.marketingcloud.cdp.events

import com.salesforce.marketingcloud.cdp.CdpConfig
import com.salesforce.marketingcloud.cdp.consent.Consent
import com.salesforce.marketingcloud.cdp.consent.ConsentGatedComponent
import com.salesforce.marketingcloud.cdp.consent.ConsentManager
import com.salesforce.marketingcloud.cdp.deserializeIds
import com.salesforce.marketingcloud.cdp.http.CdpRequestHelper
import com.salesforce.marketingcloud.cdp.location.LocationManager
import com.salesforce.marketingcloud.cdp.logging.CdpLogger
import com.salesforce.marketingcloud.cdp.serializeAnalyticItemIds
import com.salesforce.marketingcloud.cdp.session.SessionManager
import com.salesforce.marketingcloud.cdp.storage.dao.InsertTriggerListener
import com.salesforce.marketingcloud.cdp.storage.events.QueueEvent
import com.salesforce.marketingcloud.cdp.storage.managers.QueueEventManager
import com.salesforce.marketingcloud.sfmcsdk.components.behaviors.Behavior
import com.salesforce.marketingcloud.sfmcsdk.components.behaviors.BehaviorListener
import com.salesforce.marketingcloud.sfmcsdk.components.behaviors.BehaviorManager
import com.salesforce.marketingcloud.sfmcsdk.components.behaviors.BehaviorType
import com.salesforce.marketingcloud.sfmcsdk.components.events.Event.Category
import com.salesforce.marketingcloud.sfmcsdk.components.events.EventSubscriber
import com.salesforce.marketingcloud.sfmcsdk.components.http.Callback
import com.salesforce.marketingcloud.sfmcsdk.components.http.NetworkManager
import com.salesforce.marketingcloud.sfmcsdk.components.http.Request
import com.salesforce.marketingcloud.sfmcsdk.components.http.Response
import org.json.JSONArray
import org.json.JSONObject
import java.util.EnumSet

/**
 * Type alias for the SFMC SDK [EventSubscriber]
 */
typealias SdkEventSubscriber = com.salesforce.marketingcloud.sfmcsdk.components.events.EventSubscriber

/**
 * Type alias for the SFMC SDK [EventManager]
 */
typealias SfmcSdkEventManager = com.salesforce.marketingcloud.sfmcsdk.components.events.EventManager

/**
 * Manages all the event related operations, intended to be used internally.
 */
internal class EventManager(
    private val queueEventManager: QueueEventManager,
    private val consentManager: ConsentManager,
    private val sessionManager: SessionManager,
    private val locationManager: LocationManager,
    private val networkManager: NetworkManager,
    private val behaviorManager: BehaviorManager,
    private val sfmcSdkEventManager: SfmcSdkEventManager,
    private val config: CdpConfig
) : ConsentGatedComponent, BehaviorListener, Callback, InsertTriggerListener, SdkEventSubscriber {

    /**
     * Holds the last event accepted by trackIfChanged for each eventType string; it is used to
     * skip repeats and as the base for merging identity attributes.
     */
    private val trackedEvents = mutableMapOf<String, Event>()

    /**
     * Registration happens in construction, so callbacks can arrive before any other method is
     * called on this object.
     */
    init {
        queueEventManager.setInsertTriggerListener(this)
        consentManager.addConsentListener(this)
        behaviorManager.registerForBehaviors(
            EnumSet.of(
                BehaviorType.APPLICATION_FOREGROUNDED,
                BehaviorType.APPLICATION_BACKGROUNDED,
                BehaviorType.SCREEN_ENTRY,
                BehaviorType.APP_VERSION_CHANGED
            ), this
        )
        sfmcSdkEventManager.subscribe(this)
    }

    /**
     * Removes only the behavior and SDK event subscriptions; the insert trigger listener and
     * consent listener set in init stay in place.
     */
    fun tearDown() {
        behaviorManager.unregisterForAllBehaviors(this)
        sfmcSdkEventManager.unsubscribe(this)
    }

    /**
     * Both branches pass allowPendingConsent as true, so these events are queued while consent is
     * still PENDING; categories other than ENGAGEMENT and IDENTITY are ignored.
     */
    override fun onEventPublished(vararg events: com.salesforce.marketingcloud.sfmcsdk.components.events.Event) {
        events.forEach { event ->
            when (event.category) {
                Category.ENGAGEMENT -> mapToEngagementEvents(event).forEach { event -> track(event, true) }
                Category.IDENTITY -> mapToProfileEvents(event).forEach { profile ->
                    // If .identity type, consolidate data for tracking
                    val event = when (profile.eventType) {
                        // Identity data is merged onto the previously tracked identity attributes
                        // before the change check; a null from the merge is dropped by
                        // trackIfChanged.
                        ProfileEvent.ProfileEventType.IDENTITY.toString() -> consolidateTrackedProfileEvent(profile)
                        else -> profile
                    }
                    trackIfChanged(event, true)
                }
                else -> Unit
            }
        }
    }

    /**
     * Map plus lets the new values win, so stored {a=1, b=2} and new {b=3, c=4} give {a=1, b=3,
     * c=4}; the result keeps the new event's id.
     */
    private fun consolidateTrackedProfileEvent(newEvent: Event): Event? {
        val latestAttributes = trackedEvents[newEvent.eventType]?.attributes
        return if (latestAttributes == null || latestAttributes.isEmpty()) {
            newEvent
        } else {
            ProfileEvent.create(
                newEvent.eventType,
                latestAttributes + (newEvent.attributes ?: emptyMap()),
                newEvent.id
            )
        }
    }

    /**
     * Tracks [event] if the profile attributes are different from the latest expected attributes for that type.
     */
    fun trackIfChanged(event: Event?, allowPendingConsent: Boolean = false) {
        // Null arrives when ProfileEvent.create rejected an event or the merge failed.
        if (event == null) return

        val latestEvent = trackedEvents[event.eventType]
        // Only the attribute maps are compared by equality, so an event with the same attributes
        // as the last one of its type is skipped even if its id differs.
        if (latestEvent != null && event.attributes == latestEvent.attributes) {
            CdpLogger.d(TAG) { "Event ${event.eventType} has not changed. Skipping track." }
            return
        }
        if (event.eventType == ProfileEvent.ProfileEventType.PARTY_IDENTIFICATION.toString()) {
            // Party identification events also pass their userId attribute to the consent manager
            // before tracking.
            consentManager.updatePartyIdentification(userId = event.attributes?.get("userId").toString())
        }

        // The event is stored before the consent check in track, so a later identical event is
        // skipped even if this one was not queued.
        trackedEvents[event.eventType] = event
        track(event, allowPendingConsent)
    }

    /**
     * Tracks an [event] by passing it to the [QueueEventManager] with [allowPendingConsent].
     */
    fun track(event: Event, allowPendingConsent: Boolean = false) {
        // OPT_IN always queues, PENDING queues only when the caller allows it, and OPT_OUT never
        // queues; the session id and location are read at this moment.
        if (consentManager.consent == Consent.OPT_IN || (allowPendingConsent && consentManager.consent == Consent.PENDING)) {
            CdpLogger.d(TAG) { "Tracking event: ${event.eventType}" }
            queueEventManager.sendEventToQueue(event, sessionManager.sessionId, locationManager.location)
        } else {
            CdpLogger.w(TAG) { "Event ${event.eventType} was not tracked. Current consent: ${this.consentManager.consent.name}." }
        }
    }

    override fun onConsentChanged(consent: Consent) {
        CdpLogger.d(TAG) { "Consent changed to ${consent.name}." }
        when (consent) {
            Consent.PENDING -> CdpLogger.e(TAG) { "Consent cannot be changed to ${consent.name}." }
            Consent.OPT_OUT -> {
                // Clears the event queue when the user opts out
                queueEventManager.deleteAllExceptConsent()
                queueEventManager.updateConsent(ConsentEvent(consent), sessionManager.sessionId, locationManager.location)
            }
            else -> queueEventManager.updateConsent(ConsentEvent(consent), sessionManager.sessionId, locationManager.location)
        }
    }

    override fun onBehavior(behavior: Behavior) {
        // Screen entries need trackScreens; foreground, background and version-change behaviors
        // need trackLifecycle.
        if ((config.trackScreens && behavior is Behavior.ScreenEntry) ||
            (config.trackLifecycle && (behavior is Behavior.AppForegrounded || behavior is Behavior.AppBackgrounded || behavior is Behavior.AppVersionChanged))
        ) {
            getEventFromBehavior(behavior)?.let { event ->
                track(event, true)
            }
        }
        // Foreground and background start an upload whatever the tracking flags are set to.
        if (behavior is Behavior.AppForegrounded || behavior is Behavior.AppBackgrounded) {
            sendEvents()
        }
    }

    /**
     * Returns an [Event] based on the [behavior] name; Otherwise returns null if the behavior wasn't relevant.
     */
    private fun getEventFromBehavior(behavior: Behavior): Event? {
        val attributes = mutableMapOf<String, String>()
        behavior.appVersion?.let {
            attributes["appVersion"] = it
        }
        behavior.appName?.let {
            attributes["appName"] = it
        }
        // For example, AppForegrounded with firstLaunch true gives "AppFirstLaunch", and the
        // attributes become appVersion, appName (when present) and behaviorType; unmatched
        // behaviors give null and no event.
        val behaviorType = when (behavior) {
            is Behavior.AppVersionChanged -> {
                behavior.previousVersion?.let {
                    attributes["previousAppVersion"] = it
                }
                "AppUpdate"
            }
            is Behavior.ScreenEntry -> {
                attributes["screenName"] = behavior.name
                "ScreenView"
            }
            is Behavior.AppForegrounded ->
                if (sessionManager.firstLaunch) "AppFirstLaunch" else "AppLaunch"
            is Behavior.AppBackgrounded -> "AppBackgrounded"
            else -> null
        }
        return behaviorType?.let {
            attributes["behaviorType"] = it
            // Every behavior becomes an engagement event named "appEvents", and the behavior name
            // is carried in the behaviorType attribute.
            EngagementEvent.create("appEvents", attributes, true)
        }
    }

    /**
     * Retrieves all the events from the [QueueEventManager] and makes a request with [CdpRequestHelper] to send them out.
     */
    fun sendEvents() {
        CdpLogger.d(TAG) { "Send Events process started." }
        // Sending needs a device id and the network manager's permission for event requests;
        // OPT_IN sends the whole queue, OPT_OUT only consent records, and PENDING sends nothing.
        consentManager.deviceId?.let { id ->
            if (networkManager.canMakeRequest(CdpRequestHelper.EVENT_REQUEST_NAME)) {
                when (consentManager.consent) {
                    Consent.OPT_IN -> queueEventManager.getAll(EventManagerQueueEventListener(id))
                    Consent.OPT_OUT -> queueEventManager.getConsent(EventManagerQueueEventListener(id))
                    else -> CdpLogger.w(TAG) { "Events are currently blocked by consent: ${consentManager.consent.name}. Please ${Consent.OPT_IN.name} if you wish to send events." }
                }
            }
        } ?: CdpLogger.w(TAG) { "sendEvents() called, but deviceId was null. Request aborted." }
    }

    // region: QueueManager.QueueListener
    /**
     * Build the body and [Request] object to send to the SDK endpoint.
     */
    inner class EventManagerQueueEventListener(private val deviceId: String) : QueueEventManager.QueueEventListener {
        override fun onGetFinished(queueEvents: List<QueueEvent>) {
            if (queueEvents.isNotEmpty()) {
                // The serialized queue ids go into the request and also into its tag, which
                // onResponse reads back to find the rows to delete or mark as failed.
                val request = CdpRequestHelper.generateEventRequest(
                    config,
                    getEventRequestBody(queueEvents, deviceId),
                    serializeAnalyticItemIds(queueEvents)
                )

                request.tag = serializeAnalyticItemIds(queueEvents)
                // The response goes to the outer EventManager.onResponse, not to this listener.
                networkManager.executeAsync(request, this@EventManager)
            } else {
                CdpLogger.d(TAG) { "Event queue was empty. Request aborted." }
            }
        }
    }
    // endregion

    // region: Network callback
    /**
     * Convert list of [QueueEvent]s to JSONArray of payloads
     */
    fun getEventRequestBody(queueEvents: List<QueueEvent>, deviceId: String): String {
        // JSONObject.put changes each stored payload in place by adding deviceId, and the body has
        // the shape {"events": [payload, ...]}.
        val eventsArray = JSONArray()
        queueEvents.forEach { event ->
            eventsArray.put(event.payload.put("deviceId", deviceId))
        }
        return JSONObject().put("events", eventsArray).toString()
    }

    /**
     * Deletes the sent events from the database when the [Response] was successful; otherwise increments
     * their failed count, unless the response code is 429.
     */
    override fun onResponse(request: Request, response: Response) = if (response.isSuccessful) {
        // On success the rows named in the tag are deleted; a null tag or null deserialized ids
        // leave the queue as it is.
        request.tag
            ?.run { deserializeIds(this) }
            ?.let {
                queueEventManager.deleteById(it)
            }
        CdpLogger.d(TAG) { "Send Events process completed successfully." }
    } else {
        CdpLogger.e(TAG) { "Send Events process failed with code ${response.code}." }
        // A 429 response leaves the rows in the queue without raising their failure count, so the
        // next send retries them.
        if (response.code != 429) {
            request.tag
                ?.run { deserializeIds(this) }
                ?.let {
                    queueEventManager.incrementFailedCount(it)
                }
        }
    }
    // endregion

    // region: Queue manager insert trigger listener
    override fun onInsertTriggerThresholdReached() {
        CdpLogger.d(TAG) { "Insert Threshold Reached." }
        // Goes through the same device id, network and consent checks as any other send.
        sendEvents()
    }
    // endregion

    // region: Debug Functions
    fun getState(): JSONObject = JSONObject().apply { put("queueSize", queueEventManager.queueEventDao.getCurrentRows()) }
    // endregion

    companion object {
        const val TAG = "~!EventManager"
    }
}
