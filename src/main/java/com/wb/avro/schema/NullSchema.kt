/*
 * Handles the null type: only null validates, encode writes no bytes, and the schema reports
 * itself as nullable.
 */
package com.wb.avro.schema

import kotlinx.serialization.json.JsonObject

class NullSchema(ctx: SchemaInitializationContext, elem: JsonObject?) : Schema(elem) {
    companion object {
        fun Create(elem: JsonObject?): NullSchema {
            return NullSchema(SchemaInitializationContext(), elem)
        }
    }

    override val type = SchemaType.Null
    override val nullable = true
    val context = ctx

    override fun validate(data: Any?): Boolean = data == null

    override fun encode(data: Any?, output: ArrayList<Byte>) {
    }

    /**
     * The JSON string "null", quotes included.
     */
    override val canonicalForm get() = """"null""""
}
