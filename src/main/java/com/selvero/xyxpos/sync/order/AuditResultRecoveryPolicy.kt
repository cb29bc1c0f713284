/*
 * Groups two pure checks for audit result recovery: matching a reported status to a terminal
 * outcome that agrees with the approval flag, and deciding whether a result came from another
 * device.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderApprovalStatus

object AuditResultRecoveryPolicy {
    /** 仅当状态为终态且审核通过与否与 approved 一致时返回该状态，否则返回 null。 */
    fun resolveTerminalStatus(status: String?, approved: Boolean): OrderApprovalStatus? =
        OrderApprovalStatus.fromValue(status)?.takeIf { it.isTerminal }?.takeIf { it.approved == approved }

    /** 源设备与本机 sn 均非空且不同时才入队。 */
    fun shouldEnqueueForSource(sourceSn: String?, localSn: String?): Boolean {
        // Trimming makes null, blank and whitespace-only sns count as empty, so they never trigger
        // enqueueing.
        val source = sourceSn.orEmpty().trim()
        val local = localSn.orEmpty().trim()
        return source.isNotEmpty() && local.isNotEmpty() && source != local
    }
}
