package app.velnobex.audiencelab.sdk

/**
 * Debug view of the identifier state: settled and availability flags,
 * identifier previews and the limit-ad-tracking setting.
 */
public data class IdentityDebugSnapshot(
    val settled: Boolean,
    val advertisingIdSettled: Boolean,
    val appSetIdSettled: Boolean,
    val androidIdSettled: Boolean,
    val advertisingIdAvailable: Boolean,
    val appSetIdAvailable: Boolean,
    val androidIdAvailable: Boolean,
    val advertisingIdPreview: String?,
    val appSetIdPreview: String?,
    val androidIdPreview: String?,
    val limitAdTracking: Boolean?,
)
