package com.salesforce.marketingcloud.cdp.storage

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/** Reads [columnName] of the current row as [T]; only String, Int, Double, Float, Long and Short are supported. */
inline fun <reified T> Cursor.get(columnName: String): T? {
    // getColumnIndex returns -1 for an absent column, and nothing checks that here.
    val index = getColumnIndex(columnName)
    // Numeric getters read SQL NULL as 0, so only String can come back null.
    return when (T::class) {
        String::class -> getString(index) as T?
        Int::class -> getInt(index) as T?
        Double::class -> getDouble(index) as T?
        Float::class -> getFloat(index) as T?
        Long::class -> getLong(index) as T?
        Short::class -> getShort(index) as T?
        else -> throw UnsupportedOperationException("Unsupported type")
    }
}

/**
 * The caller owns the returned cursor and must close it.
 */
fun cursorForTable(db: SQLiteDatabase, tableName: String): Cursor {
    return db.rawQuery("SELECT * FROM $tableName", null)
}
