/*
 * Tells the order sync bridge that an order changed, after checking the origin.
 */
package com.selvero.xyxpos.core.data.handover

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal fun dispatchOrderAccepted(
    validateOrigin: () -> Unit,
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    orderId: Long,
) {
    validateOrigin()
    // A false result throws IllegalStateException, whose message holds the order id and token.
    check(OrderSyncBridge.notifyOrderChanged(database, token, orderId, validateOrigin)) {
        "HANDOVER_ORDER_DISPATCH_NOT_ACCEPTED orderId=$orderId token=$token"
    }
}
