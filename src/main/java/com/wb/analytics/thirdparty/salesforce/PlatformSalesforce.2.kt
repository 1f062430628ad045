package com.wb.analytics.thirdparty.salesforce

import com.wb.util.Log

/**
 * Callers pass an empty string for any missing config value, never null.
 */
fun createSalesforce(log: Log, appId: String, accessToken: String, endpoint: String, mid: String): PlatformSalesforce =
    PlatformSalesforce(appId, accessToken, endpoint, mid)

val DefaultNotificationChannelId = "mcsdk_default_notification_channel_name"
