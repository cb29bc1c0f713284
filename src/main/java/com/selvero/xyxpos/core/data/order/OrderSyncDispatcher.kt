/*
 * Declares one callback for a changed order that returns a Boolean; the database and shop token
 * may be null.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

interface OrderSyncDispatcher {
    fun onOrderChanged(
        database: CoreRoomDatabase?,
        shopToken: ShopDataScopeToken?,
        orderId: Long,
    ): Boolean
}
