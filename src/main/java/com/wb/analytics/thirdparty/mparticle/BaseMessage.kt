/*
 * Empty sealed, serializable root for a closed set of message types.
 */
package com.wb.analytics.thirdparty.mparticle

import kotlinx.serialization.Serializable

@Serializable
sealed class BaseMessage
