/*
 * Used as a Compose effect result: on dispose it asynchronously clears one owner's inventory
 * locks, scoped to the shop token captured with the lock.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.DisposableEffectResult
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal class InventoryLockDisposable(
    private val lockShopToken: ShopDataScopeToken?,
    private val inventoryLockOwnerId: String
) : DisposableEffectResult {
    override fun dispose() {
        // Without a token no lock was tied to a shop, so nothing is cleared.
        val currentLockShopToken = lockShopToken ?: return
        GoodsInventoryReportManager.clearOwnerLocksAndDispatchAsync(
            trigger = "start_order_dispose",
            ownerId = inventoryLockOwnerId,
            expectedShopToken = currentLockShopToken
        )
    }
}
