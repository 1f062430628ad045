package com.wb.analytics

/**
 * Result of an event send operation
 */
enum class EventResult {
    /**
     * EventSender.sendConversionEvent reports SUCCESS unless a sender overrides it.
     */
    SUCCESS,        // Event sent successfully
    FAILED_REQUEUE, // Failed, retry later
    FAILED_DISCARD  // Failed, discard permanently
}
