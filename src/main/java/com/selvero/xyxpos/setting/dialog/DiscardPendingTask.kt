package com.selvero.xyxpos.setting.dialog

import com.selvero.xyxpos.core.data.order.OrderReportPendingTask
import com.selvero.xyxpos.core.data.order.OrderReportQueue
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/** 丢弃单条待处理任务并返回最终状态。 */
internal fun discardPendingTask(
    task: OrderReportPendingTask,
    runtime: ShopDataScopeToken
): Boolean = OrderReportQueue.discardPendingTask(task.orderId, runtime)
