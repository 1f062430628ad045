/*
 * Builds a debug snapshot of the device by copying the display, OS and timezone fields from
 * DeviceInfoCollector and adding the raw hardware, board and device build strings.
 */
package app.velnobex.audiencelab.sdk.internal.device

import android.content.Context
import android.os.Build
import app.velnobex.audiencelab.sdk.DeviceDebugSnapshot

/**
 * Client-side device snapshot for debugging.
 */
internal object DeviceDebugCollector {
    fun collect(context: Context?): DeviceDebugSnapshot {
        val deviceInfo = DeviceInfoCollector.collect(context)
        return DeviceDebugSnapshot(
            deviceName = deviceInfo.deviceName,
            deviceModel = deviceInfo.deviceModel,
            osSystem = deviceInfo.osSystem,
            timezone = deviceInfo.timezone,
            width = deviceInfo.width,
            height = deviceInfo.height,
            glEsVersion = deviceInfo.glEsVersion,
            hardware = Build.HARDWARE?.trim()?.ifEmpty { null },
            board = Build.BOARD?.trim()?.ifEmpty { null },
            device = Build.DEVICE?.trim()?.ifEmpty { null },
        )
    }
}
