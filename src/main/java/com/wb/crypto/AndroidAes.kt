/*
 * Decrypts AES-GCM data laid out as a 16-byte IV followed by the ciphertext and its 128-bit
 * authentication tag.
 */
package com.wb.crypto

import com.wb.util.Log

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal fun aesDecryptGCM(log: Log, data: ByteArray, key: ByteArray): ByteArray {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    val iv = data.sliceArray(0..15)
    val keySpec = GCMParameterSpec(128, iv)
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), keySpec)
    // doFinal throws if the tag does not verify.
    return cipher.doFinal(data, 16, data.size - 16)
}
