/*
 * Top-level functions, seen from Java as class PlatformFirebaseKt, that build a PlatformFirebase
 * and hand a received intent to Firebase's message forwarding service.
 */
@file:JvmName("PlatformFirebaseKt")

package com.wb.analytics.thirdparty.firebase

import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.MessageForwardingService

fun createFirebase(appId: String, gcmSenderId: String, apiKey: String, projectId: String) : PlatformFirebase {

    return PlatformFirebase (appId, gcmSenderId, apiKey, projectId)
}

fun forwardToFirebase (context: Context, intent: Intent) {

    // Do a background service to forward the message
    val newIntent = Intent(context, MessageForwardingService::class.java)
    newIntent.action = "com.google.android.c2dm.intent.RECEIVE"
    // Extras and data are carried over from the received intent so the service gets the message
    // payload.
    newIntent.putExtras(intent)
    newIntent.data = intent.data
    MessageForwardingService.enqueueWork(context, newIntent)
}
