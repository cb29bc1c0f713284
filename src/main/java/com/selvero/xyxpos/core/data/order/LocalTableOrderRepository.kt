package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.desk.DeskRecordEntity

// 终态保持不变；否则按是否结算返回 SETTLE 或 PAY。
internal fun resolvePaymentCommittedLifecycleStatus(
    finalizeSettlement: Boolean,
    currentStatus: OrderLifecycleStatus
): OrderLifecycleStatus {
    if (currentStatus.isTerminal()) {
        return currentStatus
    }
    return if (finalizeSettlement) {
        OrderLifecycleStatus.SETTLE
    } else {
        OrderLifecycleStatus.PAY
    }
}

// 返回关联订单状态为 INIT 或 PAY 的桌台 ID。
internal fun resolveOrderedDeskIds(
    activeRecords: Collection<DeskRecordEntity>,
    orderStatusById: Map<Long, String?>
): Set<Long> {
    // Several records on one desk yield that desk ID once.
    return activeRecords.mapNotNull { record ->
        val deskId = record.deskId ?: return@mapNotNull null
        // Records with a missing, zero or negative order ID are skipped.
        val orderId = record.orderId?.takeIf { it > 0L } ?: return@mapNotNull null
        // Status is trimmed and matched ignoring case; a missing or unrecognised status never
        // matches, so the desk is dropped.
        val storedStatus = orderStatusById[orderId]?.trim()
        val status = OrderLifecycleStatus.entries.firstOrNull {
            it.storageValue.equals(storedStatus, ignoreCase = true)
        }
        deskId.takeIf {
            status in setOf(OrderLifecycleStatus.INIT, OrderLifecycleStatus.PAY)
        }
    }.toSet()
}
