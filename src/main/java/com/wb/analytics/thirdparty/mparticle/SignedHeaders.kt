/*
 * Supplies request headers as a function over a Ktor HeadersBuilder, so an instance can be passed
 * wherever a headers-configuring lambda is expected. It appends the date, a JSON content type, the
 * given signature and the MParticle API key.
 */
package com.wb.analytics.thirdparty.mparticle

import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders

/**
 * Headers for Ktor to send signed requests to mParticle with.
 */

internal class SignedHeaders(
    private val date: String,
    private val sig: String,
    private val mparticle: MParticle,
) : (HeadersBuilder) -> Unit {

    override fun invoke(headersBuilder: HeadersBuilder) {
        headersBuilder.append(HttpHeaders.Date, date)
        headersBuilder.append(HttpHeaders.ContentType, "application/json")
        // Ktor's append adds a value rather than replacing one, so invoking this twice on one
        // builder duplicates each header.
        headersBuilder.append("x-mp-signature", sig)
        headersBuilder.append("x-mp-key", mparticle.apiKey)
    }

}
