package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.payment.OrderPaymentRequestAmountMode
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionHandle
import com.selvero.xyxpos.core.util.OrderUtil
import java.math.BigDecimal

/**
 * Opens the local payment session for a member payment; the amount stays within the remaining
 * due.
 */
internal suspend fun beginLocalPaymentSession(
    orderId: Long,
    payAmount: BigDecimal,
    selectedEraseConfigId: Long?,
): OrderPaymentSessionHandle = OrderUtil.markPaymentProcessing(
    orderId = orderId,
    requestedAmount = payAmount,
    amountMode = OrderPaymentRequestAmountMode.WITHIN_REMAINING,
    selectedEraseConfigId = selectedEraseConfigId,
)

/** Resets the local payment session opened by beginLocalPaymentSession; null does nothing. */
internal suspend fun releaseLocalPaymentSession(session: Any?) {
    OrderUtil.resetPaymentProcessing(session as OrderPaymentSessionHandle?)
}
