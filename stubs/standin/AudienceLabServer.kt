// Stand-in for the AudienceLab backend (app.velnobex.audiencelab.sdk): it can't be had here.
// Every request must carry one of the API keys it was started with. /fetch-token takes the
// device-metrics body and issues a creative token bound to that key; /webhook keeps the events that
// carry a token it issued for the same key and refuses the rest. The SDK's paths come with a doubled
// slash ("//webhook"), which at the start of a request line reads as a host name, so the backend sits
// under a path: the SDK's base_url is [baseUrl].
package standin

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class AudienceLabServer(vararg apiKeys: String) : StandInServer() {
    private val apiKeys = apiKeys.toSet()

    val baseUrl: String get() = "$url/audiencelab"

    /** Issued creative tokens, each with the API key it was issued for. */
    val tokens = ConcurrentHashMap<String, String>()

    /** The events /webhook accepted, as sent. */
    val events = CopyOnWriteArrayList<JsonObject>()

    /** Refused requests: "path status reason". */
    val refused = CopyOnWriteArrayList<String>()

    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/audiencelab").trimStart('/')
        val apiKey = exchange.requestHeaders.getFirst("velnobex-api-key")
        if (exchange.requestMethod != "POST" || path !in setOf("fetch-token", "webhook")) {
            return refuse(exchange, path, 404, "no such endpoint")
        }
        if (apiKey == null || apiKey !in apiKeys) return refuse(exchange, path, 401, "invalid api key")
        val body = runCatching {
            Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        }.getOrNull() ?: return refuse(exchange, path, 400, "body is not a JSON object")
        val type = body["type"]?.jsonPrimitive?.contentOrNull

        if (path == "fetch-token") {
            if (type != "device-metrics" || body["data"] !is JsonObject) {
                return refuse(exchange, path, 400, "not a device-metrics request")
            }
            val token = "ct_" + UUID.randomUUID().toString().replace("-", "")
            tokens[token] = apiKey
            return reply(exchange, 200, "application/json", buildJsonObject { put("creativeToken", token) }.toString())
        }

        val token = body["creativeToken"]?.jsonPrimitive?.contentOrNull
        if (token == null || tokens[token] != apiKey) return refuse(exchange, path, 401, "invalid creative token")
        val eventId = body["eid"]?.jsonPrimitive?.contentOrNull
        if (type.isNullOrEmpty() || eventId.isNullOrEmpty()) return refuse(exchange, path, 400, "type and eid are required")
        events += body
        reply(exchange, 200, "application/json", buildJsonObject { put("accepted", eventId) }.toString())
    }

    private fun refuse(exchange: HttpExchange, path: String, status: Int, reason: String) {
        refused += "$path $status $reason"
        reply(exchange, status, "application/json", buildJsonObject { put("error", reason) }.toString())
    }
}
