/*
 * Serializable base for messages: each subclass fixes its kind, and every instance gets an id and
 * a timestamp when it is constructed.
 */
package com.wb.analytics.thirdparty.mparticle

import com.wb.analytics.Platform
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class Message(
    @SerialName("dt") val type: Companion.Type,
) : BaseMessage() {
    val id: String = Platform.uuid()

    @SerialName("ct")
    val timestamp: Long = Platform.getTimeMillis()

    companion object {
        // Each kind is encoded as its short serial name under "dt".
        @Serializable
        enum class Type {
            @SerialName("h") HEADER,
            @SerialName("e") EVENT,
            @SerialName("uic") USER_ID_CHANGE,
        }
    }
}
