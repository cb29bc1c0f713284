/*
 * Reports dirty inventory rows once per distinct target. It starts one coroutine per target in the
 * receiver scope and folds their outcomes into a single result.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * 按目标分组并发上报，依次合并各目标的结果。
 */
internal suspend fun CoroutineScope.mergeDirtyGroups(
    rows: List<GoodsInventoryEntity>,
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    trigger: String,
): InventoryReportOutcome {
    // Only the distinct (targetType, targetId) keys are used, and groupBy keeps first-seen order.
    // For example, two rows for A and one for B give two tasks, A then B. Empty rows start nothing
    // and return CONFIRMED.
    return rows.groupBy { it.targetType to it.targetId }
        .keys
        .map { target ->
            async {
                // Results are awaited in key order, and a task that throws rethrows from await,
                // which ends the fold.
                GoodsInventoryReportManager.reportDirtyTaskOutcome(
                    database = database,
                    token = token,
                    target = target,
                    trigger = trigger,
                )
            }
        }
        .fold(InventoryReportOutcome.CONFIRMED) { acc, next ->
            acc.merge(next.await())
        }
}
