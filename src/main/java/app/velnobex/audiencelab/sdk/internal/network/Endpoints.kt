/*
 * Constants for the default backend base URL and two request paths.
 */
package app.velnobex.audiencelab.sdk.internal.network

internal object Endpoints {
    const val DEFAULT_BASE_URL: String = "https://analytics.sdk-backend.example"
    const val FETCH_TOKEN: String = "/fetch-token"
    const val WEBHOOK: String = "/webhook"
}
