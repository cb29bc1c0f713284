/*
 * Single-method callback that schedules publication work for one approval detail and its parent
 * order.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

fun interface OrderApprovalPublicationDispatcher {
    fun schedule(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        detailId: Long,
        orderId: Long,
    )
}
