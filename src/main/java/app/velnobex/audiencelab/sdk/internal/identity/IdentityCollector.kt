/*
 * Builds an identity snapshot with the advertising ID, app set ID, Android ID and
 * limit-ad-tracking flag. Each field takes a caller override first, then a caller-supplied
 * provider, then PlayServicesIdentityReader. collect wraps collectDetailed with auto-resolve on
 * and drops the diagnostics. A source counts as settled as soon as an override or provider covers
 * it, so only the Play Services fallback can leave it unsettled.
 */
package app.velnobex.audiencelab.sdk.internal.identity

import android.content.Context
import android.provider.Settings
import app.velnobex.audiencelab.sdk.AdvertisingIdProvider
import app.velnobex.audiencelab.sdk.AdvertisingInfo
import app.velnobex.audiencelab.sdk.AppSetIdProvider

internal object IdentityCollector {
    data class IdentityCollectionResult(
        val snapshot: IdentitySnapshot,
        val diagnostics: IdentityDiagnostics,
    )

    data class IdentityDiagnostics(
        val advertisingIdSettled: Boolean,
        val appSetIdSettled: Boolean,
        val androidIdSettled: Boolean,
        val advertisingId: String?,
        val appSetId: String?,
        val androidId: String?,
        val limitAdTracking: Boolean?,
    ) {
        /**
         * True only when all three flags are set; collectDetailed always sets androidIdSettled to
         * true, so this depends on the other two.
         */
        val settled: Boolean
            get() = advertisingIdSettled && appSetIdSettled && androidIdSettled
    }

    fun collect(
        context: Context?,
        advertisingIdProvider: AdvertisingIdProvider?,
        appSetIdProvider: AppSetIdProvider?,
        overrides: IdentityOverrides,
    ): IdentitySnapshot {
        return collectDetailed(
            context = context,
            advertisingIdProvider = advertisingIdProvider,
            appSetIdProvider = appSetIdProvider,
            overrides = overrides,
            allowAutoResolve = true,
        ).snapshot
    }

    fun collectDetailed(
        context: Context?,
        advertisingIdProvider: AdvertisingIdProvider?,
        appSetIdProvider: AppSetIdProvider?,
        overrides: IdentityOverrides,
        allowAutoResolve: Boolean,
    ): IdentityCollectionResult {
        // This runs before the null check and returns null for a null context, so both return
        // paths fill aid the same way.
        val androidId = readAndroidId(context)

        // Without a context no provider or Play Services lookup can run, so only overrides are
        // used and every source is reported settled.
        if (context == null) {
            val snapshot =
                IdentitySnapshot(
                    ga = overrides.ga,
                    asid = overrides.asid,
                    aid = androidId,
                    lat = overrides.lat,
                )
            return IdentityCollectionResult(
                snapshot = snapshot,
                diagnostics =
                    IdentityDiagnostics(
                        advertisingIdSettled = true,
                        appSetIdSettled = true,
                        androidIdSettled = true,
                        advertisingId = snapshot.ga,
                        appSetId = snapshot.asid,
                        androidId = snapshot.aid,
                        limitAdTracking = snapshot.lat,
                    ),
            )
        }

        // A provider failure becomes null, so the lookup falls through to the next source instead
        // of throwing.
        val resolvedAdInfo =
            runCatching { advertisingIdProvider?.getAdvertisingInfo(context) }
                .getOrNull()

        // Play Services is queried only when nothing else could supply either the advertising ID
        // or the flag. For example, an override of lat alone still skips the query and leaves ga
        // null unless the provider supplies it.
        val googleAdIdState =
            if (advertisingIdProvider == null && overrides.ga == null && overrides.lat == null) {
                PlayServicesIdentityReader.getAdvertisingInfoState(context, allowAutoResolve)
            } else {
                PlayServicesIdentityReader.AdvertisingInfoState(info = null, settled = true)
            }
        val appSetIdState =
            if (appSetIdProvider == null && overrides.asid == null) {
                PlayServicesIdentityReader.getAppSetIdState(context, allowAutoResolve)
            } else {
                PlayServicesIdentityReader.AppSetIdState(appSetId = null, settled = true)
            }

        // Provider values are trimmed and blank ones dropped, but the Play Services value is used
        // as it is.
        val ga =
            overrides.ga
                ?: resolvedAdInfo?.advertisingId?.trim()?.takeIf { it.isNotEmpty() }
                ?: googleAdIdState.info?.advertisingId

        // The elvis chain is lazy, so the app set provider is called only when there is no asid
        // override.
        val asid =
            overrides.asid
                ?: runCatching { appSetIdProvider?.getAppSetId(context)?.trim()?.takeIf { it.isNotEmpty() } }
                    .getOrNull()
                ?: appSetIdState.appSetId

        // lat falls back on its own, separately from ga, so an overridden ga can still take its
        // lat from the provider.
        val lat =
            overrides.lat
                ?: resolvedAdInfo?.limitAdTracking
                ?: googleAdIdState.info?.limitAdTracking

        val snapshot =
            IdentitySnapshot(
                ga = ga,
                asid = asid,
                aid = androidId,
                lat = lat,
            )

        return IdentityCollectionResult(
            snapshot = snapshot,
            diagnostics =
                IdentityDiagnostics(
                    advertisingIdSettled =
                        if (overrides.ga != null || overrides.lat != null || advertisingIdProvider != null) {
                            true
                        } else {
                            googleAdIdState.settled
                        },
                    appSetIdSettled =
                        if (overrides.asid != null || appSetIdProvider != null) {
                            true
                        } else {
                            appSetIdState.settled
                        },
                    androidIdSettled = true,
                    advertisingId = snapshot.ga,
                    appSetId = snapshot.asid,
                    androidId = snapshot.aid,
                    limitAdTracking = snapshot.lat,
                ),
        )
    }

    /**
     * Returns null for a null context, a missing or blank value, or any exception thrown while
     * reading the setting.
     */
    private fun readAndroidId(context: Context?): String? {
        if (context == null) return null
        return runCatching {
            Settings.Secure
                .getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
        }.getOrNull()
    }
}
