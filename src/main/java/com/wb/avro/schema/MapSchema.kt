/*
 * Handles maps whose keys are strings and whose values all follow the schema parsed from "values",
 * encoding them as a counted block of key and value pairs.
 */
package com.wb.avro.schema

import kotlinx.serialization.json.JsonObject

class MapSchema(ctx: SchemaInitializationContext, elem: JsonObject?): Schema(elem) {
    companion object {
        fun Create(elem: JsonObject?): MapSchema {
            return MapSchema(SchemaInitializationContext(), elem)
        }
    }

    override val type = SchemaType.Map
    val values = Schema.parse(ctx, elem?.get("values")!!, null)
    val keys = StringSchema(ctx, null)
    val count = LongSchema(ctx, null)

    override fun validate(data: Any?): Boolean = when (data) {
        is Map<*, *> -> data.all { it.key is String && values.validate(it.value) }
        else -> false
    }

    override fun encode(data: Any?, output: ArrayList<Byte>) {
        data as Map<*, *>
        // {"a": 1} writes count 1, key "a", value 1, then count 0; an empty map writes only count
        // 0.
        count.encode(data.size.toLong(), output)
        for ((k, v) in data) {
            keys.encode(k, output)
            values.encode(v, output)
        }
        if (data.size > 0) count.encode(0L, output)
    }

    override val canonicalForm get() = """{"type":"map","values":${values.canonicalForm}}"""
}
