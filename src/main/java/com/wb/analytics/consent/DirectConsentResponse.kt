/*
 * Serializable payload mapping consent names to granted flags.
 */
package com.wb.analytics.consent

import kotlinx.serialization.Serializable

@Serializable
class DirectConsentResponse(
    val consents: Map<String, Boolean>,
)
