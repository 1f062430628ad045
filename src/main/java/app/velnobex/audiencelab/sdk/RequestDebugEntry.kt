/*
 * Immutable record of one request and its outcome; response status and body are nullable, so an
 * entry can be built without a response.
 */
package app.velnobex.audiencelab.sdk

data class RequestDebugEntry(
    val requestName: String,
    val endpoint: String,
    val authHeaderPreview: String?,
    val requestBody: String,
    val responseStatusCode: Int?,
    val responseBody: String?,
    val success: Boolean,
    val errorMessage: String?,
    val timestampMillis: Long
)
