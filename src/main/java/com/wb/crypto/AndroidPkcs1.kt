/*
 * Checks an RSA PKCS#1 v1.5 signature over the SHA-256 of the data, with the public key given as
 * X.509 SubjectPublicKeyInfo bytes.
 */
package com.wb.crypto

import com.wb.util.Log

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

internal fun pkcs115Verify(
    log: Log,
    data: ByteArray,
    sig: ByteArray,
    pubKey: ByteArray
): Boolean {
    try {
        val keySpec = X509EncodedKeySpec(pubKey)
        val keyFactory = KeyFactory.getInstance("RSA")
        val key = keyFactory.generatePublic(keySpec)
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(key)
        verifier.update(data)
        return verifier.verify(sig)
    } catch (e: Exception) {
        // Any failure, such as a malformed key or signature, is reported as an invalid signature
        // rather than thrown.
        return false
    }
}
