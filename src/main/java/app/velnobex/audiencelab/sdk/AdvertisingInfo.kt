package app.velnobex.audiencelab.sdk

/**
 * Рекламный идентификатор и флаг ограничения отслеживания; оба могут отсутствовать.
 */
data class AdvertisingInfo @JvmOverloads constructor(
    val advertisingId: String? = null,
    val limitAdTracking: Boolean? = null
)
