/*
 * Models every request failure as an exception subclass of one sealed hierarchy, so the retry
 * policy's when-expression can match each case exhaustively.
 */
package app.velnobex.audiencelab.sdk.internal.network

sealed class NetworkError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    data class InvalidUrl(val rawUrl: String) : NetworkError("Invalid URL: $rawUrl")
    object ApiKeyMissing : NetworkError("API key is missing")
    /**
     * Passes the transport error along as the exception cause, so its stack trace stays attached.
     */
    data class TransportFailure(val transportError: Throwable) : NetworkError(
        "Transport error: ${transportError.message}",
        transportError,
    )

    data class HttpFailure(
        val statusCode: Int,
        val responseBody: Map<String, Any?>,
    ) : NetworkError("HTTP request failed with status $statusCode")

    data class SerializationFailure(val detail: String) : NetworkError(detail)
}
