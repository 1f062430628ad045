/*
 * The deserialized identity reply, which carries only the mpid string.
 */
package com.wb.analytics.thirdparty.mparticle

import kotlinx.serialization.Serializable

@Serializable
internal class IdentityResponse(
    val mpid: String
)
