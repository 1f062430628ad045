package com.wb.analytics.consent

import kotlinx.serialization.Serializable

/**
 * The body of a consent update: {"consents":{"<consent>":true|false, ...}}.
 */
@Serializable
class DirectConsentUpdateRequest(
    val consents: Map<String, Boolean>,
)
