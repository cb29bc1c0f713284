/*
 * Reloads the approval queue for one shop scope from the database through OrderApproveQueueManager
 * each time refresh is called.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal class ApprovalQueueRefresh(
    private val database: CoreRoomDatabase,
    private val shopToken: ShopDataScopeToken
) {
    suspend fun refresh() {
        OrderApproveQueueManager.loadFromDatabase(database, shopToken)
    }
}
