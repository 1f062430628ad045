/*
 * Gives the SDK's state store typed reads and writes over one private SharedPreferences file,
 * where each write is its own apply of a fresh editor.
 */
package app.velnobex.audiencelab.sdk.internal.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * Flat key-value storage for the SDK state, kept in the app's SharedPreferences. A null string
 * removes its key.
 */
internal class KeyValueStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun contains(key: String): Boolean = prefs.contains(key)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun getInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    fun getLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)

    fun getString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    /**
     * apply updates the in-memory values at once and writes to disk later, so a read right after a
     * write sees the new value.
     */
    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun remove(key: String) = prefs.edit().remove(key).apply()

    /**
     * Removes every key in the file, all of the SDK's stored state included.
     */
    fun clear() = prefs.edit().clear().apply()

    private companion object {
        // Every instance opens this same file, so separate KeyValueStore objects see the same
        // data.
        const val PREFS_NAME = "audiencelab_sdk_state"
    }
}
