/*
 * Asynchronous POST contract that delivers a decoded map or a failure through a callback.
 */
package app.velnobex.audiencelab.sdk.internal.network

internal interface ApiClient {
    fun post(
        path: String,
        body: Map<String, Any?>,
        callback: (Result<Map<String, Any?>>) -> Unit
    )
}
