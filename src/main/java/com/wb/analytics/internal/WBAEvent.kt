/*
 * Posts each analytics event to a configured endpoint as one multipart/mixed HTTP request and
 * treats delivery failures as retryable. `init` must run first so that `endpoint` is set. After
 * that, `sendEvent` calls `submitEvent`, which frames the payload with `getEventBody` and reads
 * the reply into `EventResponse`. The one boundary created per instance is used both in the
 * content type and in the body framing.
 */
package com.wb.analytics.internal

import com.wb.analytics.BaseSDK
import com.wb.analytics.EventResult
import com.wb.analytics.EventSender
import com.wb.analytics.Platform
import com.wb.analytics.SDKInitInfo
import com.wb.analytics.schema.MappedSchema
import com.wb.util.Log
import com.wb.util.RetryException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.ByteArrayContent
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

open class WBAEvent : EventSender() {
    /**
     * Reading this before `init` has run throws `UninitializedPropertyAccessException`.
     */
    private lateinit var endpoint: String

    private val log = Log("Event")

    @Serializable
    private data class EventResponse(
        val EventsQueued: Int,
        val EventsWithUnknownSchema: Int
    )

    protected val client: HttpClient = Platform.createHttpClient()
    override val name: String = "wba"
    override val ageGateRequirement: BaseSDK.AgeGateRequirement = BaseSDK.AgeGateRequirement.NONE
    override val displayName: String = "Warner Bros. Analytics"
    /**
     * The same value must appear in the Content-Type parameter and in the body delimiters, or the
     * server cannot split the part.
     */
    private val boundary: String

    init {
        boundary = generateUID()
    }


    override suspend fun init(init: SDKInitInfo, config: Map<String, JsonElement>) {
        // A missing `event_endpoint` key throws, so the sender cannot start without a destination.
        endpoint = config["event_endpoint"]?.jsonPrimitive?.content ?: throw IllegalArgumentException("endpoint")
        log.setLevel(Log.Level.DEBUG)
        log.i{"Using endpoint to ${endpoint} for ${name} sender" }
    }

    override suspend fun shutdown() {

    }

    companion object {
        const val LINE_FEED = "\n"
    }
    override suspend fun sendEvent(schema: MappedSchema, data: Map<String, Any?>): EventResult {
        submitEvent(schema, data)
        // The call reaches this line only when `submitEvent` returned normally, so every
        // `RetryException` propagates to the caller instead of becoming a result.
        return EventResult.SUCCESS
    }

    override val version: String
        get() = wbasdkVersion

    private suspend fun submitEvent(schema: MappedSchema, data: Map<String, Any?>) {
        // While the player id is still "unknown", each event gets a new random uid, so those
        // events share no common id.
        val id = if(playerId != "unknown") playerId else generateUID()

        val response = try {
            client.post {
                method = HttpMethod.Post
                url(endpoint)
                accept(ContentType.Any)
                parameter("platform", Platform.PLATFORM_NAME)
                parameter("uid", id)
                setBody(
                    ByteArrayContent(
                        getEventBody(schema, data),
                        ContentType.MultiPart.Mixed.withParameter("boundary", boundary)
                    )
                )
            }.body<EventResponse>()
        } catch (e: Throwable) {
            // Any failure, including a response that does not deserialize, becomes a
            // `RetryException`, and its cause survives only in this message.
            val errorMsg = "Unable to send event ${schema.name} to WBA (${e}). Retrying..."
            log.e{errorMsg}
            Log.queueErrorString(errorMsg)
            throw RetryException()
        }

        if (response.EventsQueued == 0) {
            val errorMsg = "Unable to send event ${schema.name} to WBA. No events queued. Retrying..."
            log.e{errorMsg}
            Log.queueErrorString(errorMsg)
            throw RetryException()
        } else if (response.EventsWithUnknownSchema != 0) {
            val errorMsg = "Unable to send event ${schema.name} to WBA. Unknown schema. Forgot to push schemas?"
            log.e{errorMsg}
            Log.queueErrorString(errorMsg)
        }
    }

    private fun generateUID(): String {
        return Platform.uuid()
    }

    private fun getEventBody(schema: MappedSchema, value: Map<String, Any?>): ByteArray {
        try {
            val prefix = (
                "--" + boundary + LINE_FEED +
                        "Content-Disposition: form-data; name=\"event\"" + LINE_FEED +
                        "Content-Type: application/binary" + LINE_FEED +
                        "Content-Transfer-Encoding: 8bit" + LINE_FEED + LINE_FEED
                        ).encodeToByteArray()

            val encoded = ArrayList<Byte>()
            // The body is the part headers, then the schema fingerprint, then the encoded fields,
            // then the closing delimiter. With boundary B it reads "--B\n…\n\n" + fingerprint +
            // fields + "\n--B--\n".
            val header = prefix + schema.fingerprintBytes
            schema.encode(value, encoded)

            val postfix = LINE_FEED + "--" + boundary + "--" + LINE_FEED

            // The boxed byte list is copied into a primitive array before the pieces are joined.
            return header + encoded.toTypedArray().toByteArray() + postfix.encodeToByteArray()
        } catch(e: Throwable) {
            // Rethrown so the send fails with its cause instead of posting an empty body.
            throw e
        }
    }
}
