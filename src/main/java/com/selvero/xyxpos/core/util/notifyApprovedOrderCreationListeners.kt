/*
 * After an approved order creation, reports the order change to OrderSyncBridge with the
 * repository database and the scope token, then notifies only the remote-import listeners keyed by
 * the order id.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal fun OrderUtil.notifyApprovedOrderCreationListeners(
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
