/*
 * Wraps a KVault store and passes each existence check, delete, clear, typed write and typed read
 * straight through to it, with one set overload and one getter per value type, so the stored
 * format and lookup rules are whatever KVault applies.
 */
package com.wb.analytics.storage

import com.liftric.kvault.KVault
import com.wb.util.Log

class PlatformVault(
    private val log: Log,
    protected val kvault: KVault,
) {
    /**
     * Hard-coded to false, so this method never asks for the vault to be wiped when the store
     * starts up.
     */
    fun shouldClearOnInit() = false

    fun existsObject(key: String) = kvault.existsObject(key)

    fun deleteObject(key: String) {
        kvault.deleteObject(key)
    }

    fun clear() {
        kvault.clear()
    }

    fun set(key: String, value: String) {
        kvault.set(key, value)
    }

    fun set(key: String, value: Int) {
        kvault.set(key, value)
    }

    fun set(key: String, value: Long) {
        kvault.set(key, value)
    }

    fun set(key: String, value: Double) {
        kvault.set(key, value)
    }

    fun set(key: String, value: Float) {
        kvault.set(key, value)
    }

    fun set(key: String, value: Boolean) {
        kvault.set(key, value)
    }

    fun set(key: String, value: ByteArray) {
        kvault.set(key, value)
    }

    /**
     * Lists the keys held by the wrapped KVault, as returned by that library.
     */
    fun allKeys() = kvault.allKeys()

    fun string(key: String) = kvault.string(key)

    fun int(key: String) = kvault.int(key)

    fun long(key: String) = kvault.long(key)

    fun double(key: String) = kvault.double(key)

    fun float(key: String) = kvault.float(key)

    fun bool(key: String) = kvault.bool(key)

    fun data(key: String) = kvault.data(key)
}
