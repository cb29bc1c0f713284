/*
 * Builds an order's settlement snapshot from its payment rows after requiring every row to belong
 * to the given shop and order. Paid rows not targeted by a refund become lines, and terminal rows
 * plus refund targets form the excluded id set.
 */
@file:JvmName("OrderPaymentSettlementSnapshotKt")

package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.payment.PayStatus
import java.math.BigDecimal

/**
 * 由订单的全部收款记录构建结算快照：已支付且未被退款的记录成为结算行，终态记录与退款目标记录计入排除集合。
 */
internal fun buildOrderPaymentSettlementSnapshot(
    shopId: Long,
    orderId: Long,
    payments: List<OrderPaymentEntity>,
): OrderPaymentSettlementSnapshot {
    require(shopId > 0 && orderId > 0)
    payments.forEach { payment ->
        require(payment.deptId == shopId && payment.orderId == orderId) { "收款缓存支付记录身份不匹配" }
    }
    // Ids of payments that some REFUND row points to through targetId.
    val terminateIds = payments
        .filter { payment -> PayStatus.fromValue(payment.payStatus) === PayStatus.REFUND }
        .mapNotNull { payment -> payment.targetId }
        .toSet()
    val paymentIdsToRemove = payments
        .filter { payment -> PayStatus.fromValue(payment.payStatus)?.isTerminal == true }
        .mapNotNull { payment -> payment.id }
        .toSet() + terminateIds
    // Example: row 1 PAID and row 2 REFUND targeting 1 yield no lines and exclude 1, plus 2 if
    // REFUND counts as terminal.
    val lines = payments
        .filter { payment ->
            PayStatus.fromValue(payment.payStatus) === PayStatus.PAID && payment.id !in terminateIds
        }
        .map { payment ->
            OrderSettlementPaymentLine(
                paymentId = payment.id,
                label = payment.payTypeName.orEmpty(),
                amount = payment.totalAmount ?: BigDecimal.ZERO,
                channelCode = payment.payType,
            )
        }
    return OrderPaymentSettlementSnapshot(lines, paymentIdsToRemove)
}
