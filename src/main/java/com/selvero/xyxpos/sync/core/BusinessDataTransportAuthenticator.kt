/*
 * Signs and checks SyncMessages with HMAC-SHA256. sign stamps the protocol version, master data
 * version and key id onto a copy, then stores the hex MAC in businessHmac. verify checks the
 * version, key, key id and hex format in that order, then recomputes the MAC and compares it. Both
 * paths go through hmac, which feeds fixed fields in a fixed order, so sender and receiver must
 * agree on every covered field.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.sync.model.SyncMessage

import java.security.MessageDigest

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object BusinessDataTransportAuthenticator {
    const val PROTOCOL_VERSION = 3
    private const val HMAC_ALGORITHM = "HmacSHA256"
    private const val NEWLINE_BYTE = 0x0A.toByte()
    /**
     * HMAC-SHA256 output length. It is also the minimum key length accepted by sign and verify.
     */
    private const val HMAC_BYTES = 32

    fun sign(
        message: SyncMessage,
        security: BusinessDataTransportSecurity
    ): SyncMessage {
        // A null key or one shorter than 32 bytes throws IllegalArgumentException instead of
        // signing.
        val key = requireNotNull(security.hmacKey?.takeIf { it.size >= HMAC_BYTES }) {
            "当前门店缺少 HMAC 密钥"
        }
        require(security.keyId.isNotBlank()) { "当前门店缺少 HMAC 密钥编号" }
        val unsigned = message.copy(
            businessProtocolVersion = PROTOCOL_VERSION,
            masterDataVersion = security.masterDataVersion,
            businessHmacKeyId = security.keyId,
            businessHmac = ""
        )
        // The MAC is computed over the stamped copy, so the version, master data version and key
        // id it carries are the ones signed.
        return unsigned.copy(businessHmac = hmac(unsigned, key).toHex())
    }

    fun verify(
        message: SyncMessage,
        security: BusinessDataTransportSecurity
    ): BusinessDataTransportAuthResult {
        // Checks run cheapest first, and the first failure is returned.
        if (message.businessProtocolVersion != PROTOCOL_VERSION) {
            return BusinessDataTransportAuthResult.PROTOCOL_MISMATCH
        }
        val key = security.hmacKey?.takeIf { it.size >= HMAC_BYTES }
            ?: return BusinessDataTransportAuthResult.KEY_UNAVAILABLE
        // A blank configured key id is rejected even when the message carries the same blank id.
        if (message.businessHmacKeyId != security.keyId || security.keyId.isBlank()) {
            return BusinessDataTransportAuthResult.KEY_ID_MISMATCH
        }
        // Odd length, a non-hex character or a decoded length other than 32 bytes all yield
        // SIGNATURE_INVALID.
        val actual = message.businessHmac.hexToBytesOrNull()
            ?.takeIf { it.size == HMAC_BYTES }
            ?: return BusinessDataTransportAuthResult.SIGNATURE_INVALID
        val expected = hmac(message.copy(businessHmac = ""), key)
        // MessageDigest.isEqual takes time that does not depend on where the arrays first differ.
        return if (MessageDigest.isEqual(expected, actual)) {
            BusinessDataTransportAuthResult.ACCEPTED
        } else {
            BusinessDataTransportAuthResult.SIGNATURE_INVALID
        }
    }

    private fun hmac(message: SyncMessage, key: ByteArray): ByteArray {
        val mac = Mac.getInstance(HMAC_ALGORITHM)
        mac.init(SecretKeySpec(key, HMAC_ALGORITHM))
        // Each field is followed by a newline byte except the last. For example, version 3 and
        // master data version 7 start the input as "3\n7\n".
        mac.updateUtf8(message.businessProtocolVersion.toString())
        mac.updateUtf8(message.masterDataVersion.toString())
        mac.updateUtf8(message.businessHmacKeyId)
        mac.updateUtf8(message.environment)
        mac.updateUtf8(message.fromSn)
        mac.updateUtf8(message.shopId.toString())
        // A null toSn is signed as an empty string, so null and "" produce the same MAC.
        mac.updateUtf8(message.toSn.orEmpty())
        // The payload type, not the outer envelope type, is signed as the message type.
        mac.updateUtf8(message.payload.type.name)
        mac.updateUtf8(message.payload.timestamp.toString())
        // body is last, so no trailing separator is appended.
        mac.updateUtf8(message.payload.body, appendSeparator = false)
        return mac.doFinal()
    }

    private fun Mac.updateUtf8(value: String, appendSeparator: Boolean = true) {
        update(value.toByteArray(Charsets.UTF_8))
        if (appendSeparator) {
            update(NEWLINE_BYTE)
        }
    }

    /**
     * Lowercase, two digits per byte. For example, byte -1 masks to 255 and gives "ff", and 0x0A
     * gives "0a".
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
        (byte.toInt() and 0xFF).toString(16).padStart(2, '0')
    }

    /**
     * Accepts either case. For example, "0aFF" decodes to 0x0A, 0xFF.
     */
    private fun String.hexToBytesOrNull(): ByteArray? {
        if (length % 2 != 0) {
            return null
        }
        return ByteArray(length / 2) { index ->
            val position = index * 2
            val high = Character.digit(this[position], 16)
            val low = Character.digit(this[position + 1], 16)
            // ByteArray's init lambda is inline, so this return exits hexToBytesOrNull with null.
            if (high < 0 || low < 0) {
                return null
            }
            ((high shl 4) or low).toByte()
        }
    }
}
