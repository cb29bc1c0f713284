/*
 * Seals a string for storage with RSA key wrapping and AES-CBC encrypt-then-MAC, and opens it
 * again. encrypt draws a fresh 48-byte key, uses its first 16 bytes for AES and the last 32 for
 * HMAC-SHA256, and wraps all 48 with the public key. It emits five colon-joined fields, and
 * decrypt reverses the steps with the private key. The MAC also covers the storage key, so an
 * envelope opens only under the storage key it was sealed with.
 */
package com.selvero.xyxpos.core.preference

import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CoreSecretEnvelopeCodec {
    private const val VERSION = "v1"
    private const val RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding"
    private const val AES_TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val HMAC_ALGORITHM = "HmacSHA256"
    private const val AES_KEY_BYTES = 16
    private const val HMAC_KEY_BYTES = 32
    private const val IV_BYTES = 16
    private const val PART_COUNT = 5

    // Envelope layout: version:wrappedKey:iv:ciphertext:mac, each binary part hex-encoded.
    fun encrypt(
        value: String,
        storageKey: String,
        publicKey: PublicKey,
        secureRandom: SecureRandom = SecureRandom(),
    ): String {
        // Only this one 48-byte array is RSA-wrapped, and its split into AES and HMAC keys is
        // fixed by position. The finally block zeroes the array on every exit.
        val key = ByteArray(AES_KEY_BYTES + HMAC_KEY_BYTES)
        secureRandom.nextBytes(key)
        try {
            val iv = ByteArray(IV_BYTES)
            secureRandom.nextBytes(iv)
            val encryptionKey = SecretKeySpec(key.copyOfRange(0, AES_KEY_BYTES), "AES")
            val authenticationKey = SecretKeySpec(key.copyOfRange(AES_KEY_BYTES, key.size), HMAC_ALGORITHM)
            val encrypted = Cipher.getInstance(AES_TRANSFORMATION)
                .apply { init(Cipher.ENCRYPT_MODE, encryptionKey, IvParameterSpec(iv)) }
                .doFinal(value.toByteArray(Charsets.UTF_8))
            val wrappedKey = Cipher.getInstance(RSA_TRANSFORMATION)
                .apply { init(Cipher.ENCRYPT_MODE, publicKey) }
                .doFinal(key)
            val mac = hmac(authenticationKey, storageKey, iv, encrypted)
            // Hex output never contains ':', so decrypt can split the envelope on it without
            // ambiguity.
            return listOf(VERSION, wrappedKey.toHex(), iv.toHex(), encrypted.toHex(), mac.toHex())
                .joinToString(":")
        } finally {
            key.fill(0)
        }
    }

    fun decrypt(envelope: String, storageKey: String, privateKey: PrivateKey): String {
        val parts = envelope.split(':')
        // An empty or truncated string splits into fewer than five parts and fails here.
        require(parts.size == PART_COUNT && parts[0] == VERSION) { "秘密信封格式无效" }
        val wrappedKey = parts[1].hexToBytes()
        val iv = parts[2].hexToBytes()
        val encrypted = parts[3].hexToBytes()
        val mac = parts[4].hexToBytes()
        require(iv.size == IV_BYTES) { "秘密信封 IV 无效" }
        val key = Cipher.getInstance(RSA_TRANSFORMATION)
            .apply { init(Cipher.DECRYPT_MODE, privateKey) }
            .doFinal(wrappedKey)
        try {
            require(key.size == AES_KEY_BYTES + HMAC_KEY_BYTES) { "秘密信封密钥无效" }
            val encryptionKey = SecretKeySpec(key.copyOfRange(0, AES_KEY_BYTES), "AES")
            val authenticationKey = SecretKeySpec(
                key.copyOfRange(AES_KEY_BYTES, key.size),
                HMAC_ALGORITHM,
            )
            // The MAC is compared in constant time before any AES decryption, so an altered
            // ciphertext or IV is rejected before its padding is examined.
            require(
                MessageDigest.isEqual(
                    hmac(authenticationKey, storageKey, iv, encrypted),
                    mac,
                ),
            ) { "秘密信封完整性校验失败" }
            val plain = Cipher.getInstance(AES_TRANSFORMATION)
                .apply { init(Cipher.DECRYPT_MODE, encryptionKey, IvParameterSpec(iv)) }
                .doFinal(encrypted)
            try {
                return String(plain, Charsets.UTF_8)
            } finally {
                plain.fill(0)
            }
        } finally {
            key.fill(0)
        }
    }

    private fun hmac(
        key: SecretKeySpec,
        storageKey: String,
        iv: ByteArray,
        encrypted: ByteArray,
    ): ByteArray = Mac.getInstance(HMAC_ALGORITHM).run {
        init(key)
        update(VERSION.toByteArray(Charsets.UTF_8))
        // The zero-byte separators make the field boundaries part of the MAC input, so moving
        // bytes between the version and the storage key changes the result.
        update(0)
        update(storageKey.toByteArray(Charsets.UTF_8))
        update(0)
        update(iv)
        update(encrypted)
        doFinal()
    }

    private fun ByteArray.toHex(): String = joinToString("") {
        // Masking with 0xff turns a negative byte such as -1 into 255, which gives "ff". A byte of
        // 10 gives "a", padded to "0a".
        it.toInt().and(0xff).toString(16).padStart(2, '0')
    }

    private fun String.hexToBytes(): ByteArray {
        // Upper- and lower-case digits are both accepted. Character.digit returns -1 for any other
        // character, and the require rejects it. For example, "0aff" gives the bytes 10 and -1.
        require(length % 2 == 0) { "十六进制长度无效" }
        return ByteArray(length / 2) { index ->
            val high = Character.digit(this[index * 2], 16)
            val low = Character.digit(this[index * 2 + 1], 16)
            require(high >= 0 && low >= 0) { "十六进制字符无效" }
            ((high shl 4) or low).toByte()
        }
    }
}
