/*
 * Filters remote order pushes in two calls. resolveCandidateOrderId picks the shown, still-open
 * current order that the push refers to. resolveNoticeStatus then checks that candidate's freshly
 * read status and returns it only if it is terminal and did not come from this device's own settle
 * or cancel.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus

/**
 * 远端推送收到后按本地生命周期状态二次确认，避免远端消息误触发终结提示。
 */
internal object RemoteOrderTerminalNoticePolicy {

    /**
     * 仅当当前订单正在展示且尚未终结，并且与远端变更订单一致（或远端未指明订单）时返回候选订单 ID。
     */
    fun resolveCandidateOrderId(
        remoteChangedOrderId: Long?,
        currentOrderId: Long?,
        displayedOrderId: Long?,
        displayedLifecycleStatus: OrderLifecycleStatus,
    ): Long? {
        val candidateOrderId = currentOrderId?.takeIf { it > 0L } ?: return null
        // A null displayed ID never equals the positive candidate, so nothing is returned until
        // that order is on screen.
        if (displayedOrderId != candidateOrderId || displayedLifecycleStatus.isTerminal()) return null
        return candidateOrderId.takeIf { remoteChangedOrderId == null || remoteChangedOrderId == candidateOrderId }
    }

    /**
     * 远端通知首先要命中当前订单，其次本地重新读取确认确实已进入终结状态；本机发起的结算或取消不再提示。
     */
    fun resolveNoticeStatus(
        candidateOrderId: Long,
        currentOrderId: Long?,
        latestLifecycleStatus: OrderLifecycleStatus?,
        localSettlementOrderId: Long? = null,
        localCancellationOrderId: Long? = null,
    ): OrderLifecycleStatus? {
        if (candidateOrderId <= 0L || currentOrderId != candidateOrderId) return null
        // Only the exact local pairing is suppressed; a local settle ID combined with a CANCEL
        // status falls through to the terminal check.
        if (localSettlementOrderId == candidateOrderId && latestLifecycleStatus == OrderLifecycleStatus.SETTLE) {
            return null
        }
        if (localCancellationOrderId == candidateOrderId && latestLifecycleStatus == OrderLifecycleStatus.CANCEL) {
            return null
        }
        return latestLifecycleStatus?.takeIf { it.isTerminal() }
    }
}
