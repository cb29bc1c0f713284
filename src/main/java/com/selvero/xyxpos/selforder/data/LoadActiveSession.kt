/*
 * Reads the pending QRIS session for an order from the session store, scoped to the shop ID held
 * in the token, and returns its nullable result unchanged.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal fun loadActiveSession(
    shopToken: ShopDataScopeToken,
    orderId: Long,
): QrisPendingSession? {
    return QrisPendingSessionStore.load(
        shopId = shopToken.shopId,
        orderId = orderId,
    )
}
