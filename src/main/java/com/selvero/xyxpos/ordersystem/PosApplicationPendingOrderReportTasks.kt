package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.data.order.OrderReportQueue
import com.selvero.xyxpos.core.ui.topbar.PosTopBarSharedStateStore

/**
 * 待补报队列入口。
 *
 * 未上报订单数量会同步到顶部栏。
 */
internal suspend fun PosApplication.collectPendingOrderReportTasks() {
    // 持续订阅待上报订单，把数量同步到顶部恢复区提示。
    OrderReportQueue.pendingTasks.collectIsolated { tasks ->
        PosTopBarSharedStateStore.updateRecoveryTaskCount(tasks.size)
    }
}
