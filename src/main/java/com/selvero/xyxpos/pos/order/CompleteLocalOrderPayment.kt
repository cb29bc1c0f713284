/*
 * Forwards a finished local payment to OrderUtil.completeOrderPayment, passing the order, the
 * optional desk, the chosen shop pay channel, the channel lookup map, the paid amount and the
 * change.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.util.OrderUtil

import java.math.BigDecimal

internal suspend fun completeLocalOrderPayment(
    dialogOrderId: Long,
    currentDeskId: Long?,
    currentPaymentDialogMethod: ShopPayChannelEntity,
    payChannelMap: Map<Long, PayChannelEntity>,
    payAmount: BigDecimal,
    changeAmount: BigDecimal
) {
    // A null desk id is passed through as is, and the payment source is always
    // PaymentRequestSource.POS, so callers cannot set it.
    OrderUtil.completeOrderPayment(
        orderId = dialogOrderId,
        deskId = currentDeskId,
        paymentMethod = currentPaymentDialogMethod,
        payChannelMap = payChannelMap,
        amount = payAmount,
        changeAmount = changeAmount,
        paymentSource = PaymentRequestSource.POS
    )
}
