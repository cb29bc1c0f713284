/*
 * Checks, before a payment starts, that the order exists in the current shop, is neither closed
 * unsettled nor already paid, and still owes exactly what the caller will charge. Any failure
 * throws IllegalStateException with a message.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderPaymentSummaryPolicy
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.util.OrderUtil

import java.math.BigDecimal

internal suspend fun requireOrderCanPay(
    orderId: Long,
    repository: SelfPaymentRepository,
    requestedAmount: BigDecimal,
): OrderInfoEntity {
    // The shop token is re-checked after each database read, so a shop switch during the checks
    // aborts them rather than mixing data from different shops.
    val token = ShopDataScope.captureToken()
    val order = OrderUtil.loadOrderById(orderId)
        ?: error("订单不存在")
    ShopDataScope.requireUnchanged(token)
    val lifecycleStatus = OrderLifecycleStatus.fromStorageValue(order.orderStatus)
    if (SelfPaymentLifecyclePolicy.isClosedWithoutSettlement(lifecycleStatus)) {
        error("订单已取消")
    }
    val paymentSummary = OrderPaymentSummaryPolicy.summarize(
        payments = repository.database.orderPaymentDao().getByOrderId(
            orderId = orderId,
            shopId = token.shopId,
        ),
        payableAmount = order.payAmount ?: order.settleAmount ?: order.totalAmount ?: BigDecimal.ZERO,
    )
    ShopDataScope.requireUnchanged(token)
    if (SelfPaymentLifecyclePolicy.isAlreadyPaid(lifecycleStatus, paymentSummary)) {
        error("订单已支付")
    }
    val remainingAmount = SelfPaymentLifecyclePolicy.remainingAmount(
        payable = order.payAmount ?: order.settleAmount ?: order.totalAmount ?: BigDecimal.ZERO,
        payment = paymentSummary,
    )
    if (remainingAmount <= BigDecimal.ZERO) {
        error("订单无需支付")
    }
    // Example: a remainder of 50.00 against a request of 50.00 passes, while any gap at or above
    // the epsilon means the order changed after the page opened.
    if (remainingAmount.subtract(requestedAmount).abs() >= SelfPaymentRepository.PAYMENT_AMOUNT_EPSILON) {
        error("订单金额已变化，请重新进入支付页")
    }
    return order
}
