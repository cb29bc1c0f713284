/*
 * Completes a payment locally in two ordered steps. It marks the order's payment as processing and
 * keeps the returned session handle in a reference shared with the caller. It then records the
 * completed POS payment with the amount, change and channel.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.payment.OrderPaymentRequestAmountMode
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionHandle
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.util.OrderUtil
import java.math.BigDecimal
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class LocalResultPaymentCompletion(
    private val paymentSession: Ref.ObjectRef<OrderPaymentSessionHandle?>,
    private val dialogOrderId: Long?,
    private val payAmount: BigDecimal,
    private val amountMode: OrderPaymentRequestAmountMode,
    private val currentDeskId: Long?,
    private val currentPaymentDialogMethod: ShopPayChannelEntity?,
    private val payChannelMap: Map<Long, PayChannelEntity>,
    private val changeAmount: BigDecimal?,
    private val selectedEraseConfigId: MutableState<Long?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The erase config id is read when invoke runs, not when the object is built. The handle
        // goes into the shared reference before completion is attempted, so the caller still holds
        // it if completeOrderPayment throws.
        paymentSession.element = OrderUtil.markPaymentProcessing(
            orderId = dialogOrderId!!,
            requestedAmount = payAmount,
            amountMode = amountMode,
            selectedEraseConfigId = selectedEraseConfigId.value,
        )
        // The !! on the order id and the change amount throw NullPointerException if either is
        // null.
        OrderUtil.completeOrderPayment(
            orderId = dialogOrderId!!,
            deskId = currentDeskId,
            paymentMethod = currentPaymentDialogMethod,
            payChannelMap = payChannelMap,
            amount = payAmount,
            changeAmount = changeAmount!!,
            paymentSource = PaymentRequestSource.POS,
        )
    }
}
