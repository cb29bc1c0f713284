/*
 * Holds an order cancel or return and freezes it into the JSONObject that
 * OrderCloseRemoteRepository.submit validates and sends.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject

data class OrderCloseRequest(
    val orderId: Long,
    val shopId: Long,
    val orderStatus: String,
    val remark: String?,
    val scrap: Boolean,
) {
    init { require(orderId > 0 && shopId > 0); require(orderStatus == "CANCEL" || orderStatus == "RETURN") }

    internal fun freeze(): JSONObject = JSONObject().apply {
        put("kind", "CLOSE_ORDER")
        put("orderId", orderId)
        put("shopId", shopId)
        // The body is stored as a JSON string and sent as that exact text, so its keys must match
        // what submit reads back.
        put("body", JSONObject().apply {
            put("id", orderId)
            put("orderStatus", orderStatus)
            put("remark", remark)
            put("scrap", scrap)
        }.toJSONString())
    }
}
