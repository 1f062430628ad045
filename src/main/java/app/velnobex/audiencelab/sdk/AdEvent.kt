package app.velnobex.audiencelab.sdk

/**
 * Структурированное событие рекламной метрики.
 */
data class AdEvent @JvmOverloads constructor(
    /** Идентификатор объявления. */
    val adId: String,
    /** Имя события. */
    val name: String,
    /** Источник события. */
    val source: String,
    /** Время просмотра. */
    val watchTime: Double,
    /** Пометка вознаграждения. */
    val reward: Boolean,
    /** Источник трафика. */
    val mediaSource: String,
    /** Канал внутри источника. */
    val channel: String,
    /** Денежное значение события. */
    val value: Double,
    /** Валюта значения. */
    val currency: String,
    /** Опциональный ключ дедупликации. */
    val dedupeKey: String? = null
)
