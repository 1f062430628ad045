/*
 * Typed lookups over maps of JSON elements that fall back instead of throwing: a missing key, a
 * non-primitive value or an unparsable primitive yields the caller's default, and boolean maps
 * drop unusable entries.
 */
package com.wb.analytics

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * jsonPrimitive throws IllegalArgumentException for objects and arrays, which is caught here; a
 * JsonNull reads as the text "null", not the default.
 */
fun <K, V : JsonElement> Map<K, V>.getStringValue(key: K, default: String): String = 
    try { this[key]?.jsonPrimitive?.content ?: default } catch (_: IllegalArgumentException) { default }

fun <K, V : JsonElement> Map<K, V>.getBooleanValue(key: K, defaultValue: Boolean): Boolean = 
    try { this[key]?.jsonPrimitive?.booleanOrNull ?: defaultValue } catch (_: IllegalArgumentException) { defaultValue }

/**
 * longOrNull gives null for values such as 1.5 or non-numeric text, so those fall back to
 * defaultValue.
 */
fun <K, V : JsonElement> Map<K, V>.getLongValue(key: K, defaultValue: Long): Long = 
    try { this[key]?.jsonPrimitive?.longOrNull ?: defaultValue } catch (_: IllegalArgumentException) { defaultValue }

/**
 * Only a JSON object counts; entries whose values give no boolean are dropped, e.g. {a:true,b:3}
 * gives {a=true}.
 */
fun <K, V : JsonElement> Map<K, V>.getBooleanMapValue(key: K): Map<String, Boolean> =
    if (containsKey(key)) {
        (this[key] as? JsonObject)?.mapValues { (it.value as? JsonPrimitive)?.booleanOrNull }
            ?.filterValues { it != null }
            ?.mapValues { it.value!! }
            ?: emptyMap()
    } else {
        emptyMap()
    }
