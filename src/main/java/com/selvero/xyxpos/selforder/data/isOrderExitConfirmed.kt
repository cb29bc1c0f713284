/*
 * Reports whether an order in the given database is closed without settlement, checking the shop
 * scope token is unchanged both before and after the suspending read.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun SelfPaymentRepository.isOrderExitConfirmed(
    shopToken: ShopDataScopeToken,
    originalDatabase: CoreRoomDatabase,
    orderId: Long
): Boolean {
    ShopDataScope.requireUnchanged(shopToken)
    val order = originalDatabase.orderInfoDao().getByIdForShop(orderId, shopToken.shopId)
    ShopDataScope.requireUnchanged(shopToken)
    // A missing order yields false.
    return order?.let {
        SelfPaymentLifecyclePolicy.isClosedWithoutSettlement(
            OrderLifecycleStatus.fromStorageValue(it.orderStatus)
        )
    } == true
}
