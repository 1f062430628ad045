/*
 * Sends analytics events and identity requests to mParticle over HTTP, signing each request with
 * an HMAC. init reads the endpoints and credentials from the config map and fills the {0}
 * placeholder with the API key. It keeps each endpoint's path for signing, builds the HTTP client,
 * and sets ready only when both endpoints, the key and the secret are non-empty. sendEvent and
 * sendApiRequest follow the same steps: serialize a BaseMessage, strip the type field with
 * typeRegex, sign it with calculateSignature, and POST it. shutdown clears ready, closes the
 * client and cancels launched coroutines, so init must run again before anything more is sent.
 */
package com.wb.analytics.thirdparty.mparticle

import com.wb.analytics.BaseSDK
import com.wb.analytics.EventResult
import com.wb.analytics.EventSender
import com.wb.analytics.Platform
import com.wb.analytics.SDKInitInfo
import com.wb.analytics.getStringValue
import com.wb.analytics.schema.MappedSchema
import com.wb.crypto.hmacSha256Digest
import com.wb.util.Log
import com.wb.util.runWithBackoff
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.http.fullPath
import io.ktor.http.toHttpDate
import io.ktor.http.userAgent
import io.ktor.util.date.GMTDate
import io.ktor.utils.io.core.toByteArray
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** mParticle data integration. */
class MParticle: EventSender(), CoroutineScope {
    override val name: String = "mparticle"

    override val displayName: String = "mParticle"

    /**
     * The SupervisorJob stops one failed identity coroutine from cancelling the others launched on
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob())

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    override val version: String
        get() = wbasdkVersion

    override val ageGateRequirement: BaseSDK.AgeGateRequirement = BaseSDK.AgeGateRequirement.PASSED

    lateinit var apiKey: String

    /**
     * Holds the UTF-8 bytes of the configured secret and is used only as the HMAC key in
     * calculateSignature.
     */
    private lateinit var apiSecret: ByteArray

    lateinit var eventEndpoint: String

    lateinit var eventPath: String

    lateinit var identityEndpoint: String

    lateinit var identityPath: String

    lateinit var gameId: String

    lateinit var client: HttpClient

    var isDevEnvironment: Boolean = false

    var ready: Boolean = false

    /**
     * Copied into every BatchMessage when sendEvent builds it, so a change here only affects later
     * events.
     */
    var mpId: String = ""

    lateinit var log: Log

    /**
     * encodeDefaults = true writes fields left at their default values into the JSON instead of
     * omitting them.
     */
    val encoder = Json { this.encodeDefaults = true }

    /**
     * The lazy .*? stops at the first closing quote followed by a comma. So
     * {"type":"com.wb.analytics.X","a":1} becomes {"a":1}. A type field with no trailing comma is
     * left in place.
     */
    val typeRegex = Regex("\"type\":\"com.wb.analytics.*?\",")

    companion object {
        const val HEADER_API_KEY = "x-mp-key"

        const val HEADER_SIGNATURE = "x-mp-signature"
    }

    @Throws(IOException::class)
    override suspend fun init(init: SDKInitInfo, config: Map<String, JsonElement>) {
        log = init.log

        val eventURL = config.getStringValue("event_endpoint", "")
        val identityURL = config.getStringValue("identity_endpoint", "")
        apiKey = config.getStringValue("api_key", "")
        apiSecret = config.getStringValue("api_secret", "").encodeToByteArray()
        gameId = config.getStringValue("game_id", "")
        // Only the exact value "dev" turns on the dev environment. A missing key falls back to
        // "prod", which gives false.
        isDevEnvironment = config.getStringValue("environment", "prod") == "dev"

        // Every {0} is replaced with the API key. A template path /{0}/events with key abc gives
        // /abc/events.
        eventEndpoint = eventURL.replace("{0}", apiKey)
        identityEndpoint = identityURL.replace("{0}", apiKey)

        // fullPath is the path plus any query string. This is the value signed in
        // calculateSignature, so it must come from the same URL that gets posted.
        eventPath = Url(eventEndpoint).fullPath
        identityPath = Url(identityEndpoint).fullPath

        if (log.isEnabled(Log.Level.INFO)) {
            log.actualLog(Log.Level.INFO, "Using mParticle event endpoint $eventEndpoint")
        }

        if (log.isEnabled(Log.Level.INFO)) {
            log.actualLog(Log.Level.INFO, "Using mParticle identity endpoint $identityEndpoint")
        }

        client = Platform.createHttpClient()

        // gameId is not checked here, so an event can be sent with an empty game id.
        ready = eventEndpoint.isNotEmpty() && identityEndpoint.isNotEmpty() && apiKey.isNotEmpty() && apiSecret.isNotEmpty()
    }

