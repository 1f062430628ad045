package com.salesforce.marketingcloud.cdp.events

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.salesforce.marketingcloud.cdp.consent.Consent
import com.salesforce.marketingcloud.cdp.logging.CdpLogger
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread

/**
 * An abstract class that represents an event in CDP.
 *
 * @property id A unique Id that will identify the event. The default value is a
 * generated UUID.
 * @property category A [Category] type indicating whether the event is an
 * engagement, profile or consent event.
 * @property eventType A string that labels the event type. It must not be blank.
 * @property attributes A map of additional event information.
 *
 * @constructor Main constructor.
 */
abstract class Event @JvmOverloads constructor(
    eventType: String,
    attributes: Map<String, Any?>? = null,
    private val allowReservedName: Boolean = false,
    id: String? = null
) {
    /**
     * Initialization order matters: allowReservedName is a constructor property and is assigned
     * before these initializers, so validatedEventType can read it. The type is validated before
     * the attributes.
     */
    val id: String = id ?: UUID.randomUUID().toString()
    val eventType: String = validatedEventType(eventType)
    val attributes: Map<String, Any?>? = validatedEventAttributes(attributes)

    internal abstract val category: Category

    enum class Category {
        ENGAGEMENT {
            override fun toString(): String = "engagement"
        },
        PROFILE {
            override fun toString(): String = "profile"
        },
        CONSENT {
            override fun toString(): String = "consent"
        };

        /**
         * CONSENT gets the smallest number (0) and ENGAGEMENT the largest (20).
         */
        val priority: Int
            get() = when (this) {
                CONSENT -> 0
                PROFILE -> 10
                ENGAGEMENT -> 20
            }
    }

    /**
     * Validates that a string does not only contain whitespaces and, unless allowed, is not a reserved event type.
     *
     * @return [String] trimmed String.
     */
    private fun validatedEventType(eventType: String): String {
        // Blank input is rejected before trimming, so "   " throws IllegalArgumentException and
        // the constructor fails instead of producing an empty type.
        require(eventType.isNotBlank()) {
            "Event Type $eventType cannot be empty or consist of only whitespace characters."
        }
        val validatedEventTypeName = eventType.trim()

        if (!allowReservedName) {
            // The reserved check runs on the trimmed, lowercased name, so " AppLaunch " is
            // rejected. Locale.US keeps lowercasing independent of the device locale.
            require(!reservedEventTypes.contains(validatedEventTypeName.lowercase(Locale.US))) {
                "Event Type '$validatedEventTypeName' is reserved. Other reserved event types: $reservedEventTypes"
            }
        }

        if (validatedEventTypeName != eventType) {
            CdpLogger.w(TAG) { "Event Type '$eventType' was trimmed to '$validatedEventTypeName'." }
        }
        return validatedEventTypeName
    }

    /**
     * Keeps only the attributes with a valid key and a supported value type.
     *
     * @return a map of valid attributes, or null if there are no attributes.
     */
    private fun validatedEventAttributes(eventAttributes: Map<String, Any?>?): Map<String, Any?>? {
        // Null and empty input both give null. A non-empty map whose entries are all invalid still
        // gives an empty map, not null.
        if (eventAttributes.isNullOrEmpty()) return null
        return mutableMapOf<String, Any?>().also { attributes ->
            eventAttributes.forEach { (key, value) ->

                val validKey = validatedEventAttributeKey(key)
                // Bad entries are dropped with a warning rather than thrown, so one bad attribute
                // never fails the event.
                if (!isValidEventAttributeValue(value) || validKey == null) {
                    CdpLogger.w(TAG) { "Event attribute '$key' with value '$value' is invalid and will be ignored." }
                } else {
                    // Keys that trim to the same string, such as "a" and " a ", share one slot.
                    // The entry that comes later in iteration order overwrites the earlier one.
                    attributes[validKey] = value
                }
            }
        }
    }

    /**
     * Validates that a string does not only contain whitespaces and is not a reserved key.
     *
     * @return [String] a valid trimmed string or null.
     */
    private fun validatedEventAttributeKey(key: String): String? {
        val reservedKeysWarning = reservedKeys.joinToString(",")
        val trimmed = key.trim()

        // Blank keys are checked before the reserved list, so an empty key is never trimmed or
        // matched.
        if (key.isBlank()) {
            CdpLogger.w(TAG) { "Event attribute key '$key' cannot be empty or consist of only whitespace characters." }
            return null
        }

        if (reservedKeys.contains(trimmed.lowercase(Locale.US))) {
            CdpLogger.w(TAG) { "Event attribute key '$key' is reserved. Reserved keys: $reservedKeysWarning" }
            return null
        }

        if (key != trimmed) {
            CdpLogger.w(TAG) { "Event attribute key '$key' was trimmed to '$trimmed'." }
        }
        return trimmed
    }

    /**
     * Null values are kept. Only scalar types pass, so nested maps, lists and dates are dropped.
     */
    private fun isValidEventAttributeValue(value: Any?): Boolean = when (value) {
        null -> true
        is Byte,
        is Short,
        is Int,
        is Long,
        is Float,
        is Double,
        is Boolean,
        is String,
        is Char -> true
        else -> false
    }

    companion object {
        private const val TAG = "~!Event"

        const val ADVERTISER_ID_OPT_OUT = "00000000-0000-0000-0000-000000000000"

        private val reservedEventTypes: List<String> =
            listOf("appfirstlaunch", "applaunch", "appupdate", "screenview")
        private val reservedKeys: List<String> =
            listOf("deviceid", "eventid", "sessionid", "datetime", "eventtype", "category", "latitude", "longitude", "channel")

        internal fun consent(consent: Consent): Event = ConsentEvent(consent)

        /**
         * Engagement - An action taken by a user.
         *
         * @param eventType A string that labels the event type. It must not be blank.
         * @param eventAttributes A map of additional event information.
         * @param allowReservedName sets the allow reserved name option. For validation, an event type with a reserved name
         * will fail if this param is false.
         * @param id A unique Id that will identify the event. The default value is a
         * generated UUID.
         *
         * @return [Event]
         */
        @JvmOverloads
        @JvmStatic
        fun engagement(
            eventType: String,
            eventAttributes: Map<String, Any?>? = null,
            allowReservedName: Boolean = false,
            id: String? = null
        ): Event? = EngagementEvent.create(eventType, eventAttributes, allowReservedName, id)

        /**
         * Profile - An update to a user profile.
         *
         * @param eventType A string that labels the event type. It must not be blank.
         * @param eventAttributes A map of additional event information.
         * @param id A unique Id that will identify the event. The default value is a
         * generated UUID.
         *
         * @return [Event]
         */
        @JvmOverloads
        @JvmStatic
        fun profile(
            eventType: String,
            eventAttributes: Map<String, Any?>? = null,
            id: String? = null
        ): Event? = ProfileEvent.create(eventType, eventAttributes, id)

        /**
         * Asynchronously returns AdvertiserId via block callback.
         *
         * @param listener The resulting advertiserId, or [ADVERTISER_ID_OPT_OUT] if ad tracking is limited or the Id
         * could not be retrieved.
         */
        @JvmStatic
        fun getAdvertisingId(context: Context, listener: (String) -> Unit) {
            // getAdvertisingIdInfo blocks and may not run on the main thread, so it runs on a new
            // thread. The listener is also called on that background thread.
            thread {
                // The listener receives this default when ad tracking is limited or the lookup
                // throws.
                var advId = ADVERTISER_ID_OPT_OUT
                try {
                    val advIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    if (!advIdInfo.isLimitAdTrackingEnabled) {
                        advId = advIdInfo.id.toString()
                    }
                } catch (e: Exception) {
                    CdpLogger.w(TAG) { "Failed to get an advertising Id" }
                } finally {
                    // The listener is called exactly once, whatever the outcome. Its exceptions
                    // are logged so they do not escape the worker thread.
                    try {
                        listener(advId)
                    } catch (e: Exception) {
                        CdpLogger.w(TAG) { "Failed to execute listener" }
                    }
                }
            }
        }
    }
}
