/*
 * Creates a PlatformSingular on Android by passing every argument straight to its constructor.
 */
package com.wb.analytics.thirdparty.singular

import com.wb.util.Log

fun createSingular(
    log: Log,
    apiKey: String,
    apiSecret: String,
    devicePlayerId: String,
    userId: String?,
    trackingAuthorizaionTimeoutSeconds: Long,
): PlatformSingular = PlatformSingular(
    log,
    apiKey,
    apiSecret,
    devicePlayerId,
    userId,
    trackingAuthorizaionTimeoutSeconds,
)
