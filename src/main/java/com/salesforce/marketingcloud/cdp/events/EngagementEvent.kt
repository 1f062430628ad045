/*
 * Engagement-category event whose only public entry point is create. create returns null instead
 * of throwing when construction raises IllegalArgumentException.
 */
package com.salesforce.marketingcloud.cdp.events

class EngagementEvent private constructor(
    eventType: String,
    attributes: AttributesMap? = null,
    allowReservedName: Boolean = false,
    id: String? = null,
) : Event(
    eventType,
    attributes,
    allowReservedName,
    id
) {

    /**
     * Fixed for every instance, whatever the event type.
     */
    override val category: Category = Category.ENGAGEMENT

    companion object {

        fun create(
            eventType: String,
            attributes: AttributesMap? = null,
            allowReservedName: Boolean = false,
            id: String? = null,
        ): Event? = try {
            EngagementEvent(eventType, attributes, allowReservedName, id)
        } catch (exception: IllegalArgumentException) {
            null
        }
    }
}
