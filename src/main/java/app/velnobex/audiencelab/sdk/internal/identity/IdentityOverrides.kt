/*
 * Caller-set values that IdentityCollector uses ahead of any provider or lookup.
 */
package app.velnobex.audiencelab.sdk.internal.identity

internal data class IdentityOverrides(
    val ga: String? = null,
    val asid: String? = null,
    val lat: Boolean? = null,
)
