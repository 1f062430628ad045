/*
 * String keys for the events the SDK sends to the game through its game event callback;
 * BaseConsentManager sends CONSENT_CHANGE with an empty payload.
 */
package com.wb.analytics.callback

/**
 * SDK-to-Game event types communicated via the game event callback.
 */
object GameEvent {
    const val INIT_COMPLETE = "init_complete"

    const val EXCEPTION_STRING = "exception_string"

    const val ERROR_STRING = "error_string"

    const val TAKEOVER_START = "takeover_start"

    const val TAKEOVER_END = "takeover_end"

    const val CONSENT_CHANGE = "consent_change"

    const val AGE_GATE_READY = "age_gate_ready"

    const val PUSH_NOTIFICATION_TOKEN = "push_notification_token"
}
