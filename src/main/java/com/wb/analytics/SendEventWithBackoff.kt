/*
 * Sends already enriched event data to one sender through runWithBackoff; canonicalName and dst
 * feed only the log line.
 */
package com.wb.analytics

import com.wb.analytics.schema.MappedSchema
import com.wb.util.Log
import com.wb.util.runWithBackoff

internal suspend fun Coordinator.sendEventWithBackoff(
    sender: EventSender,
    schema: MappedSchema,
    enrichedData: Map<String, Any?>,
    canonicalName: String,
    dst: String
) {
    runWithBackoff(3, 0L, 1000L) {
        val level = Log.Level.INFO
        if (log.isEnabled(level)) {
            log.actualLog(level, "Coordinator.sendEvent: sending event ${canonicalName} to $dst")
        }
        // The sender's EventResult is the block's value, handed back to runWithBackoff.
        sender.sendEvent(schema, enrichedData)
    }
}
