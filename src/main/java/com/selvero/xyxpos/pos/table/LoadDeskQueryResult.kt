/*
 * Loads desk data for the current shop after the database is initialized, and refuses to return it
 * if the shop changed meanwhile.
 */
package com.selvero.xyxpos.pos.table

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.DeskQueryResult
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.util.DeskInfoUtil

internal suspend fun loadDeskQueryResult(
    initialOrderRevision: Long,
    runtimeReloadTrigger: Int,
    orderRevision: Long
): DeskQueryResult {
    val token = ShopDataScope.captureToken()
    CoreDatabaseManager.awaitInitialized()
    // Only the first load (trigger 0, revision unchanged) uses the plain loader. For example,
    // trigger 1 or a new revision forces a cache refresh.
    val result = if (runtimeReloadTrigger == 0 && orderRevision == initialOrderRevision) {
        DeskInfoUtil.loadDeskQueryResultBlocking()
    } else {
        DeskInfoUtil.refreshDeskQueryCacheBlocking()
    }
    // The token is captured before any waiting, so a shop switch during the load throws here.
    ShopDataScope.requireUnchanged(token)
    return result
}
