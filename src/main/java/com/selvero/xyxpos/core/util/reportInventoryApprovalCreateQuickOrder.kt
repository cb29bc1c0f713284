/*
 * Starts an asynchronous inventory dispatch and report after an approved quick order is created,
 * tagging it approval_create_quick_order along with the database and the scope token.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal fun reportInventoryApprovalCreateQuickOrder(
    continuationDatabase: CoreRoomDatabase,
    continuationToken: ShopDataScopeToken
) {
    GoodsInventoryReportManager.dispatchAndReportInventoryChangedAsync(
        continuationDatabase,
        "approval_create_quick_order",
        continuationToken
    )
}
