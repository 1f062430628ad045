package com.salesforce.marketingcloud.cdp.events

/**
 * Custom event implementation of [Event] with the category set as [Event.Category.PROFILE].
 */
internal class ProfileEvent private constructor(
    eventType: String,
    attributes: Map<String, Any?>? = null,
    id: String? = null
) : Event(eventType, attributes, id = id) {

    /**
     * Always PROFILE, whatever the event type.
     */
    override val category = Category.PROFILE

    /**
     * The toString values are the eventType strings that EventManager matches on. Renaming one
     * stops identity merging or party identification handling.
     */
    enum class ProfileEventType {
        PARTY_IDENTIFICATION { override fun toString(): String = "partyIdentification" },
        CONTACT_POINT_EMAIL { override fun toString(): String = "contactPointEmail" },
        CONTACT_POINT_PHONE { override fun toString(): String = "contactPointPhone" },
        CONTACT_POINT_ADDRESS { override fun toString(): String = "contactPointAddress" },
        IDENTITY { override fun toString(): String = "identity" }
    }

    companion object {
        /**
         * Creates a [ProfileEvent] object.
         *
         * @param [eventType] A name for the event.
         * @param [attributes] The map of attributes to register the event with.
         * @param [id] A unique identifier.
         * @return A nullable [ProfileEvent] object.
         */
        fun create(eventType: String, attributes: Map<String, Any?>? = null, id: String? = null): Event? {
            // Returns null instead of throwing when the Event constructor rejects its arguments
            // with IllegalArgumentException, so callers must handle null.
            return try {
                ProfileEvent(eventType, attributes, id)
            } catch (ex: IllegalArgumentException) {
                null
            }
        }
    }
}
