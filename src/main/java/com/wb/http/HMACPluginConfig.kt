package com.wb.http

import com.wb.util.Log

/**
 * The plugin reads these properties once when it is installed, so reassigning them later has no
 * effect on signing.
 */
class HMACPluginConfig {

    /**
     * When null, unsupported body types are skipped silently and no verbose signature line is
     * written.
     */
    var log: Log? = null

    /**
     * This is the name of the header that will be used to send the HMAC signature of the request to the wire.
     * Defaults to 'x-wb-sig'
     */
    var signatureHeader: String = "x-wb-sig"

    /**
     * This is the key that will be used to sign the hmac value.
     * The HMAC value is made up of the http request method, date, path, content then hashed with this key
     */
    var signingKey: ByteArray = ByteArray(0)

    /**
     * This value will be added to the method before adding to the hmac digest.
     * ie. GET with this string as 'FK-METHOD' would get 'GETFK-METHOD'
     */
    var methodSuffix: String = ""

    /**
     * This value will be added to the date sent in the request date header before adding to the hmac digest.
     * ie. date header with this string as 'FK-DATE' would get 'Tue, 19 Mar 2024 16:21:25 GMTFK-DATE'
     */
    var dateSuffix: String = ""

    /**
     * This value will be added to the path part of the url before adding to the hmac digest.
     * ie. path '/unsecure' with this string as '/FK-PATH' would get '/unsecure/FK-PATH'
     */
    var pathSuffix: String = ""
}
