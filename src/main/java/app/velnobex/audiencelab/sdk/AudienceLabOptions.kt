package app.velnobex.audiencelab.sdk

/**
 * Настройки SDK AudienceLab.
 */
data class AudienceLabOptions @JvmOverloads constructor(
    /** Активен ли SDK. */
    val isSdkEnabled: Boolean = true,
    /** Отправлять ли события метрик. */
    val isMetricsEnabled: Boolean = true,
    /** Включена ли отладка. */
    val isDebugEnabled: Boolean = false,
    /** Переключатель режима разработки; null, если не задан. */
    val isDevelopmentMode: Boolean? = null,
    /** Версия host-приложения; null, если не задана. */
    val appVersion: String? = null,
    /** Переопределение базового URL. */
    val baseUrl: String? = null
)
