/*
 * Turns an SDK identity event's moduleIdentities JSON into profile events. mapToProfileEvents
 * always tries a party identification event from the push module's profileId, and when the cdp
 * module has customProperties.attributes it also tries email, phone, address and identity events.
 * A missing field or a rejected construction gives null, and those nulls are filtered out of the
 * result. The ProfileEvent constructor is private, so every instance comes from create, which
 * turns an IllegalArgumentException raised during construction into null.
 */
package com.salesforce.marketingcloud.cdp.events

import com.salesforce.marketingcloud.cdp.flattenCamelCase
import com.salesforce.marketingcloud.cdp.getNonBlankStringOrNull
import com.salesforce.marketingcloud.cdp.getStringOrNull
import com.salesforce.marketingcloud.cdp.isNotEmpty
import com.salesforce.marketingcloud.cdp.toBooleanInt
import com.salesforce.marketingcloud.cdp.toMap
import com.salesforce.marketingcloud.sfmcsdk.modules.ModuleIdentifier
import org.json.JSONException
import org.json.JSONObject
import com.salesforce.marketingcloud.sfmcsdk.components.events.Event as SfmcEvent

/**
 * Custom event implementation of [Event] with the category set as [Event.Category.PROFILE].
 */
internal class ProfileEvent private constructor(
    eventType: String,
    attributes: Map<String, Any?>? = null,
    id: String? = null
) : Event(eventType, attributes, id = id) {

    override val category = Category.PROFILE

    /**
     * These toString values are the eventType strings that EventManager compares against when it
     * merges identity data and updates party identification.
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
            // Only IllegalArgumentException is caught; any other exception from construction
            // propagates to the caller.
            return try {
                ProfileEvent(eventType, attributes, id)
            } catch (ex: IllegalArgumentException) {
                null
            }
        }
    }
}

fun mapToProfileEvents(event: SfmcEvent): List<Event> {
    // The module keys are lowercased enum names, so ModuleIdentifier.CDP is looked up as "cdp" and
    // PUSH as "push".
    val moduleIdentities = event.attributes()["moduleIdentities"] as? JSONObject
    // Party identification comes first in the result and is tried even when moduleIdentities is
    // null, in which case it gives null.
    val profileEvents: MutableList<Event?> = mutableListOf(getPartyIdentification(moduleIdentities))
    moduleIdentities?.let { it ->
        val profileAttributes =
            it.optJSONObject(ModuleIdentifier.CDP.name.lowercase())?.optJSONObject("customProperties")
                ?.optJSONObject("attributes")
        // Missing or empty CDP attributes skip all four sub-events, leaving at most the party
        // identification event.
        if (profileAttributes?.isNotEmpty() == true) {
            val subEvents = listOf<Event?>(
                getContactPointEmailEvent(profileAttributes),
                getContactPointPhoneEvent(profileAttributes),
                getContactPointAddressEvent(profileAttributes),
                getIdentityEvent(profileAttributes, event.id)
            )
            // Each sub-event returns null when its fields are absent, and the identity event when
            // ProfileEvent rejects it.
            profileEvents.addAll(subEvents)
        }
    }
    return profileEvents.filterNotNull()
}

fun getPartyIdentification(moduleIdentities: JSONObject?): Event? {
    moduleIdentities?.let {
        val token = it.optJSONObject(ModuleIdentifier.PUSH.name.lowercase())
            ?.getNonBlankStringOrNull("profileId")
        // A token that is null or empty yields no event, so the function falls through to null.
        if (!token.isNullOrEmpty()) {
            return ProfileEvent.create(
                eventType = ProfileEvent.ProfileEventType.PARTY_IDENTIFICATION.toString(),
                attributes = mapOf(
                    "userId" to token,
                    "IDName" to "MC Subscriber Key",
                    "IDType" to "Person Identifier"
                )
            )
        }
    }
    return null
}

fun getContactPointEmailEvent(profileAttributes: JSONObject): Event? {
    val emailAddress = profileAttributes.getStringOrNull("email")
    // The email event is built only when the lookup returns a value, and the phone event below
    // follows the same rule.
    if (emailAddress != null) {
        return ProfileEvent.create(
            ProfileEvent.ProfileEventType.CONTACT_POINT_EMAIL.toString(),
            mapOf("email" to emailAddress)
        )
    }
    return null
}

fun getContactPointPhoneEvent(profileAttributes: JSONObject): Event? {
    val phoneNumber = profileAttributes.getStringOrNull("phoneNumber")
    if (phoneNumber != null) {
        return ProfileEvent.create(
            ProfileEvent.ProfileEventType.CONTACT_POINT_PHONE.toString(),
            mapOf("phoneNumber" to phoneNumber)
        )
    }
    return null
}

fun getContactPointAddressEvent(profileAttributes: JSONObject): Event? {
    val requiredAddressFields =
        setOf("addressLine1", "city", "stateProvince", "postalCode", "country")
    val requiredAddressAttributes: MutableMap<String, String?> = mutableMapOf()
    // forEach is inline, so the return inside the catch leaves getContactPointAddressEvent itself;
    // one missing required field makes the whole address event null.
    requiredAddressFields.forEach { field ->
        try {
            val value = profileAttributes.getString(field)
            requiredAddressAttributes.put(field, value)
        } catch (e: JSONException) {
            return null
        }
    }

    val optionalAddressFields =
        setOf("addressLine2", "addressLine3", "addressLine4")
    val optionalAddressAttributes: MutableMap<String, String?> = mutableMapOf()
    optionalAddressFields.forEach { field ->
        val value: String? = profileAttributes.getStringOrNull(field)
        optionalAddressAttributes.put(field, value)
    }

    return ProfileEvent.create(
        ProfileEvent.ProfileEventType.CONTACT_POINT_ADDRESS.toString(),
        (requiredAddressAttributes + optionalAddressAttributes.filterValues { it != null })
    )
}

fun getIdentityEvent(profileAttributes: JSONObject, eventId: String? = null): Event? {
    // Map plus lets the right side win, so the converted isAnonymous value replaces any
    // isAnonymous entry among the flattened attributes.
    val attributes = profileAttributes.toMap().flattenCamelCase()
    val booleanAttribute =
        mapOf("isAnonymous" to profileAttributes.getStringOrNull("isAnonymous").toBooleanInt())
    // The SDK event id is passed through, and consolidateTrackedProfileEvent keeps it on the
    // merged event.
    return ProfileEvent.create(
        ProfileEvent.ProfileEventType.IDENTITY.toString(),
        attributes + booleanAttribute,
        eventId
    )
}