    override suspend fun shutdown() {
        ready = false
        // init makes a new client, and the scope stays usable for it.
        client.close()
        coroutineContext.cancelChildren()
    }

    /**
     * Builds a one-event batch and posts it. HTTP and body-decode failures are logged and queued
     * through Log.queueErrorString, and the method returns SUCCESS on every path, including when
     * not ready.
     */
    override suspend fun sendEvent(schema: MappedSchema, data: Map<String, Any?>): EventResult {
        val message = BatchMessage(
            wbasdkVersion,
            deviceUuid,
            apiKey,
            mpId,
            isDevEnvironment
        )

        message.messages.add(GameEvent(schema.name, gameId, data))

        // Both values are read into locals once, so the signed path and the posted URL come from
        // the same init.
        val endpoint = eventEndpoint
        val path = eventPath

        if (!ready) {
            if (log.isEnabled(Log.Level.INFO)) {
                log.actualLog(Log.Level.INFO, "MParticle not ready, cannot send event")
            }

            return EventResult.SUCCESS
        }

        // Strip the com.wb.analytics type field from the serialized message
        val messageJSON = encoder.encodeToString(BaseMessage.Companion.serializer(), message)
        val reqBody = typeRegex.replace(messageJSON, "").toByteArray(Charsets.UTF_8)

        if (log.isEnabled(Log.Level.VERBOSE)) {
            log.actualLog(Log.Level.VERBOSE, "BODY: " + reqBody.decodeToString())
        }

        // The same date string goes into the signature and the Date header, so the two always
        // match.
        val date = GMTDate().toHttpDate()
        val signature = calculateSignature(path, date, reqBody)

        if (log.isEnabled(Log.Level.VERBOSE)) {
            log.actualLog(Log.Level.VERBOSE, "DATE: $date")
        }

        if (log.isEnabled(Log.Level.VERBOSE)) {
            log.actualLog(Log.Level.VERBOSE, "PATH: $path")
        }

        if (log.isEnabled(Log.Level.VERBOSE)) {
            log.actualLog(Log.Level.VERBOSE, "SIG: $signature")
        }

        val response = client.post {
            method = HttpMethod.Post
            url(endpoint)

            headers {
                append(HEADER_API_KEY, apiKey)
                append(HEADER_SIGNATURE, signature)
                append("Date", date)
            }

            userAgent("wbasdk/" + wbasdkVersion + " mparticle/" + version)
            accept(ContentType.Any)
            setBody(reqBody)
        }

        // Any status above 299 counts as a failure. The response body is read as text only to
        // build the error message.
        if (response.status.value > 299) {
            val responseBody = response.body<String>()
            val errorMessage = "Unable to send event to mparticle: $response $responseBody"

            if (log.isEnabled(Log.Level.ERROR)) {
                log.actualLog(Log.Level.ERROR, errorMessage)
            }

            Log.queueErrorString(errorMessage)
        } else {
            if (log.isEnabled(Log.Level.VERBOSE)) {
                log.actualLog(Log.Level.VERBOSE, "RESP: $response")
            }

            if (log.isEnabled(Log.Level.VERBOSE)) {
                log.actualLog(Log.Level.VERBOSE, "RBODY: " + response.body<String>())
            }

            try {
                response.body<HttpResponse>()
            } catch (t: Throwable) {
                val errorMessage = "Unable to parse body ($t)"
                if (log.isEnabled(Log.Level.ERROR)) {
                    log.actualLog(Log.Level.ERROR, errorMessage)
                }

                Log.queueErrorString(errorMessage)
            }
        }

        return EventResult.SUCCESS
    }

