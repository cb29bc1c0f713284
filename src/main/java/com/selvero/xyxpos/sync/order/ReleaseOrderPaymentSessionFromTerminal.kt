/*
 * Releases a payment terminal's session lease through the shared lease registry, but only when the
 * shop's order-mutation authority resolves to LOCAL_AUTHORITY; any other mode returns false
 * without touching the registry.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.payment.OrderPaymentTerminalSession

internal fun releaseOrderPaymentSessionFromTerminal(
    expectedShopToken: ShopDataScopeToken,
    session: OrderPaymentTerminalSession,
    database: CoreRoomDatabase
): Boolean {
    ShopDataScope.requireUnchanged(expectedShopToken)
    // A session from another shop throws IllegalArgumentException with this code instead of
    // returning false.
    require(session.shopId == expectedShopToken.shopId) { "PAYMENT_TERMINAL_SESSION_SHOP_MISMATCH" }
    if (
        OrderSyncTaskService.resolveOrderMutationAuthority(expectedShopToken) !=
        OrderMutationAuthorityMode.LOCAL_AUTHORITY
    ) {
        return false
    }
    // Only the accepted flag of the registry's result is returned; any other detail it carries is
    // dropped.
    return OrderSyncTaskService.paymentSessionLeaseRegistry
        .release(
            database = database,
            token = expectedShopToken,
            shopId = session.shopId,
            orderId = session.orderId,
            sessionId = session.sessionId,
            holderSn = session.holderSn
        )
        .accepted
}
