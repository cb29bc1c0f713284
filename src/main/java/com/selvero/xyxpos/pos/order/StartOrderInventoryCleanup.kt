/*
 * Clears all inventory locks held by inventoryLockOwnerId under the given shop token, then
 * asynchronously dispatches a lock snapshot with an empty list, tagged
 * "create_order_pending_approval". This follows the same steps as the pending-approval branch of
 * the add-dish command.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal fun clearStartOrderInventoryLocks(
    inventoryLockShopToken: ShopDataScopeToken,
    inventoryLockOwnerId: String
) {
    ShopDataScope.withUnchanged(inventoryLockShopToken) {
        GoodsInventoryManager.clearLocksByOwner(
            inventoryLockOwnerId,
            inventoryLockShopToken
        )
    }
    // Nothing catches errors here, so if clearing the locks throws, this dispatch is skipped and
    // the exception reaches the caller.
    GoodsInventoryReportManager.dispatchInventoryLockSnapshotAsync(
        "create_order_pending_approval",
        inventoryLockOwnerId,
        emptyList(),
        inventoryLockShopToken
    )
}
