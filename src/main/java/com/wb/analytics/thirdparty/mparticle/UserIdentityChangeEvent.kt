/*
 * Message carrying the new identity under key "ni", whose type is always USER_ID_CHANGE.
 */
package com.wb.analytics.thirdparty.mparticle

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class UserIdentityChangeEvent(
    @SerialName("ni") val identity: Identity,
) : Message(type = Message.Companion.Type.USER_ID_CHANGE)
