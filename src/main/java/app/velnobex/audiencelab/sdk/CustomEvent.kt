package app.velnobex.audiencelab.sdk

/**
 * Произвольное бизнес-событие с парами ключ-значение.
 */
data class CustomEvent @JvmOverloads constructor(
    val name: String,
    val params: Map<String, Any> = emptyMap(),
    val dedupeKey: String? = null
)
