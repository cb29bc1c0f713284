/*
 * Calls OrderUtil.markPaymentProcessing for a dialog order and stores the returned session handle
 * in a shared, nullable reference that the caller also holds.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.data.payment.OrderPaymentRequestAmountMode
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionHandle
import com.selvero.xyxpos.core.util.OrderUtil

import java.math.BigDecimal

import kotlin.jvm.internal.Ref

internal suspend fun markDialogPaymentProcessing(
    paymentSession: Ref.ObjectRef<OrderPaymentSessionHandle?>,
    dialogOrderId: Long,
    payAmount: BigDecimal,
    amountMode: OrderPaymentRequestAmountMode,
    selectedEraseConfigIdState: MutableState<Long?>
) {
    // The amount mode comes from the caller, while the erase config id is the state's value at the
    // moment of the call; any handle already in the reference is overwritten.
    paymentSession.element = OrderUtil.markPaymentProcessing(
        orderId = dialogOrderId,
        requestedAmount = payAmount,
        amountMode = amountMode,
        selectedEraseConfigId = selectedEraseConfigIdState.value
    )
}
