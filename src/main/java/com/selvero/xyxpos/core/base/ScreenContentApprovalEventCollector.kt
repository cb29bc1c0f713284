/*
 * Decides, for each combined value of event, pending count and readiness, whether to open the
 * approval dialog. An auto-open event that passes the shared gate takes priority and clears the
 * startup token. Otherwise a stored startup token opens the full list once, but only if the shop
 * scope and login session still match it.
 */
package com.selvero.xyxpos.core.base

import com.selvero.xyxpos.core.data.order.OrderApprovalAutoOpenEvent
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.ui.topbar.PosTopBarApprovalDialogBridge

/**
 * 接收组合好的三元组（事件 / 待审批数量 / 启动快照已就绪），执行自动弹窗/启动兜底逻辑。
 */
internal class ScreenContentApprovalEventCollector(
    private val activity: BasePosActivity
) : suspend (Triple<OrderApprovalAutoOpenEvent?, Int, Boolean>) -> Unit {

    override suspend fun invoke(value: Triple<OrderApprovalAutoOpenEvent?, Int, Boolean>) {
        val event = value.first
        val pendingCount = value.second
        val startupSnapshotReady = value.third
        // When either switch is off, nothing is consumed: the event is not passed to the gate and
        // the startup token is kept for a later emission.
        if (!activity.autoOpenOrderApprovalDialogEnabled || !PosTopBarApprovalDialogBridge.isAutoOpenAllowed()) {
            return
        }
        // 自动弹窗事件自带稳定 eventId，先 tryConsume 同一事件只能被消费一次。
        val pendingEvent = event
        if (pendingEvent != null && BasePosActivity.approvalDialogAutoOpenGate.tryConsume(pendingEvent.eventId)) {
            // A consumed event replaces the startup fallback, so the token is cleared even when
            // single-batch mode skips the dialog.
            activity.startupApprovalListPending = null
            if (!activity.approvalDialogSingleBatchOnly) {
                activity.showApprovalDialog(pendingEvent.detailId)
            }
            return
        }
        // 兜底启动入口：启动快照就绪且仍有待审批时，消费启动待展示的列表。
        if (startupSnapshotReady && pendingCount > 0) {
            val startupToken = activity.startupApprovalListPending
                ?: return
            activity.startupApprovalListPending = null
            // The token pairs a shop token with a session id. If either differs now, the token
            // goes back to the gate's releaseStartup and no dialog opens.
            if (ShopDataScope.captureTokenOrNull() != startupToken.first ||
                PosStaffSession.loginSessionState.value?.sessionId != startupToken.second
            ) {
                BasePosActivity.approvalDialogAutoOpenGate.releaseStartup(startupToken.first, startupToken.second)
                return
            }
            if (!activity.approvalDialogVisible) {
                activity.showApprovalDialog(null)
            }
        }
    }
}
