package com.wb.analytics.thirdparty.mparticle

/**
 * Android values for the keys that common code declares as expect.
 */
internal actual val NATIVE_DEVICE_ID_KEY: String = "anid"
internal actual val NATIVE_DEVICE_ADVERTISING_ID_KEY: String = "gaid"
internal actual val IDENTITY_DEVICE_ID_KEY: String = ""
internal actual val IDENTITY_ADVERTISING_ID_KEY: String = "android_aaid"
internal actual val IDENTITY_PLATFORM_NAME: String = "android"
