/*
 * Dispatches a business message only while the given shop scope is still current, making sure a
 * sync manager exists first.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult

// 派发前校验店铺作用域未变化，并确保同步管理器已就绪。
internal suspend fun OrderSyncTaskService.dispatchBusinessMessageBody(
    token: ShopDataScopeToken?,
    message: BusinessMessage,
    database: CoreRoomDatabase
): BusinessMessageDispatchResult {
    // A null token skips this check, and a changed scope throws before the manager is touched.
    token?.let(ShopDataScope::requireUnchanged)
    ensureManager()
    return dispatchWithPeerRefresh(message, token, database = database)
}
