package com.wb.analytics

import com.wb.analytics.config.InitReason
import com.wb.util.Log

/**
 * Builds are strings here even though Platform.BUILD_ID is an Int, so compare them as text.
 */
data class SDKInitInfo(
    /** The last app version. */
    val lastAppVersion : String,
    /** The last app build. */
    val lastAppBuild: String,

    /** The current app version. */
    val currentAppVersion : String,
    /** The current app build. */
    val currentAppBuild: String,

    /** true if this is the first init for this install */
    val isFirstInit: Boolean,

    val initReason : InitReason,

    val wbasdkVersion : String,

    val log : Log
)
