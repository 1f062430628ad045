/*
 * Handles 64-bit longs, accepting Longs, Doubles and numeric strings, and converts each to Long
 * before passing it to encodeZigZag.
 */
package com.wb.avro.schema

import kotlinx.serialization.json.JsonObject

class LongSchema(ctx: SchemaInitializationContext, elem: JsonObject?) : Schema(elem) {
    companion object {
        fun Create(elem: JsonObject?): LongSchema {
            return LongSchema(SchemaInitializationContext(), elem)
        }
    }

    override val type = SchemaType.Long
    val context = ctx

    override fun validate(data: Any?): Boolean = when (data) {
        is Long -> true
        is Double -> true
        is String -> data.toLongOrNull() != null
        else -> false
    }

    /**
     * Doubles truncate toward zero, so 2.9 encodes as 2 and -2.9 as -2; strings must parse, which
     * validate checks.
     */
    private fun convert(data: Any?): Long = when (data) {
        is Long -> data.toLong()
        is Double -> data.toLong()
        is String -> data.toLong()
        else -> 0L
    }

    override fun encode(data: Any?, output: ArrayList<Byte>) {
        encodeZigZag(output, convert(data))
    }

    override val canonicalForm get() = "\"long\""
}
