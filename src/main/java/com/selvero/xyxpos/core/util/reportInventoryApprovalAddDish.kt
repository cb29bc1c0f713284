/*
 * Starts an asynchronous inventory dispatch and report for the approval add-dish path, passing the
 * database, the scope token and the fixed approval_add_dish reason tag.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal fun reportInventoryApprovalAddDish(
    continuationDatabase: CoreRoomDatabase,
    continuationToken: ShopDataScopeToken
) {
    GoodsInventoryReportManager.dispatchAndReportInventoryChangedAsync(
        continuationDatabase,
        "approval_add_dish",
        continuationToken
    )
}
