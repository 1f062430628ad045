// Stand-in for the attribution SDK com.sylevik.sdk (not served; only its BuildConfig is in the tree):
// the members PlatformSingular calls, and no others. It sends nothing anywhere. It keeps what it is
// given (the config it was started with, whether tracking is stopped, the custom user id, the events
// with their JSON) so that a test or the example can read it back, and answers nothing it was not told:
// no link is ever resolved, so the link handler is kept but never called.
package com.sylevik.sdk

import android.content.Context
import android.content.Intent
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class SyleVikConfig(val apiKey: String, val secret: String) {
    var sessionTimeoutSec = 0L; private set
    val globalProperties = LinkedHashMap<String, String>()
    var linkIntent: Intent? = null; private set
    var linkHandler: SyleVikLinkHandler? = null; private set
    var customUserId: String? = null; private set

    fun withSessionTimeoutInSec(seconds: Long) = apply { sessionTimeoutSec = seconds }

    fun withGlobalProperty(key: String, value: String, overrideExisting: Boolean) = apply {
        if (overrideExisting || key !in globalProperties) globalProperties[key] = value
    }

    fun withSyleVikLink(intent: Intent?, handler: SyleVikLinkHandler) = apply {
        linkIntent = intent
        linkHandler = handler
    }

    fun withCustomUserId(userId: String) = apply { customUserId = userId }
}

interface SyleVikLinkHandler {
    fun onResolved(linkParams: SyleVikLinkParams?)
}

class SyleVikLinkParams(val deeplink: String?, val passthrough: String?, val isDeferred: Boolean)

object SyleVik {
    class Event(val name: String, val json: JSONObject)

    /** The config of the last init; null until init. */
    @Volatile var config: SyleVikConfig? = null; private set
    @Volatile var isAllTrackingStopped = false; private set
    @Volatile var customUserId: String? = null; private set
    /** The events kept while started and tracking, oldest first. */
    val events = CopyOnWriteArrayList<Event>()

    fun init(context: Context, config: SyleVikConfig) {
        this.config = config
        customUserId = config.customUserId
    }

    fun stopAllTracking() { isAllTrackingStopped = true }

    fun resumeAllTracking() { isAllTrackingStopped = false }

    fun setCustomUserId(customId: String) { customUserId = customId }

    fun eventJSON(name: String, args: JSONObject) {
        if (config != null && !isAllTrackingStopped) events.add(Event(name, args))
    }
}
