/*
 * Runs reportTargetWithClaim for one target and discards its outcome, so callers see only
 * completion or an exception.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun GoodsInventoryReportManager.goodsInventoryReportTargetWithClaim(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    target: Pair<String, Long>,
    rerun: String,
) {
    // rerun fills the slot that reportDirtyTaskOutcome fills with trigger.
    reportTargetWithClaim(
        database,
        token,
        target,
        rerun,
    )
}
