/*
 * Sends up to three signed mParticle requests for one player, in a fixed order. First an identity
 * request for the player id. If it succeeds and parses, its mpid is stored in mpId and a batch
 * with a collection-initialized event and a player-id identity-change event is posted to the event
 * endpoint. Then, if the platform advertising id is usable, a second identity request adds the
 * advertising and device ids. Each request serializes the payload, strips typeRegex matches, signs
 * path, date and body, and posts with key and signature headers. Error statuses and parse failures
 * are logged and queued rather than thrown.
 */
package com.wb.analytics.thirdparty.mparticle

import com.wb.analytics.Platform
import com.wb.util.Log
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.toHttpDate
import io.ktor.http.userAgent
import io.ktor.util.date.GMTDate

/**
 * Each network call suspends, so the requests run one after another. The event batch is built only
 * after mpId is set from the first identity reply.
 */
internal suspend fun MParticle.sendIdentityAndEvent(playerId: String) {
  // Stays null unless the first identity call returns a status at or below 299 and its body parses
  // as IdentityResponse. Null skips the whole event batch below.
  var response: IdentityResponse? = null
  IdentityRequest.Companion.let {
    val payload: IdentityRequest = IdentityRequest(wbasdkVersion, playerId, isDevEnvironment)
    // The payload is built before ready is checked. When ready is false, return@let leaves only
    // this block, so response stays null. Execution then falls through to the advertising-id step,
    // which stops at its own ready check if ready is still false.
    if (!ready) {
      if (log.isEnabled(Log.Level.INFO)) {
        log.actualLog(Log.Level.INFO, "MParticle not ready, cannot send event")
      }

      return@let
    }
    // The JSON, with typeRegex matches removed, becomes one byte array. That same array is both
    // signed and sent as the body.
    val data: ByteArray = typeRegex.replace(encoder.encodeToString(BaseMessage.serializer(), payload), "").toByteArray()
    if (log.isEnabled(Log.Level.VERBOSE)) {
      log.actualLog(Log.Level.VERBOSE, ("BODY: "+data.decodeToString()))
    }
    // One date string feeds both the signature and the Date header. Formatting it twice could put
    // two different seconds in them.
    val date: String = GMTDate().toHttpDate()
    val sig: String = calculateSignature(identityPath, date, data)
    if (log.isEnabled(Log.Level.VERBOSE)) {
      log.actualLog(Log.Level.VERBOSE, ("DATE: "+date))
    }
    if (log.isEnabled(Log.Level.VERBOSE)) {
      log.actualLog(Log.Level.VERBOSE, ("PATH: "+identityPath))
    }
    if (log.isEnabled(Log.Level.VERBOSE)) {
      log.actualLog(Log.Level.VERBOSE, ("SIG: "+sig))
    }
    val resp: HttpResponse = client.post {
      method = HttpMethod("POST")
      url(identityEndpoint)
      headers {
        append(HttpHeaders.Date, date)
        append("x-mp-key", apiKey)
        append("x-mp-signature", sig)
      }
      userAgent(("wbasdk/$wbasdkVersion mparticle/$version"))
      accept(ContentType.Any)
      setBody(data)
    }
    // Any status at or below 299 counts as success. For example, 200 or 204 go on to parse the
    // body, while 404 or 500 take the else branch.
    if ((resp.status.value <= 299)) {
      if (log.isEnabled(Log.Level.VERBOSE)) {
        log.actualLog(Log.Level.VERBOSE, ("RESP: "+resp))
      }
      if (log.isEnabled(Log.Level.VERBOSE)) {
        log.actualLog(Log.Level.VERBOSE, ("RBODY: "+resp.body<String>()))
      }
      try {
        response = resp.body<IdentityResponse>()
      } catch (err: Throwable) {
        val message: String = ("Unable to parse body ("+err+")")
        if (log.isEnabled(Log.Level.ERROR)) {
          log.actualLog(Log.Level.ERROR, message)
        }
        Log.queueErrorString(message)
      }
    } else {
      // The error body is read as text and joined with the response summary, so the queued message
      // carries the server's reply.
      val body: String = resp.body<String>()
      val message: String = ("Unable to send event to mparticle: "+resp+" "+body)
      if (log.isEnabled(Log.Level.ERROR)) {
        log.actualLog(Log.Level.ERROR, message)
      }
      Log.queueErrorString(message)
    }

  }

  response?.let {
    if (log.isEnabled(Log.Level.INFO)) {
      log.actualLog(Log.Level.INFO, ("Got mpid from identify: "+it.mpid))
    }
    // mpId is written to shared state first because the BatchMessage constructor below reads it.
    mpId = it.mpid
    BatchMessage.Companion.let {
      val payload: BatchMessage = BatchMessage(wbasdkVersion, deviceUuid, apiKey, mpId, isDevEnvironment)
      CollectionInitializedEvent.Companion.let {
        val curEvent: CollectionInitializedEvent = CollectionInitializedEvent(gameId)
        // The order of the adds sets the message order in the batch: the collection-initialized
        // event comes first, then the identity change.
        payload.messages.add(curEvent)
        UserIdentityChangeEvent.Companion.let {
          val curEvent: UserIdentityChangeEvent = UserIdentityChangeEvent(Identity(Identity.Companion.Type.PLAYER_ID, playerId))
          payload.messages.add(curEvent)
          if (!ready) {
            if (log.isEnabled(Log.Level.INFO)) {
              log.actualLog(Log.Level.INFO, "MParticle not ready, cannot send event")
            }

            // This return@let exits only the innermost let. A not-ready client skips the batch but
            // still reaches the advertising-id step.
            return@let
          }
          val data: ByteArray = typeRegex.replace(encoder.encodeToString(BaseMessage.serializer(), payload), "").toByteArray()
          if (log.isEnabled(Log.Level.VERBOSE)) {
            log.actualLog(Log.Level.VERBOSE, ("BODY: "+data.decodeToString()))
          }
          val date: String = GMTDate().toHttpDate()
          // Signed with eventPath rather than identityPath because this body goes to
          // eventEndpoint.
          val sig: String = calculateSignature(eventPath, date, data)
          if (log.isEnabled(Log.Level.VERBOSE)) {
            log.actualLog(Log.Level.VERBOSE, ("DATE: "+date))
          }
          if (log.isEnabled(Log.Level.VERBOSE)) {
            log.actualLog(Log.Level.VERBOSE, ("PATH: "+eventPath))
          }
          if (log.isEnabled(Log.Level.VERBOSE)) {
            log.actualLog(Log.Level.VERBOSE, ("SIG: "+sig))
          }
          val resp: HttpResponse = client.post {
            method = HttpMethod("POST")
            url(eventEndpoint)
            headers {
              append(HttpHeaders.Date, date)
              append("x-mp-key", apiKey)
              append("x-mp-signature", sig)
            }
            userAgent(("wbasdk/$wbasdkVersion mparticle/$version"))
            accept(ContentType.Any)
            setBody(data)
          }
          if ((resp.status.value <= 299)) {
            if (log.isEnabled(Log.Level.VERBOSE)) {
              log.actualLog(Log.Level.VERBOSE, ("RESP: "+resp))
            }
            if (log.isEnabled(Log.Level.VERBOSE)) {
              log.actualLog(Log.Level.VERBOSE, ("RBODY: "+resp.body<String>()))
            }
            try {
              resp.body<HttpResponse>()
            } catch (err: Throwable) {
              val message: String = ("Unable to parse body ("+err+")")
              if (log.isEnabled(Log.Level.ERROR)) {
                log.actualLog(Log.Level.ERROR, message)
              }
              Log.queueErrorString(message)
            }
          } else {
            val body: String = resp.body<String>()
            val message: String = ("Unable to send event to mparticle: "+resp+" "+body)
            if (log.isEnabled(Log.Level.ERROR)) {
              log.actualLog(Log.Level.ERROR, message)
            }
            Log.queueErrorString(message)
          }

        }
      }
    }
  }

  val advertisingId: String = Platform.ADVERTISING_ID
  val deviceId: String = Platform.DEVICE_ID
  // No usable advertising id: skip the advertising identity request
  if ((advertisingId == "" || advertisingId == Values.ZERO_UUID)) {
    return
  }
  IdentityRequest.Companion.let {
    // This second identity request carries the advertising and device ids alongside the player id.
    // Its parsed reply is not stored, so mpId still comes from the first call.
    val payload: IdentityRequest = IdentityRequest(wbasdkVersion, playerId, isDevEnvironment, advertisingId, deviceId)
    if (!ready) {
      if (log.isEnabled(Log.Level.INFO)) {
        log.actualLog(Log.Level.INFO, "MParticle not ready, cannot send event")
      }

      // Unlike the earlier checks, this plain return leaves the whole function. Nothing follows
      // this block, so the effect is the same.
      return
    }
    val data: ByteArray = typeRegex.replace(encoder.encodeToString(BaseMessage.serializer(), payload), "").toByteArray()
    if (log.isEnabled(Log.Level.VERBOSE)) {
      log.actualLog(Log.Level.VERBOSE, ("BODY: "+data.decodeToString()))
    }
    val date: String = GMTDate().toHttpDate()
    val sig: String = calculateSignature(identityPath, date, data)
    if (log.isEnabled(Log.Level.VERBOSE)) {
      log.actualLog(Log.Level.VERBOSE, ("DATE: "+date))
    }
    if (log.isEnabled(Log.Level.VERBOSE)) {
      log.actualLog(Log.Level.VERBOSE, ("PATH: "+identityPath))
    }
    if (log.isEnabled(Log.Level.VERBOSE)) {
      log.actualLog(Log.Level.VERBOSE, ("SIG: "+sig))
    }
    val resp: HttpResponse = client.post {
      method = HttpMethod("POST")
      url(identityEndpoint)
      headers {
        append(HttpHeaders.Date, date)
        append("x-mp-key", apiKey)
        append("x-mp-signature", sig)
      }
      userAgent(("wbasdk/$wbasdkVersion mparticle/$version"))
      accept(ContentType.Any)
      setBody(data)
    }
    // Same success test as above. A failure here is only logged and queued; it does not undo mpId
    // or the batch already sent.
    if ((resp.status.value <= 299)) {
      if (log.isEnabled(Log.Level.VERBOSE)) {
        log.actualLog(Log.Level.VERBOSE, ("RESP: "+resp))
      }
      if (log.isEnabled(Log.Level.VERBOSE)) {
        log.actualLog(Log.Level.VERBOSE, ("RBODY: "+resp.body<String>()))
      }
      try {
        resp.body<IdentityResponse>()
      } catch (err: Throwable) {
        val message: String = ("Unable to parse body ("+err+")")
        if (log.isEnabled(Log.Level.ERROR)) {
          log.actualLog(Log.Level.ERROR, message)
        }
        Log.queueErrorString(message)
      }
    } else {
      val body: String = resp.body<String>()
      val message: String = ("Unable to send event to mparticle: "+resp+" "+body)
      if (log.isEnabled(Log.Level.ERROR)) {
        log.actualLog(Log.Level.ERROR, message)
      }
      Log.queueErrorString(message)
    }

  }

}
