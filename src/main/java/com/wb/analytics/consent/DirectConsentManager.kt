/*
 * Keeps player consents in sync with a remote consent service over an HMAC-signing HTTP client.
 * init only reads config and builds the client. Nothing is fetched until onIdentityChanged
 * supplies a consent player id, which triggers a GET. Local consent changes passed to
 * onUpdatedConsents are POSTed for that id. Both responses are decoded and fed back through
 * updateLocalConsents. Requests run in this object's own supervisor scope, so one failed launch
 * does not cancel the others.
 */
package com.wb.analytics.consent

import com.wb.analytics.BaseSDK
import com.wb.analytics.Platform
import com.wb.analytics.SDKInitInfo
import com.wb.analytics.getStringValue
import com.wb.http.HMACPluginConfig
import com.wb.util.Log
import com.wb.util.runWithBackoff
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/**
 * Consent manager that reads and updates player consents directly against the consent endpoint.
 */
class DirectConsentManager : BaseConsentManager(), CoroutineScope by CoroutineScope(SupervisorJob()) {
  override val name = "directconsentmanager"
  override val ageGateRequirement = BaseSDK.AgeGateRequirement.NONE
  override val displayName = "Consent Manager"

  private lateinit var endpoint: String
  private lateinit var gameId: String

  /**
   * init must run before any identity change, because queryConsents reads this client.
   */
  private lateinit var client: HttpClient

  /**
   * Null until the first identity arrives; both request URLs put it in the path after gameId.
   */
  private var consentPlayerId: String? = null

  override suspend fun init(info: SDKInitInfo, config: Map<String, JsonElement>) {
    super.init(info, config)
    log.setLevel(Log.Level.VERBOSE)
    endpoint = config.getStringValue("endpoint", "")
    gameId = config.getStringValue("game_id", "")
    val secretKey = config.getStringValue("secret_key", "")
    client = Platform.createHMACHttpClient(
      HMACPluginConfig().also {
        it.log = log
        // The request signature is keyed with the UTF-8 bytes of the secret_key config value.
        it.signingKey = secretKey.encodeToByteArray()
        it.signatureHeader = "x-wb-sig"
        it.dateSuffix = ""
        it.methodSuffix = ""
        it.pathSuffix = ""
      }
    )
    // We don't run our query until identity is updated
  }

  override suspend fun shutdown() {
  }

  override fun onIdentityChanged(playerId: String, hydraPublicId: String?, playerNetworkPublicId: String?, displayName: String) {
    super.onIdentityChanged(playerId, hydraPublicId, playerNetworkPublicId, displayName)
    // The hydra public id is preferred; for example, playerId "p1" with no hydra id gives "p1".
    val cpi = hydraPublicId ?: playerId
    // A new query runs only when the resolved id changes, so repeated identity events for the same
    // player do not refetch.
    if (cpi != consentPlayerId) {
      consentPlayerId = cpi
      queryConsents()
    }
  }

  override fun onUpdatedConsents(consents: Map<ConsentType, Boolean>) {
    super.onUpdatedConsents(consents)
    // Consent changes made before any identity is known are not sent.
    if (consentPlayerId == null) return
    launch {
      runWithBackoff(3, 0L, 1000L) {
        log.info { "Updating current consents for $gameId - $consentPlayerId" }
        val url = "$endpoint/v1/consents/${gameId}/${consentPlayerId}"
        // Keys are lowercased enum names; the server's reply uses the same names, matched back
        // below ignoring case.
        val body = DirectConsentUpdateRequest(consents = consents.mapKeys { it.key.name.lowercase() })
        val response = client.post {
          method = HttpMethod.Post
          url(url)
          contentType(ContentType.Application.Json)
          setBody(body)
        }
        // Any status up to 299 counts as success. The decoded consents then replace the local
        // ones, and parse failures are logged and queued rather than thrown.
        if (response.status.value <= 299) {
          try {
            val receivedConsents = HashMap<ConsentType, Boolean>()
            val consentResponse: DirectConsentResponse = response.body()
            consentResponse.consents.forEach { (type, value) ->
              ConsentType.values().find { it.name.equals(type, ignoreCase = true) }?.let { t ->
                receivedConsents[t] = value
              }
            }
            updateLocalConsents(receivedConsents, true)
          } catch (t: Throwable) {
            val error = "Unable to parse body (${t})"
            log.error { error }
            Log.queueErrorString(error)
          }
        } else {
          // On an error status, the raw body text is included in the logged and queued message.
          val error = "Unable to send call to consent management: ${response} ${response.body<String>()}"
          log.error { error }
          Log.queueErrorString(error)
        }
      }
    }
  }

  private fun queryConsents() {
    // Each call starts a separate coroutine, so identity changes in quick succession can leave
    // several queries in flight at once.
    launch {
      runWithBackoff(3, 0L, 1000L) {
        log.info { "Querying for current consents for $gameId - $consentPlayerId" }
        val url = "$endpoint/v1/consents/${gameId}/${consentPlayerId}"
        val response = client.get {
          url(url)
        }
        if (response.status.value <= 299) {
          try {
            val receivedConsents = HashMap<ConsentType, Boolean>()
            val consentResponse: DirectConsentResponse = response.body()
            consentResponse.consents.forEach { (type, value) ->
              ConsentType.values().find { it.name.equals(type, ignoreCase = true) }?.let { t ->
                receivedConsents[t] = value
              }
            }
            updateLocalConsents(receivedConsents, true)
          } catch (t: Throwable) {
            val error = "Unable to parse body (${t})"
            log.error { error }
            Log.queueErrorString(error)
          }
        } else {
          val error = "Unable to send call to consent management: ${response} ${response.body<String>()}"
          log.error { error }
          Log.queueErrorString(error)
        }
      }
    }
  }
}
