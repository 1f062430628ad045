/*
 * Gathers a DeviceInfo from build constants, display metrics, the default timezone, the sticky
 * battery broadcast and the ActivityManager. Platform reads that can fail are wrapped in
 * runCatching or null-safe calls with fallback values, so collect accepts a null Context.
 */
package app.velnobex.audiencelab.sdk.internal.device

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.os.BatteryManager
import android.os.Build
import android.util.DisplayMetrics
import java.util.Locale
import java.util.TimeZone

internal object DeviceInfoCollector {
    fun collect(context: Context?): DeviceInfo {
        // Without a Context, system resources still give display metrics; a failure leaves them
        // null, reported as 0.
        val displayMetrics: DisplayMetrics? = runCatching {
            (context?.resources ?: Resources.getSystem()).displayMetrics
        }.getOrNull()
        val activityManager = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val tz = TimeZone.getDefault()
        val now = System.currentTimeMillis()

        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim().ifEmpty { "unknown" }
        // For example, manufacturer "acme" and model "X1" give "Acme X1"; a blank manufacturer
        // leaves just the model.
        val deviceName = if (manufacturer.isBlank()) {
            model
        } else {
            val cap = manufacturer.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString() }
            "$cap $model".trim()
        }
        val androidVersion = Build.VERSION.RELEASE?.takeIf { it.isNotBlank() } ?: Build.VERSION.SDK_INT.toString()
        // Registering a null receiver only returns the current sticky battery intent, without
        // subscribing.
        val batteryIntent = runCatching {
            context?.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        val lowBattery = batteryIntent?.let {
            val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // For example, level 15 of scale 100 gives 0.15, which counts as low; a missing or
            // zero reading yields null, not false.
            if (level > 0 && scale > 0) level.toDouble() / scale < 0.20 else null
        }
        val glEsVersion = runCatching { activityManager?.deviceConfigurationInfo?.glEsVersion }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }

        return DeviceInfo(
            deviceName = deviceName,
            deviceModel = model,
            osSystem = "Android $androidVersion",
            dpi = displayMetrics?.densityDpi ?: 0,
            width = displayMetrics?.widthPixels ?: 0,
            height = displayMetrics?.heightPixels ?: 0,
            timezone = tz.id,
            utcOffsetHours = tz.getOffset(now) / 3_600_000.0,
            lowBatteryLevel = lowBattery,
            glEsVersion = glEsVersion,
        )
    }
}
