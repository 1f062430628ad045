package com.wb.analytics

/**
 * Both arguments are untyped; Platform.decodePushToken turns a token into its string form.
 */
interface PushHandler {
    /** Called when there is a new push token. */
    fun onPushNotificationToken(tok : Any?)

    /** Called when a push message was received. */
    fun onPushNotificationReceived(data : Any?)
}
