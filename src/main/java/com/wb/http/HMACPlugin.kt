/*
 * A Ktor client plugin that adds a date header and a hex HMAC-SHA256 signature header to requests.
 * The config values are read once, when the plugin is installed. As each request body passes
 * through the transform step, the method, date and encoded path, each followed by its configured
 * suffix, are concatenated with the body bytes and signed with the signing key.
 */
package com.wb.http

import com.wb.crypto.hmacSha256Digest
import com.wb.util.Log

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.utils.EmptyContent
import io.ktor.http.encodedPath
import io.ktor.http.toHttpDate
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.TextContent
import io.ktor.util.date.GMTDate

/**
 * Signs each request with an HMAC-SHA256 of method, date, path and content.
 */
internal val HMACPlugin: ClientPlugin<HMACPluginConfig> = createClientPlugin("HMACPlugin", ::HMACPluginConfig) {

    val signatureHeader = pluginConfig.signatureHeader
    val signingKey = pluginConfig.signingKey
    val methodSuffix = pluginConfig.methodSuffix
    val dateSuffix = pluginConfig.dateSuffix
    val pathSuffix = pluginConfig.pathSuffix
    val log = pluginConfig.log

    transformRequestBody { builder, content, _ ->
        val httpMethod = builder.method.value
        val path: String = builder.url.encodedPath
        // The same date string goes into both the header and the signed bytes, so the receiver can
        // rebuild the message.
        val date: String = GMTDate().toHttpDate()
        builder.headers.append("date", date)

        // With empty suffixes, a GET to /a signs the bytes of "GET", then the date, then "/a",
        // then any body bytes.
        var byteArrayForSig = (httpMethod + methodSuffix + date + dateSuffix + path + pathSuffix).encodeToByteArray()
        when (content) {
            is ByteArray -> byteArrayForSig += content
            is TextContent -> byteArrayForSig += content.bytes()
            is ByteArrayContent -> byteArrayForSig += content.bytes()
            is EmptyContent -> {
                //add nothing as no content
            }

            else -> {
                // An unsupported body type is logged as an error and signed without its content,
                // and the request still goes out.
                if (log != null) {
                    val message = "HMACPlugin cannot use content of type $content for hash"
                    if (log.isEnabled(Log.Level.ERROR)) {
                        log.actualLog(Log.Level.ERROR, message)
                    }
                    Log.queueErrorString(message)
                }
            }
        }

        val hmacDigest = hmacSha256Digest(signingKey, byteArrayForSig)

        builder.headers.append(signatureHeader, hmacDigest)
        if (log != null) {
            if (log.isEnabled(Log.Level.VERBOSE)) {
                log.actualLog(
                    Log.Level.VERBOSE,
                    "HMAC METHOD: $httpMethod PATH: $path DATE: $date SIG: $hmacDigest CONTENT: $content"
                )
            }
        }
        // Returning null leaves the request body unchanged.
        null
    }
}
