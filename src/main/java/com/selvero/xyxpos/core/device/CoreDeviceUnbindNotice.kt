/*
 * Carries an unbind notice and round-trips it through JSON. The init check rejects a blank
 * requestId or targetSn and a non-positive shopId, both on construction and on decode.
 */
package com.selvero.xyxpos.core.device

import org.json.JSONObject

data class CoreDeviceUnbindNotice(
    val requestId: String,
    val shopId: Long,
    val targetSn: String,
    val targetDeviceId: Long?,
) {
    init {
        require(requestId.isNotBlank() && shopId > 0L && targetSn.isNotBlank())
    }

    fun toJson(): JSONObject = JSONObject()
        .put("requestId", requestId)
        .put("shopId", shopId)
        .put("targetSn", targetSn)
        .put("targetDeviceId", targetDeviceId)

    companion object {
        fun decode(body: String): CoreDeviceUnbindNotice {
            val root = JSONObject(body)
            // A missing, zero or negative targetDeviceId decodes as null. Putting null in org.json
            // leaves the key out, so such a notice re-decodes the same way.
            val target = root.optLong("targetDeviceId").takeIf { it > 0L }
            return CoreDeviceUnbindNotice(
                requestId = root.getString("requestId"),
                shopId = root.getLong("shopId"),
                targetSn = root.getString("targetSn"),
                targetDeviceId = target,
            )
        }
    }
}
