/*
 * Derives a stable inbox key from the shop, source device and messageId, so the same triple always
 * maps to the same string.
 */
package com.selvero.xyxpos.sync.message

import com.alibaba.fastjson.JSON
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

object BusinessMessageInboxEventKey {
    fun create(shopId: Long, sourceSn: String, messageId: String): String {
        require(shopId > 0) { "业务消息 Inbox 缺少有效店铺" }
        require(sourceSn.isNotBlank()) { "业务消息 Inbox 缺少来源设备" }
        require(messageId.isNotBlank()) { "业务消息 Inbox 缺少 messageId" }
        // A JSON array keeps the three parts apart, so sourceSn "a" with messageId "bc" hashes
        // differently from "ab" with "c".
        val canonical = JSON.toJSONString(listOf(shopId, sourceSn, messageId))
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(canonical.toByteArray(StandardCharsets.UTF_8))
        val hex = StringBuilder(digest.size * 2)
        digest.forEach { value ->
            val unsigned = value.toInt() and 0xff
            hex.append(HEX_DIGITS[unsigned ushr 4])
            hex.append(HEX_DIGITS[unsigned and 0x0f])
        }
        return "business_inbox:$hex"
    }

    private const val HEX_DIGITS = "0123456789abcdef"
}
