/*
 * Keeps the table of event schemas, keyed by lowercased event name and destination, plus a map of
 * enrichment values that fill event fields the caller leaves out. Schemas arrive as JSON text
 * through register, are wrapped in MappedSchema and stored once per destination and per extra
 * name, and getSchema looks them up the same way. Device and app values are seeded at
 * construction, and identify adds user identity later. validateAndEnrich walks one schema's
 * fields, merging caller data, enrichment values and per-event values, and throws if any field is
 * missing or invalid.
 */
package com.wb.analytics.schema

import com.wb.analytics.Platform
import com.wb.avro.schema.RecordSchema
import com.wb.avro.schema.Schema
import com.wb.avro.schema.SchemaInitializationContext
import com.wb.util.Log
import io.ktor.util.date.getTimeMillis
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

class Registry {
    private val log = Log("Registry")
    /**
     * A later registration under the same (name, destination) pair replaces the earlier one.
     */
    private val schemaMap = hashMapOf<Pair<String, String>, MappedSchema>()
    /**
     * Never holds nulls: setEnrichmentValue removes the key instead, so a cleared value and a
     * missing one look the same.
     */
    private val enrichmentData = hashMapOf<String, Any>()

    fun register(schemaString: String) {
        register(schemaString, false)
    }

    fun setEnrichmentValue(key: String, value: Any?) {
        if (value == null) {
            enrichmentData.remove(key)
        } else {
            enrichmentData.set(key, value)
        }

        log.info { "Enrichment value $key -> $value" }
    }

    /**
     * Returns the fallback both when the key is absent and when the stored value is not of type T.
     */
    private inline fun <reified T> getEnrichmentValue(key: String, fallback: T): T {
        return (enrichmentData[key] as? T) ?: fallback
    }

    /**
     * Runs at construction, so platform fields are available from the first validateAndEnrich
     * call; game_language starts as "en" until setEnrichmentValue replaces it.
     */
    init {
        log.level = Log.Level.DEBUG

        setEnrichmentValue(PLATFORM_NAME_FIELD, Platform.PLATFORM_NAME)
        setEnrichmentValue(APP_NAME_FIELD, Platform.APP_NAME)
        setEnrichmentValue(OS_NAME_FIELD, "${Platform.OS_NAME} ${Platform.OS_VERSION}")
        setEnrichmentValue(OS_LANGUAGE_FIELD, Platform.OS_LANGUAGE)
        setEnrichmentValue(OS_COUNTRY_FIELD, Platform.OS_COUNTRY)
        setEnrichmentValue(DEVICE_MODEL_FIELD, Platform.MODEL_NAME)
        setEnrichmentValue(DEVICE_MAKE_FIELD, Platform.BRAND_NAME)
        setEnrichmentValue(APP_VERSION_FIELD, Platform.VERSION)
        setEnrichmentValue(BUILD_VERSION_FIELD, Platform.VERSION)
        setEnrichmentValue(BUILD_NUMBER_FIELD, Platform.BUILD_ID)
        setEnrichmentValue(DEVICE_ID_FIELD, Platform.DEVICE_ID)
        setEnrichmentValue(ADVERTISING_ID_FIELD, Platform.ADVERTISING_ID)
        setEnrichmentValue(APP_SET_ID_FIELD, Platform.APP_SET_ID)
        setEnrichmentValue(OS_ARCH_FIELD, Platform.OS_ARCH)
        setEnrichmentValue(OS_BUILD_FIELD, Platform.OS_BUILD)
        setEnrichmentValue(GAME_LANGUAGE_FIELD, "en")
    }

