/*
 * Loads one owner's inventory locks under a shop token, freezes them into a snapshot and
 * dispatches that snapshot as a task, returning the result of the dispatch. Cancellation is
 * rethrown, and other dispatch failures are logged as warnings and returned as a failed Result.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

internal suspend fun dispatchInventoryLockChangedSafely(
    expectedShopToken: ShopDataScopeToken?,
    ownerId: String,
    trigger: String
): Result<Unit> {
    // A failure to capture the token or to load the locks is thrown to the caller instead of being
    // folded into the returned Result, because runCatching covers only the dispatch.
    val token = expectedShopToken ?: ShopDataScope.captureToken()
    // 数据库查询在作用域内完成，这里取得的数据先冻结，再在作用域外发送。
    val locks = ShopDataScope.withUnchanged(token) {
        GoodsInventoryManager.loadOwnerLocks(ownerId, token)
    }
    return runCatching {
        GoodsInventoryReportManager.dispatchInventoryLockSnapshot(
            GoodsInventoryReportManager.InventoryLockDispatchTask(
                trigger,
                ownerId,
                freezeInventoryLockSnapshot(locks),
                token
            )
        )
    }.onFailure { throwable ->
        if (throwable is CancellationException) throw throwable
        CoreLogger.w("GoodsInv", "inventory lock message dispatch failed trigger=$trigger owner=$ownerId: ${throwable.message}")
    }
}
