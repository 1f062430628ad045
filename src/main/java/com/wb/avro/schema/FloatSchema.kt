/*
 * Handles 32-bit floats, accepting Floats, Doubles and parsable strings; convert narrows each to
 * Float, and encode writes its IEEE 754 bits as four bytes.
 */
package com.wb.avro.schema

import kotlinx.serialization.json.JsonObject

class FloatSchema(ctx: SchemaInitializationContext, elem: JsonObject?) : Schema(elem) {
    companion object {
        fun Create(elem: JsonObject?): FloatSchema {
            return FloatSchema(SchemaInitializationContext(), elem)
        }
    }

    override val type = SchemaType.Float
    val context = ctx

    override fun validate(data: Any?): Boolean = when (data) {
        is Float -> true
        is Double -> true
        is String -> data.toFloatOrNull() != null
        else -> false
    }

    private fun convert(data: Any?): Float = when (data) {
        is Float -> data.toFloat()
        is Double -> data.toFloat()
        is String -> data.toFloat()
        else -> 0f
    }

    override fun encode(data: Any?, output: ArrayList<Byte>) {
        // Lowest byte first: 1.0f has bits 0x3F800000, so it writes 00 00 80 3F; Doubles lose
        // precision when narrowed.
        val int = convert(data).toBits()
        output.add(int.toByte())
        output.add((int shr  8).toByte())
        output.add((int shr 16).toByte())
        output.add((int shr 24).toByte())
    }

    override val canonicalForm get() = "\"float\""
}
