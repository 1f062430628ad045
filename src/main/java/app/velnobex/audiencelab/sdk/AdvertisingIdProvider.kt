package app.velnobex.audiencelab.sdk

import android.content.Context

/**
 * Интерфейс провайдера Advertising ID.
 */
interface AdvertisingIdProvider {
    /**
     * Result is never null, but its advertisingId and limitAdTracking may each be null.
     */
    fun getAdvertisingInfo(context: Context): AdvertisingInfo
}
