/*
 * Returns the 32-byte SHA-256 digest of the whole input.
 */
package com.wb.crypto

import java.security.MessageDigest

internal fun sha256(data: ByteArray): ByteArray {
    val md = MessageDigest.getInstance("SHA-256")
    md.update(data)
    return md.digest()
}
