/*
 * Posts JSON bodies to baseUrl plus a path on a background executor and hands a Result to the
 * callback. doPost checks the API key and builds the URL. It then serialises the body with
 * JsonCodec, sends it with the key header, and parses the success or error stream back into a map.
 * Non-2xx statuses become HttpFailure. Any other exception raised inside the request block is
 * wrapped in TransportFailure. Each attempt that reaches that block reports one RequestDebugEntry
 * to the optional observer, with the key masked. With the default single-thread executor, posts
 * run one at a time in submission order.
 */
package app.velnobex.audiencelab.sdk.internal.network

import app.velnobex.audiencelab.sdk.RequestDebugEntry
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor
import java.util.concurrent.Executors

internal class HttpApiClient(
    private val baseUrl: String,
    private val apiKeyProvider: () -> String?,
    private val requestObserver: ((RequestDebugEntry) -> Unit)? = null,
    private val executor: Executor = Executors.newSingleThreadExecutor(),
    private val connectTimeoutMillis: Int = 10_000,
    private val readTimeoutMillis: Int = 10_000
) : ApiClient {
    override fun post(
        path: String,
        body: Map<String, Any?>,
        callback: (Result<Map<String, Any?>>) -> Unit
    ) {
        // runCatching turns any exception into Result.failure. The callback runs on the executor
        // thread, not on the caller's thread.
        executor.execute {
            val result = runCatching { doPost(path, body) }
            callback(result)
        }
    }

    private fun doPost(path: String, body: Map<String, Any?>): Map<String, Any?> {
        // The key is read again on every request. A missing key, an invalid endpoint or a
        // malformed URL fails before the try block, so it is not reported to the observer and is
        // not wrapped.
        val apiKey = apiKeyProvider()?.trim().orEmpty()
        if (apiKey.isEmpty()) {
            throw NetworkError.ApiKeyMissing
        }

        val endpoint = buildEndpoint(path)
        val url = URL(endpoint)
        val connection = (url.openConnection() as? HttpURLConnection)
            ?: throw NetworkError.InvalidUrl(endpoint)
        // The body is serialised once and reused for both the sent bytes and the debug entry, so
        // the logged body matches what was sent.
        val requestPayloadForDebug = JsonCodec.toJsonString(body)
        val requestName = deriveRequestName(path, body)
        val apiKeyPreview = sanitizeApiKeyPreview(apiKey)

        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = connectTimeoutMillis
            connection.readTimeout = readTimeoutMillis
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("velnobex-api-key", apiKey)
            connection.doOutput = true

            val payload = requestPayloadForDebug.toByteArray(Charsets.UTF_8)
            connection.outputStream.use { output ->
                output.write(payload)
            }

            // Reading responseCode completes the exchange. The error stream may be null, which
            // leaves text null and parsed as an empty map.
            val statusCode = connection.responseCode
            val text = if (statusCode in 200..299) {
                connection.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            } else {
                connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            }
            // An empty, non-JSON or non-object body parses to an empty map, so, for example, a 204
            // succeeds with an empty result.
            val parsed = JsonCodec.parseObjectOrEmpty(text)

            // Thrown inside the try block, so the NetworkError handler below reports it and
            // rethrows it unchanged.
            if (statusCode !in 200..299) {
                throw NetworkError.HttpFailure(statusCode = statusCode, responseBody = parsed)
            }

            notifyObserver(
                RequestDebugEntry(
                    requestName = requestName,
                    endpoint = path,
                    authHeaderPreview = apiKeyPreview,
                    requestBody = requestPayloadForDebug,
                    responseStatusCode = statusCode,
                    responseBody = text,
                    success = true,
                    errorMessage = null,
                    timestampMillis = System.currentTimeMillis()
                )
            )

            return parsed
        } catch (networkError: NetworkError) {
            val failure = networkError as? NetworkError.HttpFailure
            val errorPayload = failure?.responseBody?.let { JsonCodec.toJsonString(it) }
            notifyObserver(
                RequestDebugEntry(
                    requestName = requestName,
                    endpoint = path,
                    authHeaderPreview = apiKeyPreview,
                    requestBody = requestPayloadForDebug,
                    responseStatusCode = failure?.statusCode,
                    responseBody = errorPayload,
                    success = false,
                    errorMessage = networkError.message,
                    timestampMillis = System.currentTimeMillis()
                )
            )
            throw networkError
        } catch (throwable: Throwable) {
            notifyObserver(
                RequestDebugEntry(
                    requestName = requestName,
                    endpoint = path,
                    authHeaderPreview = apiKeyPreview,
                    requestBody = requestPayloadForDebug,
                    responseStatusCode = null,
                    responseBody = null,
                    success = false,
                    errorMessage = throwable.message,
                    timestampMillis = System.currentTimeMillis()
                )
            )
            throw NetworkError.TransportFailure(throwable)
        } finally {
            // Runs on both success and failure, so the connection is always released.
            connection.disconnect()
        }
    }

    private fun buildEndpoint(path: String): String {
        val normalizedBase = baseUrl.trim().removeSuffix("/")
        if (normalizedBase.isEmpty()) {
            throw NetworkError.InvalidUrl(baseUrl)
        }
        val normalizedPath = "/${path.trim().trimStart(*charArrayOf())}"
        return "$normalizedBase$normalizedPath"
    }

    /**
     * Observer exceptions are swallowed, so a failing observer cannot change the request's result.
     */
    private fun notifyObserver(entry: RequestDebugEntry) {
        runCatching { requestObserver?.invoke(entry) }
    }

    /**
     * A non-webhook path is used as the name as it is, and an empty path becomes "request". For
     * webhooks the name comes from the body's "type": a missing or non-string type gives
     * "webhook", and type "install" gives "webhook:install". "session" and "custom" also append
     * the payload's event name when it is non-blank.
     */
    private fun deriveRequestName(path: String, body: Map<String, Any?>): String {
        val trimmed = path.trim().trim(*charArrayOf())
        val basePath = trimmed.ifEmpty { "request" }
        if (basePath != "webhook") {
            return basePath
        }

        val type = body["type"] as? String ?: return "webhook"
        if (type == "session") {
            val eventName = (body["payload"] as? Map<*, *>)
                ?.get("") as? String
            return if (eventName.isNullOrBlank()) "webhook:session" else "webhook:session:$eventName"
        }
        if (type == "custom") {
            val eventName = (body["payload"] as? Map<*, *>)
                ?.get("") as? String
            return if (eventName.isNullOrBlank()) "webhook:custom" else "webhook:custom:$eventName"
        }

        return "webhook:$type"
    }

    /**
     * Keys of up to 10 characters show the first two and last two characters, so "abcdefgh" gives
     * "ab...gh". Longer keys show the first six and last four. A blank key gives null.
     */
    private fun sanitizeApiKeyPreview(apiKey: String): String? {
        val trimmed = apiKey.trim()
        if (trimmed.isEmpty()) {
            return null
        }
        if (trimmed.length <= 10) {
            return "${trimmed.take(2)}...${trimmed.takeLast(2)}"
        }
        return "${trimmed.take(6)}...${trimmed.takeLast(4)}"
    }
}
