// Stand-in for the Marketing Cloud SDK's in-app messages (not served): InAppMessage and the
// manager's listener. The stand-in receives no in-app messages; it keeps the listener it is given.
package com.salesforce.marketingcloud.messages.iam

class InAppMessage(private val id: String) {
    fun id() = id
}

class InAppMessageManager {
    interface EventListener {
        fun shouldShowMessage(m: InAppMessage): Boolean
        fun didShowMessage(m: InAppMessage)
        fun didCloseMessage(m: InAppMessage)
    }

    @Volatile var listener: EventListener? = null; private set

    fun setInAppMessageListener(eventListener: EventListener?) { listener = eventListener }
}
