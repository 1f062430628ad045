/*
 * Android factory that builds a PlatformAudienceLab, passing every argument through in the same
 * order.
 */
package com.wb.analytics.thirdparty.audiencelab

import com.wb.util.Log

fun createAudienceLab(
    apiKey: String,
    environment: String,
    devicePlayerId: String,
    log: Log,
    baseUrl: String?,
) = PlatformAudienceLab(
    apiKey,
    environment,
    devicePlayerId,
    log,
    baseUrl,
)
