/*
 * Records a paid push for one order payment through the backend payment commands, under the given
 * shop scope token.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.payment.PaymentBackendCommands
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun recordPaidPush(
    orderId: Long,
    targetPaymentId: Long?,
    transactionId: String?,
    pendingTransactionId: String,
    token: ShopDataScopeToken
) {
    // requireNotNull throws if targetPaymentId is null, and transactionId falls back to
    // pendingTransactionId.
    PaymentBackendCommands.recordPaidPush(
        orderId = orderId,
        paymentId = requireNotNull(targetPaymentId),
        transactionId = transactionId ?: pendingTransactionId,
        token = token
    )
}