    override fun onIdentityChanged(
        playerId: String,
        hydraPublicId: String?,
        playerNetworkPublicId: String?,
        displayName: String
    ) {
        // Runs on this class's scope, so shutdown's cancelChildren also stops retries still in
        // progress. Of the parameters, only playerId is used.
        launch {
            runWithBackoff(3, 0L, 1000L) {
                sendIdentityAndEvent(playerId)
            }
        }
    }

    /**
     * reified lets body<ResponseType>() decode into the caller's type. The result is null when not
     * ready, when the status is above 299, or when decoding throws. The path must be the fullPath
     * of the endpoint, or the signature will not cover the URL actually posted.
     */
    private suspend inline fun <reified ResponseType : Any> sendApiRequest(endpoint: String, path: String, req: BaseMessage): ResponseType? {
        if (!ready) {
            if (log.isEnabled(Log.Level.INFO)) {
                log.actualLog(Log.Level.INFO, "MParticle not ready, cannot send event")
            }

            return null
        }

        // Strip the com.wb.analytics type field from the serialized message
        val messageJSON = encoder.encodeToString(BaseMessage.Companion.serializer(), req)
        val reqBody = typeRegex.replace(messageJSON, "").toByteArray(Charsets.UTF_8)

        if (log.isEnabled(Log.Level.VERBOSE)) {
            log.actualLog(Log.Level.VERBOSE, "BODY: " + reqBody.decodeToString())
        }

        val date = GMTDate().toHttpDate()
        val signature = calculateSignature(path, date, reqBody)

        if (log.isEnabled(Log.Level.VERBOSE)) {
            log.actualLog(Log.Level.VERBOSE, "DATE: $date")
        }

        if (log.isEnabled(Log.Level.VERBOSE)) {
            log.actualLog(Log.Level.VERBOSE, "PATH: $path")
        }

        if (log.isEnabled(Log.Level.VERBOSE)) {
            log.actualLog(Log.Level.VERBOSE, "SIG: $signature")
        }

        val response = client.post {
            method = HttpMethod.Post
            url(endpoint)

            headers {
                append(HEADER_API_KEY, apiKey)
                append(HEADER_SIGNATURE, signature)
                append("Date", date)
            }

            userAgent("wbasdk/" + wbasdkVersion + " mparticle/" + version)
            accept(ContentType.Any)
            setBody(reqBody)
        }

        if (response.status.value > 299) {
            val responseBody = response.body<String>()
            val errorMessage = "Unable to send event to mparticle: $response $responseBody"

            if (log.isEnabled(Log.Level.ERROR)) {
                log.actualLog(Log.Level.ERROR, errorMessage)
            }

            Log.queueErrorString(errorMessage)
        } else {
            if (log.isEnabled(Log.Level.VERBOSE)) {
                log.actualLog(Log.Level.VERBOSE, "RESP: $response")
            }

            if (log.isEnabled(Log.Level.VERBOSE)) {
                log.actualLog(Log.Level.VERBOSE, "RBODY: " + response.body<String>())
            }

            try {
                // A successful decode returns from here. A decode error falls through to the final
                // null after being logged and queued.
                return response.body<ResponseType>()
            } catch (t: Throwable) {
                val errorMessage = "Unable to parse body ($t)"
                if (log.isEnabled(Log.Level.ERROR)) {
                    log.actualLog(Log.Level.ERROR, errorMessage)
                }

                Log.queueErrorString(errorMessage)
            }
        }

        return null
    }

    /**
     * The signed bytes are "POST\n" + date + "\n" + path, followed directly by the raw body with
     * no separator. For path /abc/events the prefix is POST, the Date header value and /abc/events
     * on three lines.
     */
    internal fun calculateSignature(path: String, date: String, body: ByteArray): String {
        val data = "POST\n$date\n$path".encodeToByteArray() + body

        return hmacSha256Digest(apiSecret, data)
    }
}
