/*
 * Looks up the saved session by order id alone, with no shop id, and passes the call straight to
 * the shared store.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore

/**
 * 读取订单已保存的在线支付待处理会话。
 *
 * @param orderId 当前客户订单主键。
 * @return 该订单已保存的在线支付会话；不存在时返回 null。
 */
internal fun SelfPaymentRepository.loadQrisPendingSession(orderId: Long): QrisPendingSession? {
    return QrisPendingSessionStore.load(orderId)
}
