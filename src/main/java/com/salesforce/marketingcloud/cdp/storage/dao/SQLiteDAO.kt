/*
 * Gives table-backed data access objects default query, insert, update, delete, raw SQL and
 * row-count operations over a nullable SQLiteDatabase and a table name that the implementer
 * supplies. Each write and count method catches exceptions and logs them under TAG at debug level.
 * It then returns a fallback number instead of throwing, so callers must check return values to
 * detect failure.
 */
package com.salesforce.marketingcloud.cdp.storage.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

import com.salesforce.marketingcloud.cdp.events.Event
import com.salesforce.marketingcloud.cdp.logging.CdpLogger

interface SQLiteDAO {
    /**
     * Null means no database is open: query then returns null, insert, update and delete return
     * -1, getCurrentRows returns 0, and execSql does nothing.
     */
    var db: SQLiteDatabase?
    val tableName: String

    fun query(
        columns: Array<String>? = null,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
        groupBy: String? = null,
        having: String? = null,
        orderBy: String? = null,
        limit: String? = null,
    ): Cursor? {
        // The false argument requests non-distinct rows, and limit is passed as text for SQLite's
        // LIMIT clause.
        return db?.query(false, tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit)
    }

    fun insert(values: ContentValues): Long {
        // Returns the new row id, or -1 when db is null (also the value SQLite's insert gives on
        // its own errors), or 0 when an exception is caught.
        return try { db?.insert(tableName, null, values) ?: -1 } catch (e: Exception) {
            CdpLogger.d(TAG) { "Insert failed $e" }
            0
        }
    }

    fun update(
        values: ContentValues,
        whereClause: String? = null,
        whereArgs: Array<String>? = null,
    ): Int {
        // Returns the affected row count, so a 0 from a caught exception looks the same as a
        // clause that matched no rows.
        return try { db?.update(tableName, values, whereClause, whereArgs) ?: -1 } catch (e: Exception) {
            CdpLogger.d(TAG) { "Update failed $e" }
            0
        }
    }

    /**
     * Delete all records except Consent
     *
     */
    fun deleteAllExceptConsent(): Int {
        // The consent priority is written into the clause rather than bound as an argument, and
        // only rows whose priority column equals it are kept.
        return delete("priority != ${Event.Category.CONSENT.priority}")
    }

    fun delete(
        whereClause: String?,
        whereArgs: Array<String>? = null,
    ): Int {
        return try { db?.delete(tableName, whereClause, whereArgs) ?: -1 } catch (e: Exception) {
            CdpLogger.d(TAG) { "Delete failed $e" }
            0
        }
    }

    fun execSql(sql : String) {
        try {
            // Runs one statement with no result; a failure is only logged, and the caller gets no
            // signal.
            db?.execSQL(sql)
        } catch (e: Exception) {
            CdpLogger.d(TAG) { "execSql failed $e" }
        }
    }

    /**
     * Return the numbers of rows currently
     * stored in the table
     */
    fun getCurrentRows(): Long {
        // DatabaseUtils.queryNumEntries counts every row in the table; 0 is returned both for an
        // empty table and for a null db or failed count.
        return try { db?.let { DatabaseUtils.queryNumEntries(it, tableName) } ?: 0 } catch (e: Exception) {
            CdpLogger.d(TAG) { "getCurrentRows failed $e" }
            0
        }
    }

    companion object {
        const val TAG = "~!SQLiteDAO"
    }
}
