// Stands in for the consent service that DirectConsentManager talks to: GET and POST
// /v1/consents/<game>/<player>. Each request must carry a `date` header and an `x-wb-sig` header
// holding the hex HMAC-SHA256, under this server's secret, of method + date + path + body; any
// other request is refused with 401. Each player's consents are kept between calls.
package standin

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class ConsentServer(private val secret: String) : StandInServer() {
    /** Each player's consents, keyed by "<game>/<player>". */
    val consents = ConcurrentHashMap<String, MutableMap<String, Boolean>>()

    /** Every request, as "METHOD path body -> status". */
    val received = CopyOnWriteArrayList<String>()

    override fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        val body = exchange.requestBody.readBytes()
        val date = exchange.requestHeaders.getFirst("date") ?: ""
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        val expected = mac.doFinal((method + date + path).toByteArray() + body).joinToString("") { "%02x".format(it) }
        val signature = exchange.requestHeaders.getFirst("x-wb-sig") ?: ""
        val parts = path.split("/") // "", "v1", "consents", game, player
        val (status, answer) = when {
            date.isEmpty() || !MessageDigest.isEqual(expected.toByteArray(), signature.toByteArray()) -> 401 to "bad signature"
            parts.size != 5 || parts[1] != "v1" || parts[2] != "consents" -> 404 to "no such path"
            method == "GET" || method == "POST" -> {
                val player = "${parts[3]}/${parts[4]}"
                if (method == "POST") {
                    val held = consents.getOrPut(player) { ConcurrentHashMap() }
                    Json.parseToJsonElement(body.decodeToString()).jsonObject["consents"]!!.jsonObject
                        .forEach { (k, v) -> held[k] = v.jsonPrimitive.boolean }
                }
                val held = consents[player] ?: emptyMap()
                200 to JsonObject(mapOf("consents" to JsonObject(held.mapValues { JsonPrimitive(it.value) }))).toString()
            }
            else -> 405 to "method not allowed"
        }
        received.add("$method $path ${body.decodeToString()} -> $status")
        reply(exchange, status, if (status == 200) "application/json" else "text/plain", answer)
    }
}
