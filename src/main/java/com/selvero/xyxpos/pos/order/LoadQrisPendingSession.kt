/*
 * Looks up the stored QRIS pending-payment record for a local order id, or null if none is
 * returned.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore

/**
 * 读取当前订单的 QRIS 待支付记录。
 */
fun loadQrisPendingSession(localOrderId: Long): QrisPendingSession? {
    return QrisPendingSessionStore.load(localOrderId)
}
