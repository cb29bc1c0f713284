/*
 * Runs the claim-then-report flow for one target by calling reportTargetWithClaim and returns its
 * outcome unchanged.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * 对单个目标执行认领后的上报。
 * 返回 InventoryReportOutcome：该目标的上报结果。
 */
internal suspend fun GoodsInventoryReportManager.reportDirtyTaskOutcome(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    target: Pair<String, Long>,
    trigger: String,
): InventoryReportOutcome {
    // target is the (targetType, targetId) key built in mergeDirtyGroups, and trigger is passed
    // through as given.
    return reportTargetWithClaim(
        database,
        token,
        target,
        trigger,
    )
}
