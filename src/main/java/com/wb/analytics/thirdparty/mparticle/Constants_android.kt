/*
 * Defines Android-specific string keys for the native and identity device id and advertising id
 * fields, plus the platform name.
 */
package com.wb.analytics.thirdparty.mparticle

internal val NATIVE_DEVICE_ID_KEY: String = "anid"
internal val NATIVE_DEVICE_ADVERTISING_ID_KEY: String = "gaid"
internal val IDENTITY_DEVICE_ID_KEY: String = ""
internal val IDENTITY_ADVERTISING_ID_KEY: String = "android_aaid"
internal val IDENTITY_PLATFORM_NAME: String = "android"
