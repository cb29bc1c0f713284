/*
 * Forwards a QRIS terminal result for one order payment to peers through
 * RealDataPushPaymentHandler.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.payment.QrisPaymentTerminalResult
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

private suspend fun dispatchPeers(
    shopId: Long,
    orderId: Long,
    targetPaymentId: Long?,
    transactionId: String?,
    pendingTransactionId: String,
    terminalResult: QrisPaymentTerminalResult,
    token: ShopDataScopeToken
) {
    // A null targetPaymentId is passed on unchanged, while a null transactionId falls back to
    // pendingTransactionId, so the call always gets a non-null transaction id.
    RealDataPushPaymentHandler.dispatchPaymentResultToPeers(
        shopId = shopId,
        orderId = orderId,
        paymentId = targetPaymentId,
        transactionId = transactionId ?: pendingTransactionId,
        result = terminalResult,
        scopeToken = token
    )
}
