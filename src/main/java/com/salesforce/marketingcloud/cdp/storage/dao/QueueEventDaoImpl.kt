/*
 * Stores queued events in the event table, converting them to content values with the encryption
 * manager on write and rebuilding them from cursors on read. Each successful insert can notify a
 * listener when the row count lands on a multiple of 20. Send failures are counted per row in
 * failed_attempts, and rows that reach 5 are deleted. Consent is kept as one replaceable set:
 * insertOrUpdate deletes consent-priority rows and inserts the new one inside a transaction. Reads
 * drop rows that cannot be converted and delete them from the table.
 */
package com.salesforce.marketingcloud.cdp.storage.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import com.salesforce.marketingcloud.cdp.events.Event
import com.salesforce.marketingcloud.cdp.exceptions.QueueEventConversionException
import com.salesforce.marketingcloud.cdp.logging.CdpLogger
import com.salesforce.marketingcloud.cdp.storage.db.EventTable
import com.salesforce.marketingcloud.cdp.storage.events.QueueEvent
import com.salesforce.marketingcloud.sfmcsdk.components.encryption.EncryptionManager

internal class QueueEventDaoImpl(
    override var db: SQLiteDatabase?,
    private val encryptionManager: EncryptionManager
) : QueueEventDao {

    override val tableName: String = EventTable.name
    override val maxRows: Int = 200
    override var insertTriggerListener: InsertTriggerListener? = null

    companion object {
        const val TAG = "~!QueueEventDaoImpl"
        const val MINIMUM_EVENT_THRESHOLD = 20
        const val MAX_ALLOWED_FAILURES = 5
    }

    override fun insert(queueEvent: QueueEvent): Long {
        CdpLogger.d(TAG) { "Inserting $queueEvent" }
        return try {
            val count = insert(queueEvent.toContentValues(encryptionManager))
            // The count is read after the insert: a table reaching 20, 40 or 60 rows fires the
            // listener, while 21 or 39 does not.
            if (currentRows % MINIMUM_EVENT_THRESHOLD == 0L) {
                insertTriggerListener?.onInsertTriggerThresholdReached()
            }
            count
        } catch (e: Exception) {
            CdpLogger.d(TAG) { "Insert failed $e" }
            // Encryption or insert errors become 0, which insertOrUpdate treats as a failed
            // insert.
            0
        }
    }

    /**
     * @return the consent facts, sorted by created date
     */
    override fun getConsent(): List<QueueEvent> {

        try {
            val selection = "priority=?"
            val args = arrayOf(Event.Category.CONSENT.priority.toString())

            // Consent rows are identified only by the consent category's priority value, returned
            // oldest first.
            val consents = query(
                selection = selection,
                selectionArgs = args,
                orderBy = "created_date"
            )
            return consents.toQueueEventList()
        } catch (e: Exception) {
            CdpLogger.d(TAG) { "getConsent failed $e" }
        }
        // Failure and absence of consent both yield an empty list, so callers cannot tell them
        // apart.
        return listOf()
    }

    override fun getAll(): List<QueueEvent> {
        return try {
            query(orderBy = "created_date").toQueueEventList()
        } catch (e: Exception) {
            CdpLogger.d(TAG) { "getAll failed $e" }
            listOf()
        }
    }

    override fun deleteFailed(failCountThreshold: Int): Int {
        // Inclusive bound: a threshold of 5 removes rows with 5 or more failed attempts.
        val selection = "failed_attempts >= ?"
        val selectionArgs = arrayOf(failCountThreshold.toString())
        return delete(selection, selectionArgs)
    }

    override fun deleteById(eventIds: Array<String>): Int {
        val selection =
            "event_id IN ('${TextUtils.join("','", eventIds)}')"
        return delete(selection)
    }

    override fun incrementFailedCount(ids: Array<String>) {
        try {
            val colFailCount = "failed_attempts"
            val colEventId = "event_id"
            val arrEventIds = TextUtils.join("','", ids)

            // Only rows below 5 are incremented, so the count stops at 5; a row at 4 becomes 5 and
            // is removed by the next step.
            val query = "UPDATE $tableName " +
                    "SET $colFailCount = $colFailCount + 1 " +
                    "WHERE $colEventId IN ('$arrEventIds') " +
                    "AND failed_attempts<${MAX_ALLOWED_FAILURES};"
            execSql(query)
            val failedAttemptThreshold =
                "failed_attempts>=$MAX_ALLOWED_FAILURES"
            // This purge covers every row at the cap, not only the ids just incremented.
            val deletedRows = delete(failedAttemptThreshold, null)

            if (deletedRows > 0) {
                CdpLogger.d(TAG) { "Deleted $deletedRows events that reached the maximum failed attempts" }
            }
        } catch (e: SQLException) {
            CdpLogger.e(TAG) { "failed_attempts column failed to increment" }
        }
    }

    override fun clearWithRequestId(requestId: String): Int {
        val cv = ContentValues(1)
        cv.putNull("request_id")
        // Sets request_id to NULL only on rows tagged with this id and returns the number of rows
        // updated.
        return update(cv, "request_id = ?", arrayOf(requestId))
    }

    override fun clearAllRequestIds(): Int {
        val cv = ContentValues(1)
        cv.putNull("request_id")
        // No selection is given, so request_id is cleared on every row.
        return update(cv)
    }

    override fun trimTableIfNecessary(rowsToKeep: Int) {
        val currentEventCount = currentRows
        // Equality still runs the delete, but with LIMIT 0 it removes nothing.
        if (currentEventCount >= rowsToKeep) {
            // Rows with the largest priority value go first, oldest first within a priority; 210
            // rows with rowsToKeep 200 deletes 10 such rows.
            val whereClause = "event_id IN " +
                    "( SELECT event_id FROM $tableName " +
                    "ORDER BY priority DESC, " +
                    "created_date ASC " +
                    "LIMIT ${currentEventCount - rowsToKeep} )"

            delete(whereClause)
        }
    }

    override fun insertOrUpdate(queueEvent: QueueEvent): Long {
        var returnValue: Long = 0
        try {
            db?.beginTransaction()
            // The delete runs inside the transaction, so a rollback restores the old consent rows.
            deleteConsent()
            returnValue = insert(queueEvent)
            // A failed insert gives 0 or -1: the transaction then rolls back and keeps the old
            // consent.
            if (returnValue > 0) db?.setTransactionSuccessful()
        } catch (ignored: Exception) {
            returnValue = 0
        } finally {
            try {
                db?.endTransaction()
            } catch (e: Exception) {
                // Logged under a different tag than the rest of this class.
                CdpLogger.d("~!SQLiteDAO") { "endTransaction during insertOrUpdate failed $e" }
            }
        }
        return returnValue
    }

    /**
     * Called by insertOrUpdate inside its transaction, so deletion and insert commit together.
     */
    internal fun deleteConsent(): Int {
        val selection = "priority=?"
        val args = arrayOf(Event.Category.CONSENT.priority.toString())
        return delete(selection, args)
    }

    // Events that fail conversion are skipped and then removed from the table
    private fun Cursor?.toQueueEventList(): List<QueueEvent> {
        val failedIds = mutableListOf<String>()
        // A null cursor yields an empty list; the sequence closes the cursor once moveToNext
        // returns false.
        return this?.let { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null.also { cursor.close() } }
                .mapNotNull { row ->
                    try {
                        QueueEvent.fromCursor(row, encryptionManager)
                    } catch (e: QueueEventConversionException) {
                        // Conversion failures without an event id are skipped but stay in the
                        // table.
                        e.eventId?.let { failedId -> failedIds.add(failedId) }
                        null
                    }
                }
                .toList()
                .also {
                    // This runs after toList has drained and closed the cursor, so the delete does
                    // not overlap an open read.
                    if (failedIds.isNotEmpty()) {
                        val failedIdArray = failedIds.toTypedArray()
                        CdpLogger.w(TAG) { "Removing events that failed conversion: ${failedIdArray.joinToString()}" }
                        deleteById(failedIdArray)
                    }
                }
        } ?: listOf()
    }
}
