// Stands in for the player network's age category service (POST <url>/accounts/age_category/check,
// used by AgeGateV2 and SessionManager), which can't be had here. It checks the X-Hydra-Api-Key
// header against its own key, reads the request's location_data and answers the location (its
// geo-IP country and territory for "request_geoip", the given codes for "iso_code") and the child
// and adult age thresholds from its own settings.
package standin

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.concurrent.CopyOnWriteArrayList

class PlayerNetworkServer(
    private val apiKey: String,
    @Volatile var geoIpCountry: String = "US",
    @Volatile var geoIpTerritory: String = "US-CA",
    @Volatile var childAgeGate: Int = 13,
    @Volatile var adultAgeGate: Int = 18,
) : StandInServer() {
    /** The location_data of each request answered. */
    val received = CopyOnWriteArrayList<JsonObject>()

    override fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST" || exchange.requestURI.path != "/accounts/age_category/check") {
            return reply(exchange, 404, "text/plain", "not found")
        }
        if (exchange.requestHeaders.getFirst("X-Hydra-Api-Key") != apiKey) {
            return reply(exchange, 401, "text/plain", "bad api key")
        }
        val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        val location = body["location_data"]?.jsonObject
            ?: return reply(exchange, 400, "text/plain", "no location_data")
        val (country, territory) = when (location["location_type"]?.jsonPrimitive?.content) {
            "request_geoip" -> geoIpCountry to geoIpTerritory
            "iso_code" -> location.getValue("location_value").jsonObject.let {
                it.getValue("country_code").jsonPrimitive.content to it.getValue("territory").jsonPrimitive.content
            }
            else -> return reply(exchange, 400, "text/plain", "unknown location_type")
        }
        received.add(location)
        val answer = buildJsonObject {
            put("location", buildJsonObject { put("country", country); put("territory", territory) })
            put("child_age_gate", childAgeGate)
            put("adult_age_gate", adultAgeGate)
        }
        reply(exchange, 200, "application/json", answer.toString())
    }
}
