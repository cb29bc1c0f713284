/*
 * Runs the queue's clear of pending tasks inside ShopDataScope.withUnchanged for the given token
 * and returns the resulting Boolean as the success flag.
 */
package com.selvero.xyxpos.setting.dialog

import com.selvero.xyxpos.core.data.order.OrderReportQueue
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/** 清空全部本地待处理任务并返回最终状态。 */
internal fun clearPendingTasksSuccess(runtime: ShopDataScopeToken): Boolean {
    return ShopDataScope.withUnchanged(runtime) {
        OrderReportQueue.clearPendingTasks(runtime)
    }
}
