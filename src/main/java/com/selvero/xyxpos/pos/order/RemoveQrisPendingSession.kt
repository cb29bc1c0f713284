/*
 * Deletes a QRIS pending record keyed by shop id, local order id and remote payment id.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore

/**
 * 按 shopId、本地订单 ID 与远端支付 ID 移除待支付记录。
 */
fun removeQrisPendingSession(pending: QrisPendingSession, localOrderId: Long) {
    QrisPendingSessionStore.remove(
        pending.shopId,
        localOrderId,
        requireNotNull(pending.remotePayment.id)
    )
}
