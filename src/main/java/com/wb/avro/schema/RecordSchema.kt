/*
 * Builds a record schema from a JSON object's "fields" array, then validates map data against it,
 * binary-encodes that data and prints its canonical form. Each field is parsed through
 * Schema.parse with the shared context. It is kept both in a name-keyed map, which validate uses,
 * and in an ordered array, which encode and canonicalForm use, so output follows declaration
 * order. A missing or non-array "fields" gives a record with no fields.
 */
package com.wb.avro.schema

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class RecordSchema (ctx: SchemaInitializationContext, elem: JsonObject?): Schema(elem)
{
    override val type: SchemaType = SchemaType.Record
    val fields: MutableMap<String, Schema> = HashMap()
    val fieldList: Array<Pair<String, Schema>>

    init
    {
        val list = ArrayList<Pair<String, Schema>>()

        val elemFields = elem?.get("fields")
        if (elemFields is JsonArray)
        {
            for (field in elemFields)
            {
                // The field object is parsed as a schema in its own right, so its "type" picks the
                // field schema and the object becomes that schema's properties. A field without a
                // string "name" fails here with a NullPointerException from the !!.
                val f = Schema.parse(ctx, field, null)
                val key = field.jsonObject["name"]?.jsonPrimitive?.content!!
                fields[key] = f
                list.add(Pair<String, Schema>(key, f))
            }
        }

        fieldList = list.toTypedArray()
    }

    override fun validate (data: Any?) : Boolean
    {
        if (data is Map<*, *>)
        {
            // A key absent from the map reaches the field validator as null, so only nullable
            // field schemas accept it; extra keys in the map are ignored.
            for ((key, value) in fields)
            {
                if (value.validate(data[key]))
                {
                }
                else
                    return (false)
            }

            return (true)
        }

        return (false)
    }

    // Fields are written in declaration order; anything that is not a map writes nothing.
    override fun encode(data: Any?, output: ArrayList<Byte>)
    {
        if (data is Map<*, *>)
        {
            for (f in fieldList)
                f.second.encode(data[f.first], output)
        }
    }

    override val canonicalForm : String
        get()
        {
            // fullName includes the record's own "namespace" when one is set, e.g. "a.b.R".
            var res = "{\"name\":\"" + fullName + "\","
            res += "\"type\":\"record\",\"fields\":["

            var i = 0
            for (f in fieldList)
            {
                if (i > 0)
                    res += ","

                res += "{\"name\":\"" + f.first + "\","
                res += "\"type\":" + f.second.canonicalForm
                res += "}"
                i++
            }

            res += "]}"
            return (res)
        }

    companion object
    {
        fun Create(elem: JsonObject?): RecordSchema = RecordSchema(SchemaInitializationContext(), elem)
    }
}
