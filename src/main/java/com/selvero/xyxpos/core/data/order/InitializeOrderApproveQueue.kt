/*
 * Loads the approval queue for the given shop scope by delegating to
 * OrderApproveQueueManager.loadFromDatabase.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun initializeOrderApproveQueue(
    database: CoreRoomDatabase,
    shopToken: ShopDataScopeToken,
) {
    OrderApproveQueueManager.loadFromDatabase(database, shopToken)
}
