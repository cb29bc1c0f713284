/*
 * Completes a QRIS payment through the activity's repository, either by confirming it directly or
 * by finalizing a pushed payment result.
 */
package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.core.data.payment.QrisPaymentResultEvent
import com.selvero.xyxpos.selforder.data.SelfQrisPaymentSession

private suspend fun completeQrisPaymentOnceAction(
    pushedEvent: QrisPaymentResultEvent?,
    activity: SelfPayTypeActivity,
    session: SelfQrisPaymentSession
) {
    // With no pushed event, confirm using the order id, amount and session.
    if (pushedEvent == null) {
        activity.repository.confirmQrisPayment(
            activity.orderId,
            activity.payAmount,
            session
        )
        return
    }

    // A pushed event must carry a payment id, or an IllegalStateException is thrown before
    // anything is finalized.
    val paymentId = checkNotNull(pushedEvent.paymentId) { "支付推送缺少支付编号" }
    activity.repository.finalizePushedQrisPayment(
        orderId = activity.orderId,
        amount = activity.payAmount,
        session = session,
        pushedShopId = pushedEvent.shopId,
        pushedPaymentId = paymentId
    )
}
