/*
 * Prepares the startup approval list on the activity, then combines the queue's auto-open events
 * and pending count with the activity's readiness flag and sends the result to the approval
 * collector.
 */
package com.selvero.xyxpos.core.base

import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine

/**
 * 负责两件事：
 *   1. 先调 `activity.prepareStartupApprovalList()` 准备启动期"待审批列表"；
 *   2. 用 `collectIsolated` 监听 `(autoOpenEvent, count, startupSnapshotReady)` 三元组，
 *      交给 [ScreenContentApprovalEventCollector] 处理自动弹窗与启动兜底。
 */
internal class ScreenContentStartupBlock(
    private val activity: BasePosActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.prepareStartupApprovalList()

        // combine emits only after all three flows have each emitted once. After that, it emits
        // again on any change, so every triple carries the latest values.
        collectIsolated(
            combine(
                OrderApproveQueueManager.autoOpenEvent,
                OrderApproveQueueManager.count,
                activity.startupApprovalListPresentationReady,
                ScreenContentApprovalEventCombiner()
            ),
            ScreenContentApprovalEventCollector(activity)
        )
    }
}
