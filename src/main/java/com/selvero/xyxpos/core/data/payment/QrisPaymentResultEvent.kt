/*
 * Records a QRIS payment's terminal outcome for one shop and order, tagged by sequence.
 */
package com.selvero.xyxpos.core.data.payment

data class QrisPaymentResultEvent(
    val sequence: Long,
    val shopId: Long,
    val orderId: Long,
    val paymentId: Long?,
    val transactionId: String?,
    val source: QrisSessionSource,
    val result: QrisPaymentTerminalResult
)
