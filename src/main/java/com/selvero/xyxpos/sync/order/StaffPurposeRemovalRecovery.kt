/*
 * Runs OrderSyncTaskService's staff purpose removal recovery right away for the given database and
 * shop scope token.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun recoverStaffPurposeRemovalsNow(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
) {
    OrderSyncTaskService.recoverStaffPurposeRemovals(database, token)
}
