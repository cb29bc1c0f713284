/*
 * Suspending wrapper that hands staff purpose removal recovery for this database and shop scope
 * token to OrderSyncTaskService.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun staffPurposeRecoveryBlock(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken
) {
    OrderSyncTaskService.recoverStaffPurposeRemovals(database, token)
}
