/*
 * Wraps OrderSyncTaskService.captureTerminalOrderRefresh as a plain function value, so code
 * expecting a function from database and token to refresh source can call it.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderTerminalRefreshSource
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal class TerminalOrderRefreshCapture(
    private val service: OrderSyncTaskService
) : (CoreRoomDatabase, ShopDataScopeToken) -> OrderTerminalRefreshSource {
    override fun invoke(
        db: CoreRoomDatabase,
        token: ShopDataScopeToken
    ): OrderTerminalRefreshSource {
        // Delegates directly, with no extra checks.
        return service.captureTerminalOrderRefresh(db, token)
    }
}
