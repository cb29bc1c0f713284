/*
 * Checks, as a no-argument callback, that the shop scope token is still current and that the
 * database is inside an open transaction.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal class CaptureOrderProjectionPendingRowsValidator(
    private val token: ShopDataScopeToken,
    private val database: CoreRoomDatabase,
) : () -> Unit {
    override fun invoke() {
        // The scope check runs first, so a changed shop fails before the transaction check is
        // reached.
        ShopDataScope.requireUnchanged(token)
        // Protection must run inside the caller's transaction.
        check(database.inTransaction()) {
            "待提交行保护必须接续原数据库事务 token=$token"
        }
    }
}
