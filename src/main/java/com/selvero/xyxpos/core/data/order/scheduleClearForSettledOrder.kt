/*
 * After settlement, looks up the order within the token's shop. If the order has a desk record,
 * that record is scheduled for automatic table clearing. A missing order or desk record does
 * nothing. Any other failure, except cancellation, is logged and swallowed.
 */
package com.selvero.xyxpos.core.data.order

import android.content.Context
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

internal suspend fun scheduleClearForSettledOrder(
    expectedShopToken: ShopDataScopeToken,
    database: CoreRoomDatabase,
    orderId: Long,
    context: Context
) {
    runCatching {
        // A stale token throws here, before the order lookup, so nothing is scheduled.
        ShopDataScope.requirePublishedBinding(expectedShopToken)
        // The shop id comes from the token, so only an order in that shop can be found.
        database.orderInfoDao().getByIdForShop(
            orderId,
            expectedShopToken.shopId
        )?.deskRecordId?.let {
            AutoTableClearCoordinator.scheduleRecord(context.applicationContext, database, it, expectedShopToken)
        }
    }.onFailure { throwable ->
        // Cancellation is propagated, not logged
        if (throwable is CancellationException) throw throwable
        CoreLogger.e("AutoTableClear", "结算清台登记失败 orderId=$orderId token=$expectedShopToken", throwable)
    }
}
