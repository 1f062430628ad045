// Stand-in for mParticle's two endpoints, identity and events (section `mparticle`). It checks the
// x-mp-key header and recomputes x-mp-signature, HMAC-SHA256 with its secret over
// "POST\n<Date>\n<path>" followed by the body, refusing a mismatch with 403 (the JDK's
// HttpURLConnection can't read a 401 to a streamed POST). A path ending in /identify is an identity
// request, answered with an mpid derived from its known identities; any other is a batch, kept when
// accepted.
package standin

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class MParticleServer(private val apiKey: String, private val apiSecret: String) : StandInServer() {
    /** The event batches accepted, in arrival order. */
    val batches = CopyOnWriteArrayList<JsonObject>()

    /** The mpids handed out, in order. */
    val mpids = CopyOnWriteArrayList<String>()

    override fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val path = exchange.requestURI.rawPath + (exchange.requestURI.rawQuery?.let { "?$it" } ?: "")
        val headers = exchange.requestHeaders
        if (exchange.requestMethod != "POST") return reply(exchange, 405, "text/plain", "POST only")
        if (headers.getFirst("x-mp-key") != apiKey) return reply(exchange, 403, "text/plain", "unknown key")

        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(apiSecret.toByteArray(), "HmacSHA256")) }
        val expected = mac.doFinal("POST\n${headers.getFirst("Date")}\n$path".toByteArray() + body)
            .joinToString("") { "%02x".format(it) }
        if (headers.getFirst("x-mp-signature") != expected) return reply(exchange, 403, "text/plain", "bad signature")

        val json = Json.parseToJsonElement(body.decodeToString()).jsonObject
        if (path.endsWith("/identify")) {
            // The same known identities always map to the same mpid, a signed 64-bit number.
            val known = json["known_identities"]!!.jsonObject.toSortedMap().toString()
            val mpid = ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(known.toByteArray())).long.toString()
            mpids.add(mpid)
            reply(exchange, 200, "application/json", """{"mpid":"$mpid","context":null}""")
        } else {
            batches.add(json)
            reply(exchange, 202, "application/json", "{}")
        }
    }
}
