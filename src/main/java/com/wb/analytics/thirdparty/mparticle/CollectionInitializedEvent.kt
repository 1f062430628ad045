/*
 * A custom event with one fixed name. Its transient game id is passed to the parent, which records
 * it as attribute "game" when the id is non-empty.
 */
package com.wb.analytics.thirdparty.mparticle

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
internal class CollectionInitializedEvent(
    @Transient
    private val gameId: String = ""
) : CustomEvent(eventName = EVENT_NAME, gameId = gameId) {

    companion object {
        const val EVENT_NAME = "Data Collection Initialized"
    }
}
