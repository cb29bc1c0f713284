/*
 * Records the shop scope and the master-data and inventory revisions that a start-order page read
 * was based on, so the read can later be judged stale.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

data class StartOrderPageReadSource(
    val shopToken: ShopDataScopeToken,
    val masterDataRevision: Long,
    val inventoryRevision: Long
) {
    /**
     * True only while all three still match; a shop switch or either revision moving marks the
     * read as outdated.
     */
    val isCurrent: Boolean
        get() = shopToken == ShopDataScope.captureToken() &&
            masterDataRevision == OrderSyncBridge.currentMasterDataRevision() &&
            inventoryRevision == OrderSyncBridge.currentInventoryRevision()

    companion object {
        fun capture(): StartOrderPageReadSource =
            StartOrderPageReadSource(
                shopToken = ShopDataScope.captureToken(),
                masterDataRevision = OrderSyncBridge.currentMasterDataRevision(),
                inventoryRevision = OrderSyncBridge.currentInventoryRevision()
            )
    }
}
