/*
 * Fills in the session country and region from a player network lookup when no saved override
 * supplied them. init reads the URL, API key and optional delay from config, then suspends in
 * queryLocation until the lookup ends, and the retried block writes both values straight onto the
 * shared session properties.
 */
package com.wb.analytics.session

import com.wb.analytics.SDKInitInfo
import com.wb.analytics.getLongValue
import com.wb.analytics.getStringValue
import com.wb.analytics.playernetwork.AgeCategoryRequest
import com.wb.util.Log
import com.wb.util.runWithBackoff
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

class SessionManager : BaseSessionManager() {
    override val name: String = "sessionmanager"
    override val displayName: String = "Session Manager"

    lateinit var playerNetworkUrl: String
    lateinit var playerNetworkApiKey: String
    var playerNetworkDelayMs: Long = 0

    override suspend fun init(info: SDKInitInfo, config: Map<String, JsonElement>) {
        super.init(info, config)

        // Missing keys fall back to empty strings and a zero delay, and a zero delay skips the
        // artificial wait below.
        playerNetworkUrl = config.getStringValue("player_network_url", "")
        playerNetworkApiKey = config.getStringValue("player_network_api_key", "")
        playerNetworkDelayMs = config.getLongValue("player_network_delay_ms", 0)

        // Only the country is checked, since the override path always saves both keys together.
        if (sessionCountry == null) {
            queryLocation()
        }
    }

    private suspend fun queryLocation() {
        // coroutineScope waits for the launched child, so init does not return until the lookup
        // has succeeded or its tries have run out.
        coroutineScope {
            launch {
                if (playerNetworkDelayMs > 0) {
                    log.info("Artificially delaying player network call by $playerNetworkDelayMs ms")
                    delay(playerNetworkDelayMs)
                }

                val request = AgeCategoryRequest(
                    log,
                    playerNetworkUrl,
                    playerNetworkApiKey,
                    version,
                    null,
                    null
                )

                // Tries the location lookup up to three times, logging failures as errors
                runWithBackoff(3, 0, 100, 60000, log, Log.Level.ERROR) {
                    // Both fields are assigned only after query returns, so a try that throws
                    // leaves them unchanged for the next one.
                    val response = request.query()
                    sessionCountry = response.location.country
                    sessionRegion = response.location.territory
                }
            }
        }
    }
}
