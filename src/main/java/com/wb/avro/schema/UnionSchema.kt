/*
 * Models a two-branch union whose first branch must be null. It is parsed from a JSON array and
 * has no properties of its own. Encoding writes the branch index as a zigzag varint and then
 * delegates to that branch, and the canonical form lists both branches in order.
 */
package com.wb.avro.schema

import kotlinx.serialization.json.JsonArray

class UnionSchema(ctx: SchemaInitializationContext, elem: JsonArray): Schema(null)
{
    override val type: SchemaType = SchemaType.Union
    override val nullable: Boolean = true

    val nullSchema : Schema
    val valueSchema : Schema

    init
    {
        if (elem.size != 2)
            throw IllegalArgumentException(
                "Unions must have exactly two entries, the first must be null")

        // Both branches are parsed before their types are checked, so a bad first entry can also
        // fail inside parse.
        nullSchema = parse(ctx, elem[0], null)
        valueSchema = parse(ctx, elem[1], null)

        if (nullSchema.type != SchemaType.Null)
            throw IllegalArgumentException(
                "First element in a union must be of type null")

        if (valueSchema.type == SchemaType.Null)
            throw IllegalArgumentException(
                "Types specified in union must be unique")
    }

    override fun validate(data: Any?): Boolean
    {
        if (nullSchema.validate(data) || valueSchema.validate((data)))
            return (true)

        return (false)
    }

    override fun encode(data: Any?, output: ArrayList<Byte>)
    {
        // The branch is chosen only by whether data is null: index 0 writes the byte 0x00, and
        // index 1 writes 0x02.
        if (data == null)
        {
            encodeZigZag(output,0)
            nullSchema.encode(data, output)
        }
        else
        {
            encodeZigZag(output,1)
            valueSchema.encode(data, output)
        }
    }

    override val canonicalForm : String get() = "[" +
        nullSchema.canonicalForm+
        "," +
        valueSchema.canonicalForm+
        "]"

    companion object
    {
        fun Create(elem: JsonArray): UnionSchema = UnionSchema(SchemaInitializationContext(), elem)
    }
}
