package com.wb.analytics.thirdparty.onetrust

import com.wb.util.Log

/**
 * Creates the Android PlatformOneTrust; it passes every argument through to PlatformOneTrust
 * unchanged.
 */
internal fun createOneTrust(ot: OneTrust, log: Log, cdnLocation: String, appId: String, overrideCountry : String?, overrideRegion : String?): PlatformOneTrust = PlatformOneTrust(ot, log, cdnLocation, appId, overrideCountry, overrideRegion)
