/*
 * Senders rewrite field values here, or return RemoveField to drop one.
 */
package com.wb.analytics.schema

interface DataEnricher {
    object RemoveField

    fun enrich(key: String, value: Any?) = value
}
