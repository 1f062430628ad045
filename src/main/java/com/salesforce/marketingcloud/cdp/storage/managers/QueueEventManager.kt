/*
 * Queues analytics events in a local store by running every store operation as a task on the SDK's
 * disk I/O executor, so callers never block on storage. Reads return nothing directly: they hand
 * the loaded rows to a QueueEventListener from inside that background task. On construction the
 * manager registers itself with the DAO as its insert-trigger listener. It relays those threshold
 * notifications to whichever listener is assigned to insertTriggerListener, so that field must be
 * set before notifications are wanted.
 */
package com.salesforce.marketingcloud.cdp.storage.managers

import androidx.annotation.VisibleForTesting
import com.salesforce.marketingcloud.cdp.events.ConsentEvent
import com.salesforce.marketingcloud.cdp.events.Event
import com.salesforce.marketingcloud.cdp.location.Coordinates
import com.salesforce.marketingcloud.cdp.logging.CdpLogger
import com.salesforce.marketingcloud.cdp.storage.dao.InsertTriggerListener
import com.salesforce.marketingcloud.cdp.storage.dao.QueueEventDao
import com.salesforce.marketingcloud.cdp.storage.events.QueueEvent
import com.salesforce.marketingcloud.sfmcsdk.components.utils.SdkExecutors
import com.salesforce.marketingcloud.sfmcsdk.components.utils.namedRunnable

class QueueEventManager(
    @get:VisibleForTesting
    internal val queueEventDao: QueueEventDao,
    private val executors: SdkExecutors
) : InsertTriggerListener {
    /**
     * Threshold notifications from the DAO are dropped silently while this is null.
     */
    var insertTriggerListener: InsertTriggerListener? = null

    // Register once to receive updates on the Dao
    init {
        queueEventDao.setInsertTriggerListener(this)
    }

    fun sendEventToQueue(
        event: Event?,
        sessionId: String,
        location: Coordinates?
    ) {
        // A null event only logs a warning and nothing is stored. A non-null event is converted
        // and inserted later on the disk I/O executor, so the method returns before the row
        // exists.
        event?.let {
            executors.diskIO.execute {
                val queueEvent =
                    QueueEvent.createFromEvent(
                        event,
                        sessionId,
                        location
                    )
                queueEventDao.insert(queueEvent)
                CdpLogger.d(TAG) { "$queueEvent inserted." }
            }
        } ?: CdpLogger.w(TAG) { "Can't send a null event to the queue." }
    }

    /**
     * The listener is called from the background task rather than on the caller's thread, so any
     * UI work inside it must switch threads itself.
     */
    fun getConsent(listener: QueueEventListener) {
        namedRunnable(executors.diskIO, "get_all_queue_events") {
            val queueEvents: List<QueueEvent> = queueEventDao.getConsent()
            listener.onGetFinished(queueEvents)
        }
    }

    fun getAll(listener: QueueEventListener) {
        namedRunnable(executors.diskIO, "get_all_queue_events") {
            val queueEvents: List<QueueEvent> = queueEventDao.getAll()
            listener.onGetFinished(queueEvents)
        }
    }

    /**
     * Consent rows survive this call, so consent state stays stored after ordinary queued events
     * are cleared.
     */
    fun deleteAllExceptConsent() {
        namedRunnable(executors.diskIO, "delete_all") { queueEventDao.deleteAllExceptConsent() }
    }

    fun incrementFailedCount(ids: Array<String>) {
        namedRunnable(executors.diskIO, "increment_consent") { queueEventDao.incrementFailedCount(ids) }
    }

    /**
     * Unlike sendEventToQueue's plain insert, this goes through insertOrUpdate, so a consent
     * record can be written again with new values.
     */
    fun updateConsent(
        consentEvent: ConsentEvent,
        sessionId: String,
        location: Coordinates?
    ) {
        namedRunnable(executors.diskIO, "update_consent") {
            val queueEvent = QueueEvent.createFromEvent(consentEvent, sessionId, location)
            queueEventDao.insertOrUpdate(queueEvent)
        }
    }

    fun deleteById(ids: Array<String>) {
        namedRunnable(executors.diskIO, "delete_by_id") {
            val deletedCount = queueEventDao.deleteById(ids)
            CdpLogger.d(TAG) { "$deletedCount events deleted." }
        }
    }

    /**
     * Only forwards the DAO's callback; the manager does no counting of its own.
     */
    override fun onInsertTriggerThresholdReached() {
        insertTriggerListener?.onInsertTriggerThresholdReached()
    }

    interface QueueEventListener {
        fun onGetFinished(queueEvents: List<QueueEvent>)
    }

    companion object {
        const val TAG = "~!QueueEventManager"
    }
}
