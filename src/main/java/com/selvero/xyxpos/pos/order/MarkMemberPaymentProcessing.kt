/*
 * Calls OrderUtil.markPaymentProcessing for a member payment order and stores the returned session
 * handle in a shared, non-null reference that the caller also holds.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.data.payment.OrderPaymentRequestAmountMode
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionHandle
import com.selvero.xyxpos.core.util.OrderUtil

import java.math.BigDecimal

import kotlin.jvm.internal.Ref

internal suspend fun markMemberPaymentProcessing(
    paymentSession: Ref.ObjectRef<OrderPaymentSessionHandle>,
    memberPaymentOrderId: Long,
    payAmount: BigDecimal,
    selectedEraseConfigIdState: MutableState<Long?>
) {
    // Unlike the dialog variant, the amount mode is always WITHIN_REMAINING, and the erase config
    // id is read once from the state, so it may be null.
    paymentSession.element = OrderUtil.markPaymentProcessing(
        orderId = memberPaymentOrderId,
        requestedAmount = payAmount,
        amountMode = OrderPaymentRequestAmountMode.WITHIN_REMAINING,
        selectedEraseConfigId = selectedEraseConfigIdState.value
    )
}
