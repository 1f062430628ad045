/*
 * Reads the advertising ID and the App Set ID from Play services by reflection and caches each
 * result for the life of the process. Each public getter goes through a State method with the same
 * order: return a cached non-null value, then a recorded resolved outcome, and only then resolve.
 * The main thread, or a caller that forbids resolving, gets settled=false instead of waiting.
 * Resolution runs under a lock on this object, with the cache checked again inside, so concurrent
 * callers share one reflective read.
 */
package app.velnobex.audiencelab.sdk.internal.identity

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import app.velnobex.audiencelab.sdk.AdvertisingInfo

internal object PlayServicesIdentityReader {

    private const val AD_ID_PERMISSION = "com.google.android.gms.permission.AD_ID"

    /**
     * Fields are volatile so the fast paths outside the lock see values written by the resolving
     * thread.
     */
    @Volatile
    private var cachedAdvertisingInfo: AdvertisingInfo? = null

    @Volatile
    private var advertisingInfoResolved: Boolean = false

    @Volatile
    private var cachedAppSetId: String? = null

    @Volatile
    private var appSetIdResolved: Boolean = false

    data class AdvertisingInfoState(
        val info: AdvertisingInfo?,
        val settled: Boolean,
    )

    data class AppSetIdState(
        val appSetId: String?,
        val settled: Boolean,
    )

    fun getAdvertisingInfo(context: Context): AdvertisingInfo? =
        getAdvertisingInfoState(context, allowResolve = true).info

    fun getAppSetId(context: Context): String? =
        getAppSetIdState(context, allowResolve = true).appSetId

    fun getAdvertisingInfoState(
        context: Context,
        allowResolve: Boolean,
    ): AdvertisingInfoState {
        // A cached ID is returned before the permission check, so once read it needs no package
        // manager lookup.
        cachedAdvertisingInfo?.let { return AdvertisingInfoState(it, settled = true) }
        // Without the AD_ID permission in the manifest, the result is settled as null and no
        // reflective read is ever tried.
        if (!isAdIdPermissionDeclared(context)) {
            advertisingInfoResolved = true
            cachedAdvertisingInfo = null
            return AdvertisingInfoState(info = null, settled = true)
        }
        if (advertisingInfoResolved) {
            return AdvertisingInfoState(cachedAdvertisingInfo, settled = true)
        }
        // settled=false means a later call may still produce a value; the reflective reads wait on
        // Play services, which must not happen on the main thread.
        if (!allowResolve || isMainThread()) {
            return AdvertisingInfoState(cachedAdvertisingInfo, settled = false)
        }

        synchronized(this) {
            // Another thread may have resolved while this one waited for the lock.
            cachedAdvertisingInfo?.let { return AdvertisingInfoState(it, settled = true) }
            if (advertisingInfoResolved) {
                return AdvertisingInfoState(cachedAdvertisingInfo, settled = true)
            }
            val resolved = readAdvertisingInfoReflectively(context)
            cachedAdvertisingInfo = resolved
            // The flag is written after the cache, so a reader that sees resolved=true also sees
            // the stored value, and a null result is kept rather than retried.
            advertisingInfoResolved = true
            return AdvertisingInfoState(resolved, settled = true)
        }
    }

    fun getAppSetIdState(
        context: Context,
        allowResolve: Boolean,
    ): AppSetIdState {
        cachedAppSetId?.let { return AppSetIdState(it, settled = true) }
        // Unlike the advertising ID, the App Set ID has no permission gate.
        if (appSetIdResolved) {
            return AppSetIdState(cachedAppSetId, settled = true)
        }
        if (!allowResolve || isMainThread()) {
            return AppSetIdState(cachedAppSetId, settled = false)
        }

        synchronized(this) {
            cachedAppSetId?.let { return AppSetIdState(it, settled = true) }
            if (appSetIdResolved) {
                return AppSetIdState(cachedAppSetId, settled = true)
            }
            val resolved = readAppSetIdReflectively(context)
            cachedAppSetId = resolved
            appSetIdResolved = true
            return AppSetIdState(resolved, settled = true)
        }
    }

    // Looked up by reflection; any failure yields null.
    internal fun readAdvertisingInfoReflectively(context: Context): AdvertisingInfo? {
        return runCatching {
            val client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            val method = client.getMethod("getAdvertisingIdInfo", Context::class.java)
            // The receiver is null because the method is static.
            val info = method.invoke(null, context) ?: return null
            val id = info.javaClass.getMethod("getId").invoke(info) as? String
            val limitAdTracking = info.javaClass.getMethod("isLimitAdTrackingEnabled").invoke(info)
                as? Boolean
            AdvertisingInfo(
                id?.trim()?.takeIf { it.isNotEmpty() },
                limitAdTracking,
            )
        }.getOrNull()
    }

    // Looked up by reflection; any failure yields null.
    internal fun readAppSetIdReflectively(context: Context): String? {
        return runCatching {
            val appSetClass = Class.forName("com.google.android.gms.appset.AppSet")
            val getClientMethod = appSetClass.getMethod("getClient", Context::class.java)
            val client = getClientMethod.invoke(null, context) ?: return null
            val getAppSetIdInfoMethod = client.javaClass.getMethod("getAppSetIdInfo")
            val taskObj = getAppSetIdInfoMethod.invoke(client) ?: return null

            val tasksClass = Class.forName("com.google.android.gms.tasks.Tasks")
            // The one-parameter form of await is chosen, which waits without a timeout; the
            // overload that takes a timeout has three parameters.
            val awaitMethod = tasksClass.methods.firstOrNull {
                it.name == "await" && it.parameterTypes.size == 1
            } ?: return null
            val idInfo = awaitMethod.invoke(null, taskObj) ?: return null
            val id = idInfo.javaClass.getMethod("getId").invoke(idInfo) as? String
            id?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    @Suppress("DEPRECATION")
    private fun isAdIdPermissionDeclared(context: Context): Boolean {
        val declaredPermissions = runCatching {
            // From API 33 the flags must be passed as PackageInfoFlags; older releases take the
            // int form.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()),
                )
            } else {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_PERMISSIONS,
                )
            }
            packageInfo.requestedPermissions?.toList().orEmpty()
        }.getOrDefault(emptyList())

        return declaredPermissions.contains(AD_ID_PERMISSION)
    }

    /**
     * A thread with no looper gets null from myLooper, so it counts as a background thread.
     */
    private fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /**
     * Clearing both flags makes the next call resolve again rather than return a settled null.
     */
    internal fun resetForTesting() {
        cachedAdvertisingInfo = null
        advertisingInfoResolved = false
        cachedAppSetId = null
        appSetIdResolved = false
    }
}
