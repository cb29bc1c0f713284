/*
 * Returns the authoritative payment terminal session for one order payment, taken from the lease
 * registry under the given shop token. It first requires that the shop scope is still the one the
 * token was captured from. It returns null when the device does not hold local mutation authority
 * for the order.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService.paymentSessionLeaseRegistry
import com.selvero.xyxpos.sync.order.OrderSyncTaskService.resolveOrderMutationAuthority
import com.selvero.xyxpos.sync.payment.OrderPaymentTerminalSession

internal suspend fun captureOrderPaymentTerminalSession(
    expectedShopToken: ShopDataScopeToken,
    database: CoreRoomDatabase,
    orderId: Long,
    paymentId: Long
): OrderPaymentTerminalSession? {
    ShopDataScope.requireUnchanged(expectedShopToken)
    // Any authority mode other than LOCAL_AUTHORITY returns null rather than throwing, so the
    // registry is consulted only on the device that owns order mutations.
    if (resolveOrderMutationAuthority(
            expectedShopToken
        ) != OrderMutationAuthorityMode.LOCAL_AUTHORITY
    ) return null
    return paymentSessionLeaseRegistry.captureAuthoritativeTerminalSession(
        database = database,
        token = expectedShopToken,
        shopId = expectedShopToken.shopId,
        orderId = orderId,
        paymentId = paymentId
    )
}
