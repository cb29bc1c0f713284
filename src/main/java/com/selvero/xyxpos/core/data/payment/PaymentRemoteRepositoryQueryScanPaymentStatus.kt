/*
 * Asks the backend for a scan payment's status with a blocking network call and requires a success
 * response. It then maps the returned transaction state to a query status. The raw body text goes
 * through CoreResponseBodyParser.requireSuccess. The "data" string is matched through
 * PaymentTransactionState.fromValue, so case and surrounding spaces do not matter. An unknown
 * value and REFUND both end in the same error.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.network.blockingGetNetwork

internal suspend fun PaymentRemoteRepository.queryScanPaymentStatusOnMaster(
    paymentProvider: String,
    transactionId: String
): ScanPaymentQueryStatus {
    // The query type comes from the provider, so one transaction id can be queried under different
    // types.
    val queryType = resolveScanPaymentQueryType(paymentProvider)
    val payloadBody = apiService.getQrisPayStatus(queryType, transactionId)
        .blockingGetNetwork()
        .string()
    val payload = CoreResponseBodyParser.requireSuccess(payloadBody)
    val paymentState = payload.body
        .getString("data")
        .let { value -> PaymentTransactionState.fromValue(value) }
        ?: error("扫码支付状态返回无效")
    // A refunded transaction is not a valid answer to a scan payment query
    val paymentStatus = when (paymentState) {
        PaymentTransactionState.PAY -> ScanPaymentQueryStatus.PAID
        PaymentTransactionState.WAIT -> ScanPaymentQueryStatus.WAITING
        PaymentTransactionState.EXPIRED -> ScanPaymentQueryStatus.EXPIRED
        PaymentTransactionState.REFUND -> error("扫码支付状态返回无效")
    }
    // This log runs only after the state has mapped, so invalid states throw before anything is
    // logged here.
    CoreLogger.network(
        "mPayment",
        "扫码支付状态查询返回 type=$queryType " +
            "invoiceNum=$transactionId " +
            "code=${payload.code} " +
            "ok=${payload.ok} " +
            "success=${payload.success} " +
            "paid=${paymentStatus == ScanPaymentQueryStatus.PAID} " +
            "msg=${payload.msg}"
    )
    return paymentStatus
}
