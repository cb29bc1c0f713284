/*
 * After an approved add-dish step, tells OrderSyncBridge that the order changed, passing the
 * repository database and the scope token, then notifies only the remote-import listeners for that
 * order id.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal fun OrderUtil.notifyApprovedAddDishListeners(
    continuationToken: ShopDataScopeToken,
    order: OrderInfoEntity
) {
    OrderSyncBridge.notifyOrderChanged(
        repository.database,
        continuationToken,
        order.id
    )
    OrderSyncBridge.notifyRemoteOrderImportedListenersOnly(order.id)
}
