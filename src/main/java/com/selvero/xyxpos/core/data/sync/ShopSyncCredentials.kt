/*
 * Holds a shop's sync key id and a 32-byte key written as lowercase hex, and converts to and from
 * JSON through json and parse.
 */
package com.selvero.xyxpos.core.data.sync

import org.json.JSONObject

data class ShopSyncCredentials(
    val shopId: Long,
    val keyId: String,
    val keyHex: String
) {
    init {
        // Uppercase hex or hex of the wrong length is rejected, so bytes always returns 32 bytes.
        require(shopId > 0 && keyId.isNotBlank() && keyHex.matches(Regex("[0-9a-f]{64}")))
    }

    fun bytes(): ByteArray =
        keyHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    fun json(): String = JSONObject()
        .put("shopId", shopId)
        .put("keyId", keyId)
        .put("keyHex", keyHex)
        .toString()

    companion object {
        // A missing field throws a JSON exception, while a present but invalid value fails in
        // init.
        fun parse(raw: String): ShopSyncCredentials {
            val value = JSONObject(raw)
            return ShopSyncCredentials(
                shopId = value.getLong("shopId"),
                keyId = value.getString("keyId"),
                keyHex = value.getString("keyHex")
            )
        }
    }
}
