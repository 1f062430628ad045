package com.wb.analytics

import com.wb.analytics.schema.DataEnricher
import com.wb.analytics.schema.MappedSchema

/**
 * Abstract class for event senders.
 * 
 * Extends BaseSDK and uses DataEnricher for default enrichment logic.
 * Concrete implementations only need to implement sendEvent().
 */
abstract class EventSender : BaseSDK(), DataEnricher {
    /**
     * Whether this sender supports conversion events.
     * 
     * Default is false; senders that support conversion override this to true.
     */
    open val supportsConversion: Boolean = false

    /**
     * Delegates to DataEnricher's default, so subclasses get that enrichment unless they override
     * enrich themselves.
     */
    override fun enrich(key: String, value: Any?): Any? = super<DataEnricher>.enrich(key, value)

    /**
     * Processes an event and returns the result.
     * 
     * @param schema The mapped analytics schema containing event names, properties, and metadata
     * @param data The event data
     * @return EventResult indicating success, retryable failure, or permanent failure
     */
    abstract suspend fun sendEvent(schema: MappedSchema, data: Map<String, Any?>): EventResult

    /**
     * Processes a conversion event and returns the result.
     * 
     * Override this method to send conversion events to this SDK.
     * 
     * @param eventName The name of the conversion event
     * @param playerId The player ID
     * @return EventResult indicating success, retryable failure, or permanent failure
     */
    open suspend fun sendConversionEvent(eventName: String, playerId: String): EventResult {
        // Default sends nothing and returns SUCCESS regardless of supportsConversion.
        return EventResult.SUCCESS
    }
}
