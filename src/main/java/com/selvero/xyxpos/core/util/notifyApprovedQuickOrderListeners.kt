/*
 * After an approved quick order, signals OrderSyncBridge that the order changed, using the
 * repository database and the scope token, then alerts only the remote-import listeners for that
 * order id.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal fun OrderUtil.notifyApprovedQuickOrderListeners(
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
