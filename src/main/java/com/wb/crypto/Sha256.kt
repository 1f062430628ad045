package com.wb.crypto

/**
 * Two hex characters per byte, so 64 characters for the 32-byte digest.
 */
fun sha256Digest(data: ByteArray): String = sha256(data).toHexString()

/**
 * HMAC using SHA-256 with a 64-byte block.
 */
fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray {
    val bytesPerBlock = 64 // 512bits

    val paddedKey: ByteArray = when {
        // The 32-byte hash is zero-padded to 64 bytes.
        key.size > bytesPerBlock -> sha256(key).copyOf(bytesPerBlock) // hashed, then padded to block size
        key.size < bytesPerBlock -> key.copyOf(bytesPerBlock) // padded at end
        else -> key
    }

    // Standard HMAC outer and inner pad bytes.
    val outerKeyPad = paddedKey.map { it.toInt().xor(0x5c).toByte() }.toByteArray()
    val innerKeyPad = paddedKey.map { it.toInt().xor(0x36).toByte() }.toByteArray()
    // The outer hash covers only the 32-byte inner result.
    val innerHash = sha256(innerKeyPad + data)
    return sha256(outerKeyPad + innerHash)
}

/**
 * HMAC-SHA256 of the data as a hex string.
 */
fun hmacSha256Digest(key: ByteArray, data: ByteArray): String = hmacSha256(key, data).toHexString()
