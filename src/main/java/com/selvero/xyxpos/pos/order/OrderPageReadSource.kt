/*
 * Holds a snapshot of the shop scope token and the order, master-data and settlement-config
 * revision numbers, and capture reads all four at the moment it is called.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

data class OrderPageReadSource(
    val shopToken: ShopDataScopeToken,
    val orderDataRevision: Long,
    val masterDataRevision: Long,
    val settlementConfigRevision: Long,
) {
    companion object {
        /**
         * As a data class, two captures compare equal only if all four values match.
         */
        fun capture(): OrderPageReadSource {
            return OrderPageReadSource(
                shopToken = ShopDataScope.captureToken(),
                orderDataRevision = OrderSyncBridge.currentOrderRevision(),
                masterDataRevision = OrderSyncBridge.currentMasterDataRevision(),
                settlementConfigRevision = OrderSyncBridge.currentSettlementConfigRevision(),
            )
        }
    }
}
