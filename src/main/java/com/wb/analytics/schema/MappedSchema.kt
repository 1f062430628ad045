/*
 * Wraps a parsed Avro record schema with routing metadata read from its custom properties: the
 * destinations it is registered under and whether it bypasses the age gate.
 */
package com.wb.analytics.schema

import com.wb.avro.schema.RecordSchema
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

class MappedSchema constructor(
    private val schema: RecordSchema,
    val embedded: Boolean
) {
    val fields = schema.fields
    val fingerprint = schema.fingerprint
    val fingerprintBytes = schema.fingerprintBytes
    val name = schema.name

    /**
     * A missing property, or one that fails to decode as a string array, falls back to the default
     * destination alone; ageGateBypass likewise falls back to false.
     */
    val destinationList = schema.properties
        ?.get(Registry.DESTINATIONS_PROP)
        ?.let { k ->
            try {
                Json.decodeFromJsonElement<Array<String>>(k)
            } catch (e: SerializationException) {
                null
            }
        } ?: arrayOf(Registry.DEFAULT_DESTINATION)

    val ageGateBypass = schema.properties
        ?.get(Registry.AGE_GATE_BYPASS_PROP)
        ?.let { k ->
            try {
                Json.decodeFromJsonElement<Boolean>(k)
            } catch (e: SerializationException) {
                null
            }
        } ?: false

    /**
     * Encoding is passed unchanged to the wrapped record schema.
     */
    fun encode(value: Any?, output: ArrayList<Byte>) = schema.encode(value, output)
}
