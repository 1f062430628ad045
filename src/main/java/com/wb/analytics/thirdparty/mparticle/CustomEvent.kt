package com.wb.analytics.thirdparty.mparticle

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
sealed class CustomEvent(
    @SerialName("n") val eventName: String = "unknown",
    @Transient private val gameId: String = ""
) : Message(Message.Companion.Type.EVENT) {
    @SerialName("attrs")
    val attrs: HashMap<String, String> = hashMapOf()

    /**
     * An empty gameId leaves attrs without a "game" entry instead of storing an empty value.
     */
    init {
        // Tag the event with its game id under the "game" attribute
        if (gameId.isNotEmpty()) {
            attrs["game"] = gameId
        }
    }
}
