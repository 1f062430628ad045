/*
 * Resolved identity values built by IdentityCollector; any field may be null.
 */
package app.velnobex.audiencelab.sdk.internal.identity

internal data class IdentitySnapshot(
    val ga: String?,
    val asid: String?,
    val aid: String?,
    val lat: Boolean?,
)
