/*
 * Wraps recoverStaffPurposeRemovals as a step. It passes the recovery database and shop token
 * straight through and returns what that call returns.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun OrderSyncTaskService.recoverStaffPurposeRemovalsStep(
    recoveryDatabase: CoreRoomDatabase,
    shopToken: ShopDataScopeToken,
) = recoverStaffPurposeRemovals(recoveryDatabase, shopToken)
