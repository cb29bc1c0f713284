/*
 * Storage contract for per-order lease state. The registry treats a null load as no stored state
 * and a false persistIfNewer as a refused write.
 */
package com.selvero.xyxpos.sync.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal interface OrderPaymentSessionLeasePersistence {
    fun load(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long
    ): OrderPaymentSessionLeaseState?

    fun persistIfNewer(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        state: OrderPaymentSessionLeaseState
    ): Boolean
}
