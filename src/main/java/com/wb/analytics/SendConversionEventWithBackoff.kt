/*
 * Sends a conversion event to one sender through runWithBackoff, logging the event name and
 * destination at INFO level.
 */
package com.wb.analytics

import com.wb.util.Log
import com.wb.util.runWithBackoff

internal suspend fun Coordinator.sendConversionEventWithBackoff(
    sender: EventSender,
    eventName: String,
    playerId: String,
    dst: String
) {
    runWithBackoff(3, 0L, 1000L) {
        val level = Log.Level.INFO
        // The isEnabled check skips building the message when INFO is off.
        if (log.isEnabled(level)) {
            log.actualLog(level, "Coordinator.sendConversionEvent: sending event ${eventName} to $dst")
        }
        sender.sendConversionEvent(eventName, playerId)
    }
}
