/*
 * Initializes the shared analytics object in two ways. setup runs a full initialization with seven
 * third-party SDKs, the game's build strings and its event callback, then registers a Firebase
 * init handler. setupForPush runs a background initialization with only Firebase and Salesforce,
 * no activity, empty build strings and no callback.
 */
package com.wb.analytics.game

import android.app.Activity

import com.wb.analytics.Analytics
import com.wb.analytics.BaseSDK
import com.wb.analytics.config.InitReason
import com.wb.analytics.consent.DirectConsentManager
import com.wb.analytics.sdk.WBAnalytics
import com.wb.analytics.thirdparty.audiencelab.AudienceLab
import com.wb.analytics.thirdparty.firebase.Firebase
import com.wb.analytics.thirdparty.mparticle.MParticle
import com.wb.analytics.thirdparty.onetrust.OneTrust
import com.wb.analytics.thirdparty.salesforce.Salesforce
import com.wb.analytics.thirdparty.singular.Singular

/**
 * Builds a new WBAnalytics and returns it typed as the Analytics interface.
 */
fun createAnalytics() = WBAnalytics() as Analytics

fun setup(ctx: android.content.Context, act: Activity?, buildConfig: String, engineVersion: String, gameEventCallback: (String, String) -> Unit) {
    val list = listOf<BaseSDK>(Singular(), Firebase(), Salesforce(), MParticle(), OneTrust(), DirectConsentManager(),AudienceLab())
    (analytics as WBAnalytics).setup(ctx, act, encryptionKey, version, list, InitReason.FULL, buildConfig, engineVersion, gameEventCallback)
    // The Firebase init handler is registered only after the full setup call returns, and
    // setupForPush never registers one.
    setGlobalFirebaseInitHandler(FirebaseInitHandler())
}
fun setupForPush(ctx: android.content.Context) {
    val list = listOf<BaseSDK>(Firebase(), Salesforce())
    (analytics as WBAnalytics).setup(ctx, null, encryptionKey, version, list, InitReason.BACKGROUND, "", "", null)
}
