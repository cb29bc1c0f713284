/*
 * Runs the submit-time inventory sync and check for an add-dish submission, then hands the
 * resulting lock snapshots to the report manager and returns the shop key.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockRequest
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun syncAddDishInventory(
    context: Context,
    inventoryLockOwnerId: String,
    lockRequests: List<GoodsInventoryLockRequest>,
    submitScopeToken: ShopDataScopeToken
): String? {
    val (shopKey, snapshots) = syncAndCheckSubmitInventory(
        context,
        inventoryLockOwnerId,
        lockRequests,
        submitScopeToken
    )
    // Snapshots are dispatched only after the sync returns; if it throws, nothing is reported and
    // no key is returned.
    GoodsInventoryReportManager.dispatchInventoryLockSnapshotAsync(
        "append_items_submit_sync",
        inventoryLockOwnerId,
        snapshots,
        submitScopeToken
    )
    return shopKey
}
