/*
 * Handles boolean values, accepting Booleans, Ints, Longs or the strings "true"/"false", and
 * writes each as a single byte after normalize turns it into a Boolean.
 */
package com.wb.avro.schema

import kotlinx.serialization.json.JsonObject

class BooleanSchema(ctx: SchemaInitializationContext, elem: JsonObject?) : Schema(elem) {
    companion object {
        fun Create(elem: JsonObject?): BooleanSchema {
            return BooleanSchema(SchemaInitializationContext(), elem)
        }
    }

    val context = ctx
    override val type = SchemaType.Boolean

    override fun validate(data: Any?): Boolean = when (data) {
        is String -> data.toBooleanStrictOrNull() != null
        is Int -> true
        is Long -> true
        is Boolean -> true
        else -> false
    }

    /**
     * Nonzero numbers become true, so 5 gives true and 0 gives false; other strings throw, and
     * validate screens those out first.
     */
    override fun normalize(data: Any?): Any? = when (data) {
        is Boolean -> data
        is Int -> data != 0
        is Long -> data != 0L
        is String -> data.toBooleanStrict()
        else -> false
    }

    override fun encode(data: Any?, output: ArrayList<Byte>) {
        val norm = normalize(data) as Boolean
        output.add(if (norm) 1 else 0)
    }

    override val canonicalForm get() = "\"boolean\""
}
