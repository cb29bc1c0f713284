/*
 * Fills in refund staff on refunded payments from cashier or waiter refund/cancel process records
 * with the same shop, order and timestamp. Processes are filtered and grouped once, then each
 * payment is looked up, and a copy is returned only where one operator is found.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource

/**
 * Null or unrecognized sources fall to the else branch and count as non-staff.
 */
fun isStaffRefundProcessSource(source: String?): Boolean {
    return when (ShopScanConfigSource.fromValue(source)) {
        ShopScanConfigSource.CASHIER,
        ShopScanConfigSource.WAITER,
        -> true

        else -> false
    }
}

fun restoreOrderRefundActors(
    payments: List<OrderPaymentEntity>,
    processes: List<OrderProcessEntity>,
    shopId: Long,
): List<OrderPaymentEntity> {
    // Zero or negative shop ids throw IllegalArgumentException.
    require(shopId > 0L)
    // Staff refund/cancel processes grouped by order and creation time; a group yields an actor
    // only when exactly one valid operator id is recorded for it.
    val refundProcessesByOrderTime = processes.asSequence()
        .filter { process ->
            process.deptId == shopId &&
                process.orderId != null &&
                !process.createTime.isNullOrBlank() &&
                isStaffRefundProcessSource(process.operationSource) &&
                (process.processType == OrderProcessType.REFUND.remoteValue ||
                    process.processType == OrderProcessType.CANCEL_ORDER.remoteValue)
        }
        .groupBy { process -> process.orderId to process.createTime }
        .mapValues { (_, orderTimeProcesses) ->
            val actorIds = orderTimeProcesses
                .map { process -> process.operatorId?.takeIf { it > 0L } }
                .distinct()
                .singleOrNull() ?: return@mapValues null
            // Blank names are dropped first, so "Ann", "", "Ann" yields "Ann"; two different names
            // leave the name null but keep the id.
            val actorNames = orderTimeProcesses
                .mapNotNull { process -> process.operatorName?.takeIf { it.isNotBlank() } }
                .distinct()
                .singleOrNull()
            // Reached only with one non-null id; ids 5 and null give two distinct values, so the
            // group maps to null.
            actorIds to actorNames
        }

    return payments.map { payment ->
        if (
            payment.deptId != shopId ||
            PayStatus.fromValue(payment.payStatus) != PayStatus.REFUND ||
            payment.refundStaffId != null
        ) {
            // Other shops' payments, non-refunds and payments already carrying a refund staff id
            // pass through as the same instances.
            return@map payment
        }
        // A refunded payment is matched to the process created at its update time.
        val actor = refundProcessesByOrderTime[payment.orderId to payment.updateTime]
            ?: return@map payment
        payment.copy(
            refundStaffId = actor.first,
            refundStaffName = actor.second,
        )
    }
}
