/*
 * Describes an array whose elements all follow the schema parsed from "items", validating and
 * encoding each element in turn.
 */
package com.wb.avro.schema

import kotlinx.serialization.json.JsonObject

class ArraySchema(ctx: SchemaInitializationContext, elem: JsonObject?): Schema(elem) {
    companion object {
        fun Create(elem: JsonObject?): ArraySchema {
            return ArraySchema(SchemaInitializationContext(), elem)
        }
    }

    override val type = SchemaType.Array
    val context = ctx
    /**
     * Throws if elem is null or has no "items" entry.
     */
    val items = Schema.parse(ctx, elem?.get("items")!!, null)
    val count = LongSchema(ctx, null)

    init {
        if (items.type == SchemaType.Array)
            throw IllegalArgumentException("Cannot have an array of arrays")
    }

    override fun validate(data: Any?): Boolean = when (data) {
        is Iterable<*> -> data.all { items.validate(it) }
        else -> false
    }

    override fun encode(data: Any?, output: ArrayList<Byte>) {
        data as Iterable<*>
        var size = 0L
        // Data is iterated twice, so it must be re-iterable; [x, y] writes count 2, x, y, then
        // count 0, while an empty list writes only count 0.
        for (item in data) size++
        count.encode(size, output)
        data.forEach { items.encode(it, output) }
        if (size > 0L) count.encode(0L, output)
    }

    override val canonicalForm get() = """{"type":"array","items":${items.canonicalForm}}"""
}
