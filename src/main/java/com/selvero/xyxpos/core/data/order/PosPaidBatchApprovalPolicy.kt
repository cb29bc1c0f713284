/*
 * Picks the order detail rows a payment approves: when the financial policy allows it, rows that
 * are requested and still INIT are returned as copies set to PASS with the auditor and time.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.payment.PaymentRequestSource

object PosPaidBatchApprovalPolicy {
    fun resolve(
        details: List<OrderInfoDetailEntity>,
        itemDetailIds: Set<Long>,
        orderId: Long,
        shopId: Long,
        source: PaymentRequestSource,
        fullyPaid: Boolean,
        auditorName: String,
        time: String,
    ): List<OrderInfoDetailEntity> {
        if (!OrderBatchFinancialPolicy.approvesPendingAfterPayment(source, fullyPaid)) return emptyList()
        require(orderId > 0L && shopId > 0L && time.isNotBlank())
        // Checks every row, not just the requested ones, so a single row from another order or
        // shop fails the whole call.
        require(details.all { it.orderId == orderId && it.deptId == shopId }) {
            "支付审核批次与订单或店铺不匹配"
        }
        return details.filter {
            it.id in itemDetailIds &&
                OrderApprovalStatus.fromValue(it.approveStatus) == OrderApprovalStatus.INIT
        }.map {
            it.copy(
                approveStatus = "PASS",
                auditName = auditorName,
                auditTime = time,
            )
        }
    }
}
