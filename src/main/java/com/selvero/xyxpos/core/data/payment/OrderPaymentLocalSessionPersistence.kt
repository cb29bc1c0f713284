/*
 * Loads and compare-and-set stores a payment session snapshot per shop and order. compareAndSet
 * reports whether the write took place. Either snapshot may be null.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

interface OrderPaymentLocalSessionPersistence {
    fun load(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
    ): OrderPaymentLocalSessionSnapshot?

    fun compareAndSet(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
        expected: OrderPaymentLocalSessionSnapshot?,
        requested: OrderPaymentLocalSessionSnapshot?,
    ): Boolean
}
