/*
 * Turns a name, a game id and an optional data map into a custom event. The parent sets the name
 * and the "game" attribute, then each non-null data value is stored in attrs as a string.
 */
package com.wb.analytics.thirdparty.mparticle

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
internal class GameEvent(
    @Transient private val gameEventName: String = "unknown",
    @Transient private val gameId: String = "",
    @Transient private val data: Map<String, Any?>? = null
) : CustomEvent(eventName = gameEventName, gameId = gameId) {
    init {
        // The parent init runs first, so a "game" key in data overwrites the game id. Values go
        // through toString, so 5 is stored as "5".
        data?.let { nonNullData ->
            for (entry in nonNullData) {
                // Do nothing if the value is null
                entry.value?.let { value ->
                    attrs[entry.key] = value.toString()
                }
            }
        }
    }
}
