package com.wb.analytics.playernetwork

import com.wb.analytics.Platform
import com.wb.util.Log
import com.wb.util.RetryException
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.userAgent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Age category API functionality
 */
internal class AgeCategoryRequest(
    private val log: Log,
    private val url: String,
    private val apiKey: String,
    private val version: String,
    private val countryOverride: String?,
    private val regionOverride: String?
) {
    private val client = Platform.createHttpClient()

    /**
     * Perform REST API request
     */
    suspend fun query(): Response {
        // This local shadows the url property, which is the base URL the endpoint path is appended
        // to.
        val url = "$url/accounts/age_category/check"
        val request = Request(countryOverride, regionOverride)

        val response = client.post(url) {
            headers { append("X-Hydra-Api-Key", apiKey) }
            contentType(ContentType.Application.Json)
            userAgent("wbasdk/$version")
            accept(ContentType.Application.Json)
            setBody(request)
        }

        // Any status other than 200, including other 2xx codes, counts as a failure and is thrown
        // as RetryException rather than parsed.
        if (response.status != HttpStatusCode.OK) {
            val errorString = "Received status code: ${response.status}, retrying"
            if (log.isEnabled(Log.Level.ERROR)) {
                log.actualLog(Log.Level.ERROR, errorString)
            }
            // Queued as well as logged, so the error is recorded even when ERROR logging is
            // disabled.
            Log.queueErrorString(errorString)
            throw RetryException()
        }

        return response.call.body()
    }

    /**
     * Serializable request for the age category lookup
     *
     * @property country optional country code
     * @property territory optional territory code
     */
    @Serializable
    private class Request(
        @Transient
        val country: String? = null,
        @Transient
        val territory: String? = null
    ) {
        /**
         * The constructor arguments are transient, so only location_data and age_data appear in
         * the JSON body.
         */
        @SerialName("location_data")
        val locationData = LocationRequest(country, territory)

        @SerialName("age_data")
        val ageData = AgeDataRequest()
    }

    /**
     * Serializable request for location data
     *
     * @property country optional country code
     * @property territory optional territory code
     */
    @Serializable
    private class LocationRequest(
        @Transient
        val country: String? = null,
        @Transient
        val territory: String? = null
    ) {
        @SerialName("location_type")
        var locationType: String
            private set

        @SerialName("location_value")
        var locationValue: LocationValue?
            private set

        init {
            // Both codes must be non-empty to send an explicit ISO location; if either is null or
            // empty the server is asked to resolve the location from the caller's IP, and
            // location_value is null.
            if (!country.isNullOrEmpty() && !territory.isNullOrEmpty()) {
                locationType = "iso_code"
                locationValue = LocationValue(country, territory)
            } else {
                locationType = "request_geoip"
                locationValue = null
            }
        }
    }

    /**
     * An individual country and territory for location data
     *
     * @property country single country code
     * @property territory corresponding territory code
     */
    @Serializable
    private class LocationValue(
        @SerialName("country_code")
        val country: String,
        val territory: String
    )

    /**
     * Data from the user to start processing
     */
    @Serializable
    private class AgeDataRequest {
        @SerialName("age_type")
        val ageType: String = "age"

        /**
         * Always 0; the setter is private and nothing in this class assigns it.
         */
        @SerialName("age_value")
        var value: Int = 0
            private set
    }

    /**
     * Serializable response data from the age category lookup
     *
     * @property location IP address location data object
     * @property teenThreshold the minimum age at which child age gates are no
     *                         longer needed
     * @property adultThreshold the minimum age at which have different popups
     *                          than teen
     */
    @Serializable
    class Response {
        val location: LocationResponse = LocationResponse()

        /**
         * Both thresholds stay 0 if the response omits them.
         */
        @SerialName("child_age_gate")
        var teenThreshold: Int = 0
            private set

        @SerialName("adult_age_gate")
        var adultThreshold: Int = 0
            private set
    }

    /**
     * Response data from checking the IP address location
     *
     * @property country returned country
     * @property territory returned territory
     */
    @Serializable
    class LocationResponse {
        /**
         * Fallback values kept when the response omits country or territory.
         */
        val country: String = "ZZ"
        val territory: String = "ZZ-ZZ"
    }
}
