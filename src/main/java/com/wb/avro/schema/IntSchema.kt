/*
 * Handles 32-bit ints: only Int values validate, and encode widens them to Long and hands them to
 * the shared encodeZigZag routine that LongSchema also uses.
 */
package com.wb.avro.schema

import kotlinx.serialization.json.JsonObject

class IntSchema(ctx: SchemaInitializationContext, elem: JsonObject?) : Schema(elem) {
    companion object {
        fun Create(elem: JsonObject?): IntSchema {
            return IntSchema(SchemaInitializationContext(), elem)
        }
    }

    override val type = SchemaType.Int
    val context = ctx

    override fun validate(data: Any?): Boolean = when (data) {
        is Int -> true
        else -> false
    }

    override fun encode(data: Any?, output: ArrayList<Byte>) {
        encodeZigZag(output, (data as Int).toLong())
    }

    override val canonicalForm get() = "\"int\""
}
