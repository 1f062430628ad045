/*
 * Delivers debug-control messages to each active SDK's onDebugControl; null data becomes
 * Coordinator.emptyHash.
 */
package com.wb.analytics

internal suspend fun Coordinator.debugControlBroadcast(message: String, data: Map<String, Any?>?) {
    activeSDKs.forEach { sdk ->
        sdk.onDebugControl(message, data ?: Coordinator.emptyHash)
    }
}
