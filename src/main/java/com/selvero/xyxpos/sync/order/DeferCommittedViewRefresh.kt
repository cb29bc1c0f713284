/*
 * Holds the database, shop scope token and order id fixed at construction, so the deferred
 * committed-view refresh can be started later with one suspend call.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal class DeferCommittedViewRefresh(
    private val database: CoreRoomDatabase,
    private val importShopToken: ShopDataScopeToken,
    private val orderId: Long
) {
    suspend operator fun invoke() {
        // Forwards all three captured values unchanged to ConfirmedLocalMutation.
        ConfirmedLocalMutation.deferCommittedViewRefresh(
            database,
            importShopToken,
            orderId
        )
    }
}
