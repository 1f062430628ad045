/*
 * Passes a message to each active SDK; null data becomes Coordinator.emptyHash.
 */
package com.wb.analytics

internal suspend fun Coordinator.handleBroadcast(message: String, data: Map<String, Any?>?) {
    activeSDKs.forEach { sdk ->
        sdk.onMessage(message, data ?: Coordinator.emptyHash)
    }
}
