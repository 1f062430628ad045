/*
 * Converts Kotlin maps, lists and arrays to org.json values and back. Encoding walks nested values
 * recursively. Decoding returns LinkedHashMaps and Lists, and maps JSONObject.NULL to Kotlin null.
 * Any parse failure yields an empty map instead of an exception.
 */
package app.velnobex.audiencelab.sdk.internal.network

import org.json.JSONArray
import org.json.JSONObject

internal object JsonCodec {
    fun toJsonString(payload: Map<String, Any?>): String {
        return toJsonObject(payload).toString()
    }

    /**
     * Null, blank, malformed or top-level-array input all return emptyMap, so callers cannot tell
     * "{}" apart from a failure.
     */
    fun parseObjectOrEmpty(raw: String?): Map<String, Any?> {
        if (raw.isNullOrBlank()) {
            return emptyMap()
        }
        return runCatching {
            fromJsonObject(JSONObject(raw))
        }.getOrElse {
            emptyMap()
        }
    }

    private fun toJsonObject(map: Map<String, Any?>): JSONObject {
        val out = JSONObject()
        map.forEach { (key, value) ->
            out.put(key, toJsonValue(value))
        }
        return out
    }

    private fun toJsonArray(list: List<Any?>): JSONArray {
        val out = JSONArray()
        list.forEach { item ->
            out.put(toJsonValue(item))
        }
        return out
    }

    /**
     * Null becomes JSONObject.NULL, which keeps the key present as JSON null. Map entries with
     * non-String keys are dropped, so mapOf(1 to "a", "b" to 2) encodes as {"b":2}. Sets and any
     * other type not listed are stored as their toString() text.
     */
    private fun toJsonValue(value: Any?): Any {
        return when (value) {
            null -> JSONObject.NULL
            is Map<*, *> -> {
                val converted = value.entries
                    .filter { it.key is String }
                    .associate { it.key as String to it.value }
                toJsonObject(converted)
            }
            is List<*> -> toJsonArray(value)
            is Array<*> -> toJsonArray(value.toList())
            is Number, is Boolean, is String -> value
            else -> value.toString()
        }
    }

    private fun fromJsonObject(objectValue: JSONObject): Map<String, Any?> {
        val result = linkedMapOf<String, Any?>()
        val keys = objectValue.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // opt returns the raw org.json value, and fromJsonValue converts nested objects and
            // arrays recursively.
            result[key] = fromJsonValue(objectValue.opt(key))
        }
        return result
    }

    private fun fromJsonArray(array: JSONArray): List<Any?> {
        return buildList(array.length()) {
            for (index in 0 until array.length()) {
                add(fromJsonValue(array.opt(index)))
            }
        }
    }

    /**
     * Primitives are returned as org.json produced them, for example Integer, Long, Double,
     * Boolean or String.
     */
    private fun fromJsonValue(value: Any?): Any? {
        if (value == null || value == JSONObject.NULL) {
            return null
        }
        return when (value) {
            is JSONObject -> fromJsonObject(value)
            is JSONArray -> fromJsonArray(value)
            else -> value
        }
    }
}
