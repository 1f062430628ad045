// Stand-in for the Marketing Cloud SDK's event factory (not served): customEvent makes an Event of a
// name and its attributes, which SFMCSdk.track keeps.
package com.salesforce.marketingcloud.sfmcsdk.components.events

class Event(val name: String, val attributes: Map<String, Any?>) {
    override fun toString() = "$name $attributes"
}

object EventManager {
    @JvmStatic
    fun customEvent(name: String, attributes: Map<String, Any?>) = Event(name, attributes.toMap())
}
