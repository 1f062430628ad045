package com.wb.analytics.thirdparty.mparticle

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

// The type itself is not serialized; typeId defaults to the type's numeric code.
@Serializable
class Identity(
    @Transient val type: Type = Type.PLAYER_ID,
    @SerialName("i") val value: String = "",
    @SerialName("dfs") val firstSeen: Long = 0,
    @SerialName("f") val firstSeenThisCall: Boolean = false
) {
    /**
     * Sent as "n" in place of the transient type; decoding always resets type to PLAYER_ID,
     * whatever "n" held.
     */
    @SerialName("n")
    val typeId: Int = type.v

    companion object {
        @Suppress("unused")
        @Serializable
        enum class Type(val v: Int) {
            /**
             * Changing 10 changes the serialized "n".
             */
            PLAYER_ID(10)
        }
    }
}
