/*
 * Holds one purchase's details as an immutable value, with optional transaction and dedupe keys.
 */
package app.velnobex.audiencelab.sdk

public data class PurchaseEvent @JvmOverloads constructor(
    val itemId: String,
    val itemName: String,
    val value: Double,
    val currency: String,
    val status: String,
    val transactionId: String? = null,
    val dedupeKey: String? = null,
)
