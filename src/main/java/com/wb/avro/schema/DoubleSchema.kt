/*
 * Handles 64-bit doubles: only Double values validate, and encode writes the value's IEEE 754 bit
 * pattern as eight bytes.
 */
package com.wb.avro.schema

import kotlinx.serialization.json.JsonObject

class DoubleSchema(ctx: SchemaInitializationContext, elem: JsonObject?) : Schema(elem) {
    companion object {
        fun Create(elem: JsonObject?): DoubleSchema {
            return DoubleSchema(SchemaInitializationContext(), elem)
        }
    }

    val context = ctx
    override val type = SchemaType.Double

    override fun validate(data: Any?): Boolean = when (data) {
        is Double -> true
        else -> false
    }

    override fun encode(data: Any?, output: ArrayList<Byte>) {
        // little-endian IEEE 754 bits
        val long = (data as Double).toBits()
        // Lowest byte first: 1.0 has bits 0x3FF0000000000000, so it writes 00 00 00 00 00 00 F0
        // 3F; a non-Double throws ClassCastException at the cast.
        output.add(long.toByte())
        output.add((long shr  8).toByte())
        output.add((long shr 16).toByte())
        output.add((long shr 24).toByte())
        output.add((long shr 32).toByte())
        output.add((long shr 40).toByte())
        output.add((long shr 48).toByte())
        output.add((long shr 56).toByte())
    }

    override val canonicalForm get() = "\"double\""
}
