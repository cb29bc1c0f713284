/*
 * Turns a raw scan-config source and order type into an OrderReceiveSource, and isVisible uses
 * that mapping to test an order against a shop's configured source filter.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource

object OrderReceiveSourcePolicy {

    fun resolve(sourceValue: String?, orderTypeValue: String?): OrderReceiveSource? {
        return when (ShopScanConfigSource.fromValue(sourceValue) ?: return null) {
            ShopScanConfigSource.WAITER -> OrderReceiveSource.PAD
            ShopScanConfigSource.SELF -> OrderReceiveSource.KIOSK
            // Under SCAN the order type decides: dine-in gives table ordering, no-table and
            // take-out give quick ordering, and an unknown type gives null.
            ShopScanConfigSource.SCAN -> when (OrderType.fromValue(orderTypeValue) ?: return null) {
                OrderType.DINE_IN -> OrderReceiveSource.MOBILE_TABLE_ORDER
                OrderType.NO_TABLE_IN,
                OrderType.TAKE_OUT -> OrderReceiveSource.MOBILE_QUICK_ORDER
            }
            ShopScanConfigSource.CASHIER -> null
        }
    }

    fun isVisible(
        configuredSources: Set<OrderReceiveSource>,
        sourceValue: String?,
        orderTypeValue: String?,
    ): Boolean {
        if (configuredSources.isEmpty() || configuredSources.contains(OrderReceiveSource.ALL)) {
            return true
        }
        val shopConfigSource = ShopScanConfigSource.fromValue(sourceValue) ?: return false
        // Cashier orders resolve to null, so they are let through here rather than failing the
        // contains check below.
        if (shopConfigSource == ShopScanConfigSource.CASHIER) {
            return true
        }
        return resolve(sourceValue, orderTypeValue)?.let(configuredSources::contains) ?: false
    }
}
