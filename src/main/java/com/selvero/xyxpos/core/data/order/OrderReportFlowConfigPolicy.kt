/*
 * Turns a shop's scan configuration into a per-order flow configuration for reporting.
 * createFromShopConfig runs both normalizers, so an invalid order type or pay model throws before
 * any entity is built. requiredConfigSource and findExactShopConfig pick which shop config applies
 * to an order.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopScanConfigEntity
import com.selvero.xyxpos.core.data.shop.ShopScanConfigMode
import com.selvero.xyxpos.core.data.shop.ShopScanConfigOrderType
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import java.util.Locale

object OrderReportFlowConfigPolicy {
    /**
     * The flow config id is the order id itself; a non-positive id throws.
     */
    fun reportConfigId(orderId: Long): Long {
        require(orderId > 0L) { "订单上报流程配置缺少有效订单 ID" }
        return orderId
    }

    fun normalizeFlowOrderType(value: String?): String =
        requireNotNull(ShopScanConfigOrderType.fromValue(value.orEmpty().trim().uppercase(Locale.ROOT))) {
            "订单流程配置点餐类型无效: ${value.orEmpty()}"
        }.name

    /**
     * Only BEFORE or AFTER pass after trimming and uppercasing, so " after" becomes AFTER and
     * anything else throws IllegalStateException.
     */
    fun normalizePayModel(value: String?): String =
        when (value.orEmpty().trim().uppercase(Locale.ROOT)) {
            "BEFORE" -> "BEFORE"
            "AFTER" -> "AFTER"
            else -> error("订单流程配置支付模式无效: ${value.orEmpty()}")
        }

    fun createFromShopConfig(
        orderId: Long,
        shopId: Long,
        config: ShopScanConfigEntity,
    ): OrderFlowConfigEntity {
        require(shopId > 0L && config.deptId == shopId) { "订单流程配置不属于当前店铺" }
        // payTimeoutMin is kept only when payTimeout is true; false or null stores null.
        return OrderFlowConfigEntity(
            id = reportConfigId(orderId),
            orderType = normalizeFlowOrderType(config.orderType),
            payModel = normalizePayModel(config.payModel),
            autoSettle = config.autoSettle,
            payTimeoutMin = if (config.payTimeout == true) config.payTimeoutMin else null,
            createBy = config.createBy,
            createTime = config.createTime,
            autoReceiving = config.autoReceiving,
            deptId = shopId,
        )
    }

    /**
     * Scan, cashier and waiter orders share the SCAN config, self orders use SELF, and any other
     * source gives null.
     */
    fun requiredConfigSource(orderSource: String?): ShopScanConfigSource? = when (ShopScanConfigSource.fromValue(orderSource)) {
        ShopScanConfigSource.SCAN,
        ShopScanConfigSource.CASHIER,
        ShopScanConfigSource.WAITER,
            -> ShopScanConfigSource.SCAN

        ShopScanConfigSource.SELF -> ShopScanConfigSource.SELF
        else -> null
    }

    fun findExactShopConfig(
        configs: List<ShopScanConfigEntity>,
        source: ShopScanConfigSource,
        orderType: OrderType,
    ): ShopScanConfigEntity? {
        // No-table dine-in orders look up DINE_IN configs in CALL mode; DINE_IN needs TABLE mode,
        // and other types match their own type in CALL mode.
        val expectedType = if (orderType == OrderType.NO_TABLE_IN) OrderType.DINE_IN else orderType
        val expectedMode = if (orderType == OrderType.DINE_IN) {
            ShopScanConfigMode.TABLE
        } else {
            ShopScanConfigMode.CALL
        }
        return configs.firstOrNull { config ->
            ShopScanConfigSource.fromValue(config.source) == source &&
                OrderType.fromValue(config.type) == expectedType &&
                ShopScanConfigMode.fromValue(config.mode.orEmpty().trim().uppercase(Locale.ROOT)) == expectedMode
        }
    }
}
