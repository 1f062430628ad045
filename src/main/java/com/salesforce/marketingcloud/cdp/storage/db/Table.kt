/*
 * Describes one SQLite table through the DDL, column list, name and log tag that a subclass
 * supplies, and rebuilds the table when its schema no longer matches. validate compiles a SELECT
 * of every expected column to test the table. On failure it drops the table, recreates it from
 * createStatements and checks again, so any rows it held are lost.
 */
package com.salesforce.marketingcloud.cdp.storage.db

import android.database.sqlite.SQLiteDatabase

import com.salesforce.marketingcloud.cdp.logging.CdpLogger

abstract class Table {
    abstract val createStatements: String
    abstract val allColumns: List<String>
    abstract val name: String
    abstract val tag: String

    fun create(db: SQLiteDatabase) {
        CdpLogger.d(tag) { "Creating table: $name" }
        // execSQL runs a single statement, so createStatements should hold one CREATE statement.
        db.execSQL(createStatements)
    }

    internal fun drop(db: SQLiteDatabase) {
        CdpLogger.e(tag) { "Dropping invalid table: $name" }
        db.execSQL("DROP TABLE IF EXISTS $name")
    }

    fun validate(db: SQLiteDatabase): Boolean {
        var dbIsValid = isValid(db)
        if (!dbIsValid) {
            try {
                // fair assumption that table is not valid at this point
                drop(db)
                create(db)
                // success if it returns true
                dbIsValid = isValid(db)
            } catch (e: Exception) {
                CdpLogger.e(tag) { "Unable to recover $name" }
            }
        }
        return dbIsValid
    }

    fun isValid(db: SQLiteDatabase): Boolean {
        return try {
            // Compiling prepares the statement without running it, so a missing table or column
            // fails here without any rows being read.
            db.compileStatement(
                "SELECT ${allColumns.joinToString()} from $name"
            )
            true
        } catch (e: Exception) {
            CdpLogger.w(tag) { "$name is invalid" }
            false
        }
    }
}
