/*
 * Debug control message that makes WBAnalytics log the launch referrer.
 */
package com.wb.analytics.sdk

internal const val WB_CALLBACK_LOG_REFERRER = "analytics.log_referrer"
