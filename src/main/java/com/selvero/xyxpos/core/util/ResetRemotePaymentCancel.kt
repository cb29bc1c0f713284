/*
 * Marks a remote payment creation intent as canceled through the coordinator. It passes the shop
 * id, token and database, along with the order id the payment is expected to belong to.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentCoordinator
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

suspend fun markRemotePaymentCanceled(
    shopId: Long,
    paymentId: Long,
    orderId: Long,
    shopToken: ShopDataScopeToken,
    paymentDatabase: CoreRoomDatabase
) {
    PaymentCreationIntentCoordinator.markCanceled(
        shopId = shopId,
        paymentId = paymentId,
        expectedOrderId = orderId,
        token = shopToken,
        database = paymentDatabase,
    )
}