    /**
     * Only the schema's fields are visited, so keys in data that the schema lacks are dropped from
     * the result. Each field goes through value choice, normalize, the sender's enrich hook, and
     * then the nullability and validate checks.
     */
    fun validateAndEnrich(
        eventName: String,
        schema: MappedSchema,
        data: Map<String, Any?>?,
        sender: DataEnricher,
        isFirstEvent: Boolean,
        isFirstDailyEvent: Boolean,
        uid: String,
        timeInSession: Float,
        ): Map<String, Any?> {

        val result = hashMapOf<String, Any?>()
        var validated = true

        data?.let {
            log.info { "Validating and enriching event [$eventName] with data (count[${it.size}]): " }
            it.forEach { (key, value) ->
                log.info { "WBA:\t\t[$key] -> [$value]" }
            }
        }
        schema.fields.forEach { (fieldName, field) ->
            val inputValue = data?.get(fieldName)

            // common values
            val fieldDefaultValue = getDefaultValue(fieldName)

            // specific values
            val fieldEventValue = getEventValue(fieldName, eventName, isFirstEvent, isFirstDailyEvent, uid, timeInSession)

            val value: Any?
            if (inputValue == null || (schema.embedded && (fieldDefaultValue != null || fieldEventValue != null))) {
                value = fieldDefaultValue ?: fieldEventValue
            } else {
                value = inputValue
            }

            // Normalizing first means the enricher and validate both see the normalized form; a
            // null value skips normalize.
            val normalized = value?.let { field.normalize(it) }
            val withEnrichment = sender.enrich(fieldName, normalized)

            // A removed field is left out of the result and skips the nullability check, even when
            // the field is non-nullable.
            if (withEnrichment == DataEnricher.RemoveField) {
                return@forEach
            }

            when {
                // Null reaches here when no input, default or event value exists, or when enrich
                // returned null.
                withEnrichment == null && !field.nullable -> {
                    val message = "Event data for $eventName missing $fieldName"
                    log.e(message)
                    Log.queueErrorString(message)
                    validated = false
                }
                withEnrichment != null && !field.validate(withEnrichment) -> {
                    val message = "Event data for $eventName has invalid value for $fieldName ${withEnrichment::class.simpleName}"
                    log.e(message)
                    Log.queueErrorString(message)
                    validated = false
                }
                else -> {
                    result[fieldName] = withEnrichment
                }
            }
        }

        // The throw comes after the loop, so every missing or invalid field is logged and queued
        // first; no partial map is returned.
        if (!validated) {
            throw IllegalArgumentException("Failed to validate and enrich event $eventName for schema ${schema.name}")
        }

        return result
    }

    /**
     * Anything Schema.parse throws propagates to the caller; a parsed schema that is not a record
     * is logged and skipped without registering anything.
     */
    internal fun register(schemaString: String, embedded: Boolean) {
        val recordSchema = Schema.parse(
            ctx = SchemaInitializationContext(),
            schema = schemaString
        )

        if (recordSchema !is RecordSchema) {
            val message = "Attempting to register a schema that is not an AVRO record"
            log.e(message)
            Log.queueErrorString(message)
            return
        }

        val schema = MappedSchema(recordSchema, embedded)
        val schemaName = schema.name.lowercase()

        // As with destinations, an additional_names property that fails to decode is treated as
        // absent.
        val additionalNames = recordSchema.properties?.get(Registry.ADDITIONAL_EVENT_NAMES_PROP)?.let { k ->
            try {
                Json.decodeFromJsonElement<Array<String>>(k)
            } catch (e: SerializationException) {
                null
            }
        }

        // Each destination gets the primary name plus every additional name, all lowercased; for
        // example, destinations [a, b] with one extra name give four map entries.
        schema.destinationList.forEach { dst ->
            addSchema(schemaName, dst, schema)

            additionalNames?.forEach {
                addSchema(it.lowercase(), dst, schema)
            }

        }
    }

    /**
     * getSchema applies this, so lookups match the lowercased names used at registration.
     */
    fun normalizeEventName(eventName: String): String {
        return eventName.lowercase()
    }

    fun getSchema(eventName: String, destination: String): MappedSchema? {
        val normalized = normalizeEventName(eventName)
        return schemaMap[Pair(normalized, destination)]
    }

    /**
     * Each id is written under two field names so that schemas using either name receive it; a
     * null hydra or player network id clears any earlier value.
     */
    fun identify(
        ageGateCountry: String?,
        deviceUserId: String,
        userId: String,
        hydraPublicId: String?,
        playerNetworkPublicId: String?,
        displayName: String
    ) {
        setEnrichmentValue(USER_ID_FIELD, userId)
        setEnrichmentValue(PLAYER_ID_FIELD, userId)
        setEnrichmentValue(DISPLAY_NAME_FIELD, displayName)
        setEnrichmentValue(PLAYER_NAME_FIELD, displayName)
        setEnrichmentValue(DEVICE_PLAYER_ID_FIELD, deviceUserId)
        setEnrichmentValue(DEVICE_USER_ID_FIELD, deviceUserId)
        setEnrichmentValue(HYDRA_PUBLIC_ID, hydraPublicId)
        setEnrichmentValue(PLAYER_NETWORK_PUBLIC_ID, playerNetworkPublicId)
    }

    private fun getDefaultValue(key: String): Any? {
        return enrichmentData[key]
    }

