/*
 * Handles enums declared by a "symbols" array: each symbol maps to its position, validation
 * accepts only known symbol strings, and encode writes that position as an int. The declared order
 * is kept separately in symbolList so the canonical form lists symbols as declared.
 */
package com.wb.avro.schema

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class EnumSchema(ctx: SchemaInitializationContext, elem: JsonObject?): Schema(elem) {
    companion object {
        fun Create(elem: JsonObject?): EnumSchema {
            return EnumSchema(SchemaInitializationContext(), elem)
        }
    }

    override val type = SchemaType.Enum
    val context = ctx
    private val symbolList: ArrayList<String> = arrayListOf()
    val index = IntSchema(ctx, null)
    val symbols: MutableMap<String, Int> = HashMap()

    init {
        val symbolsArr = elem?.get("symbols")
        if (symbolsArr is JsonArray) {
            symbolsArr.forEachIndexed { index, symbol ->
                val content = symbol.jsonPrimitive.content
                // A repeated symbol keeps its last position here but appears twice in symbolList;
                // a missing symbols array leaves both empty, so nothing validates.
                symbols[content] = index
                symbolList.add(content)
            }
        }
    }

    override fun validate(data: Any?): Boolean = when (data) {
        is String -> symbols.containsKey(data)
        else -> false
    }

    override fun encode(data: Any?, output: ArrayList<Byte>) {
        // With symbols ["A","B"], "B" writes index 1; an unknown symbol throws through !!.
        index.encode(symbols[data as String]!!, output)
    }

    override val canonicalForm: String get() {
        val sb = StringBuilder("{\"name\":").append("\"${fullName}\",")
        sb.append("\"type\":\"enum\",\"symbols\":[")
        var first = true
        for (symbol in symbolList) {
            if (!first) {
                sb.append(",")
            }
            sb.append("\"${symbol}\"")
            first = false
        }
        sb.append("]}")
        return sb.toString()
    }
}
