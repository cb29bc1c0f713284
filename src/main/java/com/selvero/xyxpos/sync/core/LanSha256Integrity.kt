/*
 * Seals LAN JSON messages with a SHA-256 digest and checks them on receipt. protect inserts an
 * integrity object holding version, algorithm and domain, hashes a canonical rendering of the
 * whole message, then adds the hex digest. verify checks those header fields, removes the digest,
 * re-hashes the same canonical form and compares. Both sides must produce identical canonical
 * text, which canonicalJson makes independent of key order and number formatting.
 */
package com.selvero.xyxpos.sync.core

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.math.BigDecimal
import java.security.MessageDigest

object LanSha256Integrity {
    const val DOMAIN_DISCOVERY = "discovery"
    const val DOMAIN_DISCOVERY_RESPONSE = "discovery_response"
    const val DOMAIN_SYNC_MESSAGE = "sync_message"

    private const val INTEGRITY_FIELD = "integrity"
    private const val DIGEST_FIELD = "digest"
    private const val ALGORITHM = "SHA-256"
    private const val DIGEST_BYTES = 32
    private const val VERSION = 1
    private val SUPPORTED_DOMAINS = setOf(
        DOMAIN_DISCOVERY,
        DOMAIN_DISCOVERY_RESPONSE,
        DOMAIN_SYNC_MESSAGE
    )

    fun protect(root: JSONObject, domain: String): String {
        require(domain in SUPPORTED_DOMAINS) { "不支持的局域网摘要域: $domain" }
        // A message that already has the field is rejected rather than overwritten, so the
        // integrity object is added exactly once.
        require(!root.containsKey(INTEGRITY_FIELD)) { "局域网消息已经包含完整性字段" }

        val integrity = JSONObject(true).apply {
            put("version", VERSION)
            put("algorithm", ALGORITHM)
            put("domain", domain)
        }
        root[INTEGRITY_FIELD] = integrity

        // The digest covers the integrity header but not itself, because it is hashed before
        // DIGEST_FIELD is set; verify matches this by removing the field before re-hashing.
        val digest = sha256(canonicalJson(root).toByteArray(Charsets.UTF_8))
        integrity[DIGEST_FIELD] = digest.toHex()
        return JSON.toJSONString(root)
    }

    fun verify(encoded: String, expectedDomain: String): JSONObject {
        require(expectedDomain in SUPPORTED_DOMAINS) { "不支持的局域网摘要域: $expectedDomain" }
        val root = JSON.parseObject(encoded)
        val integrity = root.getJSONObject(INTEGRITY_FIELD)
            ?: error("局域网消息缺少完整性字段")
        require(integrity.getIntValue("version") == VERSION) { "局域网消息完整性版本不支持" }
        require(integrity.getString("algorithm") == ALGORITHM) { "局域网消息摘要算法不支持" }
        require(integrity.getString("domain") == expectedDomain) { "局域网消息摘要域不匹配" }

        // The carried value must decode as even-length hex of exactly 32 bytes, so 63 hex
        // characters or a non-hex letter fail here before any hashing.
        val carried = integrity.getString(DIGEST_FIELD).orEmpty()
            .hexToBytesOrNull()
            ?.takeIf { it.size == DIGEST_BYTES }
            ?: error("局域网消息 SHA-256 格式无效")

        // The digest is computed over the message without its own digest field.
        integrity.remove(DIGEST_FIELD)
        // The finally block puts the carried digest back as lowercase hex, so the returned object
        // keeps its digest even if canonicalization throws.
        val actual = try {
            sha256(canonicalJson(root).toByteArray(Charsets.UTF_8))
        } finally {
            integrity[DIGEST_FIELD] = carried.toHex()
        }
        // isEqual compares the whole arrays; any mismatch rejects the message with an
        // IllegalArgumentException.
        require(MessageDigest.isEqual(actual, carried)) { "局域网消息 SHA-256 校验失败" }
        return root
    }

    private fun sha256(body: ByteArray): ByteArray =
        MessageDigest.getInstance(ALGORITHM).digest(body)

    internal fun canonicalJson(value: Any?): String = buildString { appendCanonicalJson(value) }

    private fun StringBuilder.appendCanonicalJson(value: Any?) {
        when (value) {
            null -> append("null")

            is JSONObject -> {
                append('{')
                // Keys are emitted sorted, so an object serializes the same way whatever order it
                // was built or parsed in.
                value.keys.sorted().forEachIndexed { index, key ->
                    if (index > 0) append(',')
                    append(JSON.toJSONString(key))
                    append(':')
                    appendCanonicalJson(value[key])
                }
                append('}')
            }

            is Map<*, *> -> {
                val ordered = JSONObject(true)
                // Other maps are rebuilt with string keys and rendered as objects; two keys with
                // the same toString collapse to the last one.
                value.forEach { (key, item) -> ordered[key.toString()] = item }
                appendCanonicalJson(ordered)
            }

            is JSONArray -> {
                append('[')
                value.forEachIndexed { index, item ->
                    if (index > 0) append(',')
                    appendCanonicalJson(item)
                }
                append(']')
            }
            is Iterable<*> -> {
                append('[')
                value.forEachIndexed { index, item ->
                    if (index > 0) append(',')
                    appendCanonicalJson(item)
                }
                append(']')
            }
            is Array<*> -> appendCanonicalJson(value.asIterable())

            is String, is Char -> append(JSON.toJSONString(value.toString()))
            is Boolean -> append(value)
            is Number -> append(value.canonicalNumber())
            else -> appendCanonicalJson(JSON.parse(JSON.toJSONString(value)))
        }
    }

    /**
     * Numbers go through BigDecimal, so 1.50, 1.5 and 1.500 all render as 1.5, and 100 stays 100;
     * NaN or Infinity cannot be parsed and raise an error.
     */
    private fun Number.canonicalNumber(): String = runCatching {
        BigDecimal(toString()).stripTrailingZeros().toPlainString()
    }.getOrElse { error("局域网消息包含无法规范化的数值") }

    private fun ByteArray.toHex(): String =
        joinToString(separator = "") { ((it.toInt() and 0xFF).toString(16)).padStart(2, '0') }

    /**
     * Accepts upper or lower case digits; odd length or any non-hex character returns null.
     */
    private fun String.hexToBytesOrNull(): ByteArray? {
        if (length % 2 != 0) return null
        val result = ByteArray(length / 2)
        for (index in result.indices) {
            val high = Character.digit(this[index * 2], 16)
            val low = Character.digit(this[index * 2 + 1], 16)
            if (high < 0 || low < 0) return null
            result[index] = ((high shl 4) or low).toByte()
        }
        return result
    }
}