    /**
     * Supplies values that change per event rather than per device; event_time_utc takes a fresh
     * timestamp each time the field is visited.
     */
    private fun getEventValue(
        key: String,
        eventName: String,
        isFirstEvent: Boolean,
        isFirstEventDaily: Boolean,
        uid: String,
        timeInSession: Float
        ): Any? {
        return when(key) {
            EVENT_UID_FIELD -> uid
            CUSTOM_EVENT_NAME_FIELD -> eventName
            EVENT_NAME_FIELD -> eventName
            EVENT_TIME_FIELD -> getTimeMillis()
            FIRST_EVENT_FIELD -> isFirstEvent
            FIRST_EVENT_DAILY_FIELD -> isFirstEventDaily
            CORE_SESSION_TIME_S_FIELD -> timeInSession
            else -> null
        }
    }

    /**
     * Builds a fresh map on each call, so later setEnrichmentValue calls do not change a map
     * already returned.
     */
    internal fun debugInformation(): Map<String, String> {
        val values = hashMapOf<String, String>()
        enrichmentData.forEach { (k, v) ->
            values[k] = "$v"
        }
        return values
    }

    /**
     * Overriding is allowed and only logged.
     */
    private fun addSchema(name: String, dst: String, schema: MappedSchema) {
        val key = Pair(name, dst)
        if (key in schemaMap) {
            log.info { "Schema '$name' is being overridden for '$dst'" }
        }

        schemaMap[key] = schema

        log.info { "Registered schema '$name' with destination: $dst. FP: ${schema.fingerprint}" }
    }

    /**
     * Falls back to "unknown" until identify has stored a user id.
     */
    fun getPlayerId() : String {
        return getEnrichmentValue<String?>(PLAYER_ID_FIELD, null) ?: "unknown"
    }

    /**
     * DEFAULT_DESTINATION is used when a schema lists no destinations, and the three _PROP names
     * are custom schema properties; the remaining constants name event fields.
     */
    companion object {

        const val DEFAULT_DESTINATION = "wba"

        const val DESTINATIONS_PROP = "destinations"
        const val AGE_GATE_BYPASS_PROP = "age_gate_bypass"
        private const val ADDITIONAL_EVENT_NAMES_PROP = "additional_names"

        const val USER_ID_FIELD = "user_id"
        const val DEVICE_USER_ID_FIELD = "device_user_id"

        const val CORE_SESSION_ID_FIELD = "session_id"
        const val CORE_SESSION_TIME_S_FIELD = "session_time_s"
        const val GAME_SESSION_ID_FIELD = "game_session_id"
        const val APP_SESSION_ID_FIELD = "application_session_id"
        const val INSTALL_DATE_FIELD = "install_date"

        const val ADVERTISING_ID_FIELD = "advertising_id"
        const val APP_SET_ID_FIELD = "app_set_id"
        const val PLAYER_ID_FIELD = "player_id"
        const val DEVICE_PLAYER_ID_FIELD = "device_player_id"
        const val DISPLAY_NAME_FIELD = "display_name"
        const val PLAYER_NAME_FIELD = "player_name"
        const val HYDRA_PUBLIC_ID = "hydra_public_id"
        const val PLAYER_NETWORK_PUBLIC_ID = "player_network_public_id"

        const val EVENT_UID_FIELD = "event_uid"
        const val CUSTOM_EVENT_NAME_FIELD = "custom_event_name"
        const val EVENT_NAME_FIELD = "event_name"
        const val EVENT_TIME_FIELD = "event_time_utc"
        const val FIRST_EVENT_FIELD = "first_event"
        const val FIRST_EVENT_DAILY_FIELD = "first_event_daily"

        private const val PLATFORM_NAME_FIELD = "platform_name"
        private const val APP_NAME_FIELD = "app_name"
        private const val APP_VERSION_FIELD = "app_version"
        private const val BUILD_VERSION_FIELD = "build_version"
        private const val BUILD_NUMBER_FIELD = "build_number"
        private const val OS_NAME_FIELD = "os_name"
        private const val OS_LANGUAGE_FIELD = "os_language"
        private const val OS_COUNTRY_FIELD = "os_country"
        private const val OS_ARCH_FIELD = "os_arch"
        private const val OS_BUILD_FIELD = "os_build"
        private const val DEVICE_MODEL_FIELD = "device_model"
        private const val DEVICE_MAKE_FIELD = "device_make"
        const val DEVICE_ID_FIELD = "device_id"
        const val BUILD_TYPE_FIELD = "build_type"
        const val GAME_LANGUAGE_FIELD = "game_language"
        const val ENGINE_VERSION_FIELD = "engine_version"
        private const val STORE_FIELD = "store"
    }
}
