/*
 * Turns a settled order into a notification for the H5 side, stores it as a key-value record and
 * reads it back. `prepare` picks the qualifying orders and builds a fixed three-field payload.
 * `toRecord` saves it under a key made of a per-shop prefix plus the order id. `decode` rebuilds
 * it and rejects any record whose shop, key or payload no longer match.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource

internal data class H5OrderSettlementNotification(
    val shopId: Long,
    val orderId: Long,
    val payload: String,
) {
    /**
     * Example: shopId 7 and orderId 42 give "h5_settlement_notification:7:42", so the records of
     * one shop share one prefix.
     */
    val key: String
        get() = prefix(shopId) + orderId

    fun toRecord(): CoreKeyValueEntity = CoreKeyValueEntity(
        key = key,
        value = JSONObject().apply {
            put("shopId", shopId)
            put("orderId", orderId)
            put("payload", payload)
        }.toJSONString(),
    )

    companion object {
        fun prefix(shopId: Long): String {
            // A shopId of zero or below throws IllegalArgumentException, so no key or prefix
            // exists for such shops.
            require(shopId > 0L)
            return "h5_settlement_notification:$shopId:"
        }

        fun prepare(order: OrderInfoEntity, shopId: Long): H5OrderSettlementNotification? {
            require(order.deptId == shopId && shopId > 0L) { "H5结算通知店铺不一致" }
            // Only SCAN-config orders in status SETTLE, settled by POS, with autoSettle exactly
            // false qualify; a null autoSettle also returns null.
            if (
                OrderReportFlowConfigPolicy.requiredConfigSource(order.orderSource) != ShopScanConfigSource.SCAN ||
                order.orderStatus != "SETTLE" ||
                order.settleSource != "POS" ||
                order.autoSettle != false
            ) return null
            // The id check runs after the filter, so orders that don't qualify return null even
            // without an id.
            val orderId = order.id?.takeIf { it > 0L }
            requireNotNull(orderId)
            return H5OrderSettlementNotification(
                shopId = shopId,
                orderId = orderId,
                payload = JSONObject().apply {
                    // The id is stored as a string, and decode compares it against
                    // orderId.toString().
                    put("orderId", orderId.toString())
                    put("type", "ORDER")
                    put("action", "SETTLE")
                }.toJSONString(),
            )
        }

        fun decode(record: CoreKeyValueEntity, shopId: Long): H5OrderSettlementNotification {
            // getLongValue gives 0 for a missing field, which the positive-id check below then
            // rejects.
            val notification = JSON.parseObject(record.value).let {
                H5OrderSettlementNotification(
                    shopId = it.getLongValue("shopId"),
                    orderId = it.getLongValue("orderId"),
                    payload = it.getString("payload"),
                )
            }
            // The key is rebuilt from the decoded fields, so a record stored under another shop or
            // order key fails here.
            require(
                notification.shopId == shopId &&
                    notification.orderId > 0L &&
                    record.key == notification.key,
            ) { "H5结算通知持久身份不一致 key=${record.key}" }
            val payload = JSON.parseObject(notification.payload)
            require(
                payload.getString("type") == "ORDER" &&
                    payload.getString("action") == "SETTLE" &&
                    payload.getString("orderId") == notification.orderId.toString() &&
                    payload.keys == setOf("orderId", "type", "action"),
            ) { "H5结算通知正文身份不一致 key=${record.key}" }
            return notification
        }
    }
}
