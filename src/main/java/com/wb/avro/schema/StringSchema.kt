/*
 * Accepts only String values and writes them as a length-prefixed UTF-8 byte run; its canonical
 * form ignores any name or doc in the properties.
 */
package com.wb.avro.schema

import kotlinx.serialization.json.JsonObject

class StringSchema (ctx: SchemaInitializationContext, elem: JsonObject?): Schema(elem)
{
    override val type: SchemaType = SchemaType.String
    val context: SchemaInitializationContext

    init
    {
        context = ctx;
    }

    override fun validate(data: Any?): Boolean
    {
        if (data is String)
            return (true)

        return (false)
    }

    override fun encode(data: Any?, output: ArrayList<Byte>)
    {
        // The cast throws ClassCastException for non-strings. The prefix counts UTF-8 bytes, not
        // characters: "héllo" is 6 bytes, so the prefix is zigzag 12, written as 0x0C.
        val bytes = (data as String).encodeToByteArray()
        Schema.encodeZigZag(output, bytes.size.toLong())
        output.addAll(bytes.asIterable())
    }

    override val canonicalForm : String get() = "\"string\""

    companion object
    {
        fun Create(elem: JsonObject?): StringSchema = StringSchema(SchemaInitializationContext(), elem)
    }
}
