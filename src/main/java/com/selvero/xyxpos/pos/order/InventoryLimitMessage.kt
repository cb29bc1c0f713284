/*
 * Checks stock before an order is submitted. Lock requests are built from the goods and package
 * items, then synced and checked under the lock owner id, and the resulting shared-lock snapshot
 * is dispatched for reporting. The same shop token goes to each step.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * 同步并校验提交订单所需的库存锁定，上报锁定快照
 * @return 库存限制提示信息
 */
suspend fun inventoryLimitMessage(
    token: ShopDataScopeToken,
    context: Context,
    inventoryLockOwnerId: String,
    repository: LocalTableOrderRepository,
    submitItems: List<OrderGoodsItemEntity>,
    submitPackageItems: List<OrderPackageItemEntity>,
): String? {
    // The requests are built inside ShopDataScope.withUnchanged for the given token.
    val inventoryLocks = ShopDataScope.withUnchanged(token) {
        repository.buildInventoryLockRequests(
            goodsItems = submitItems,
            packageItems = submitPackageItems,
        )
    }

    val (message, submitSharedLocks) = syncAndCheckSubmitInventory(
        context = context,
        inventoryLockOwnerId = inventoryLockOwnerId,
        lockRequests = inventoryLocks,
        expectedShopToken = token,
    )

    // The snapshot is dispatched whether or not a limit message came back, before that message is
    // returned.
    GoodsInventoryReportManager.dispatchInventoryLockSnapshotAsync(
        trigger = "create_order_submit_sync",
        ownerId = inventoryLockOwnerId,
        locks = submitSharedLocks,
        expectedShopToken = token,
    )
    return message
}
