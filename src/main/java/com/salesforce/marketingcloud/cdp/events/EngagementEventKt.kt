/*
 * Converts SDK commerce and custom events into lists of engagement events. A cart or order becomes
 * one parent event followed by one child event per line item, and a catalog or other event becomes
 * a single event. mapToEngagementEvents picks the converter by runtime type, and each converter
 * drops any event whose creation returned null. Attribute maps are joined with Map plus, so keys
 * on the right replace equal keys on the left.
 */
@file:JvmName("EngagementEventKt")

package com.salesforce.marketingcloud.cdp.events

import com.salesforce.marketingcloud.cdp.flattenCamelCase
import com.salesforce.marketingcloud.sfmcsdk.components.events.CartEvent
import com.salesforce.marketingcloud.sfmcsdk.components.events.CatalogEvent
import com.salesforce.marketingcloud.sfmcsdk.components.events.LineItem
import com.salesforce.marketingcloud.sfmcsdk.components.events.OrderEvent

internal fun mapToEngagementEvents(event: com.salesforce.marketingcloud.sfmcsdk.components.events.Event): List<Event> {
    return when (event) {
        is CartEvent -> {
            cartEventToCDPEvents(event)
        }
        is CatalogEvent -> {
            catalogObjectEventToCDPEvents(event)
        }
        is OrderEvent -> {
            orderEventToCDPEvents(event)
        }
        else -> {
            customEngagementEventToCDPEvents(event)
        }
    }
}

fun cartEventToCDPEvents(cartEvent: CartEvent): List<Event> {
    val event = EngagementEvent.create(
        "cart",
        mapOf("interactionName" to cartEvent.name()),
        id = cartEvent.id
    )
    // Each child carries the parent's id as cartEventId. If the parent failed, that id is null but
    // the items are still emitted. For example, two items give [cart, cartItem, cartItem].
    val lineItemEvents = cartEvent.getLineItems().map { lineItem ->
        EngagementEvent.create(
            "cartItem",
            getLineItemFields(lineItem) + mapOf("cartEventId" to event?.id)
        )
    }

    return listOfNotNull(event) + lineItemEvents.filterNotNull()
}

fun catalogObjectEventToCDPEvents(catalogObjectEvent: CatalogEvent): List<Event> {
    // The explicit interactionName, id and type entries come last, so they override any flattened
    // key with the same name.
    return listOfNotNull(
        EngagementEvent.create(
            "catalog",
            flattenCamelCase(catalogObjectEvent.getCatalogObject().attributes, "attribute") +
                flattenCamelCase(
                    catalogObjectEvent.getCatalogObject().relatedCatalogObjects,
                    "relatedCatalogObject"
                ) +
                mapOf(
                    "interactionName" to catalogObjectEvent.name(),
                    "id" to catalogObjectEvent.getCatalogObject().id,
                    "type" to catalogObjectEvent.getCatalogObject().type
                ),
            id = catalogObjectEvent.id
        )
    )
}

fun orderEventToCDPEvents(orderEvent: OrderEvent): List<Event> {
    val event = EngagementEvent.create(
        "order",
        flattenCamelCase(orderEvent.getOrder().attributes, "attribute") +
            mapOf(
                "interactionName" to orderEvent.name(),
                "orderId" to orderEvent.getOrder().id,
                "orderCurrency" to orderEvent.getOrder().currency,
                "orderTotalValue" to orderEvent.getOrder().totalValue
            ),
        id = orderEvent.id
    )
    // Order items are linked to the parent the same way as cart items, using orderEventId. A null
    // order event leaves orderEventId null.
    val orderItemEvents = orderEvent.getOrder().lineItems.map { lineItem ->
        EngagementEvent.create(
            "orderItem",
            getLineItemFields(lineItem) + mapOf("orderEventId" to event?.id)
        )
    }

    return listOfNotNull(event) + orderItemEvents.filterNotNull()
}

fun customEngagementEventToCDPEvents(event: com.salesforce.marketingcloud.sfmcsdk.components.events.Event): List<Event> {
    return listOfNotNull(
        EngagementEvent.create(
            event.name(),
            flattenCamelCase(event.attributes()),
            id = event.id
        )
    )
}

private fun getLineItemFields(lineItem: LineItem): Map<String, Any?> {
    // Flattened attributes are added last, so they replace a fixed field that has the same key.
    return mapOf(
        "catalogObjectType" to lineItem.getCatalogObjectType(),
        "catalogObjectId" to lineItem.getCatalogObjectId(),
        "quantity" to lineItem.getQuantity(),
        "price" to lineItem.getPrice(),
        "currency" to lineItem.getCurrency()
    ) + flattenCamelCase(lineItem.getAttributes(), "attribute")
}
