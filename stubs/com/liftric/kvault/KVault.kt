// Stand-in for com.liftric.kvault.KVault (its Android artifact is not served): a key-value store
// kept in the context's SharedPreferences file of the given name, unencrypted. Only the members
// PlatformVault calls. Doubles and byte arrays are kept as strings (decimal and Base64).
package com.liftric.kvault

import android.content.Context
import java.util.Base64

class KVault(context: Context, fileName: String) {
    private val prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    private fun edit(block: android.content.SharedPreferences.Editor.() -> Unit): Boolean =
        prefs.edit().apply(block).commit()

    fun set(key: String, stringValue: String) = edit { putString(key, stringValue) }
    fun set(key: String, intValue: Int) = edit { putInt(key, intValue) }
    fun set(key: String, longValue: Long) = edit { putLong(key, longValue) }
    fun set(key: String, floatValue: Float) = edit { putFloat(key, floatValue) }
    fun set(key: String, doubleValue: Double) = edit { putString(key, doubleValue.toString()) }
    fun set(key: String, boolValue: Boolean) = edit { putBoolean(key, boolValue) }
    fun set(key: String, dataValue: ByteArray) =
        edit { putString(key, Base64.getEncoder().encodeToString(dataValue)) }

    fun string(forKey: String): String? = prefs.all[forKey] as? String
    fun int(forKey: String): Int? = prefs.all[forKey] as? Int
    fun long(forKey: String): Long? = prefs.all[forKey] as? Long
    fun float(forKey: String): Float? = prefs.all[forKey] as? Float
    fun double(forKey: String): Double? = string(forKey)?.toDoubleOrNull()
    fun bool(forKey: String): Boolean? = prefs.all[forKey] as? Boolean
    fun data(forKey: String): ByteArray? =
        string(forKey)?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }

    fun existsObject(forKey: String) = prefs.contains(forKey)
    fun allKeys(): List<String> = prefs.all.keys.toList()
    fun deleteObject(forKey: String) = edit { remove(forKey) }
    fun clear() = edit { clear() }
}
