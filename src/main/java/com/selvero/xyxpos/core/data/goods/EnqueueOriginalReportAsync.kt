/*
 * Runs one scan that reports dirty inventory snapshots for a shop token, between a started trace
 * event and an exited trace event. Scan failures are logged and not thrown, so the caller keeps
 * going, and the exited event is recorded on every path.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun enqueueOriginalReportAsync(
    flow: CoreFlowTrace,
    trigger: String,
    shopToken: ShopDataScopeToken,
    database: CoreRoomDatabase
) {
    flow.event("inventory.async_sync.started", "trigger=$trigger token=$shopToken")
    try {
        try {
            // 扫描失败不向外抛出，但必须记录日志，保留原因。
            GoodsInventoryReportManager.reportDirtySnapshots(database, trigger, shopToken)
        } catch (cancelled: CancellationException) {
            // If this coroutine was itself cancelled, ensureActive rethrows here. A cancellation
            // that came only from inside the scan is logged and swallowed.
            coroutineContext.ensureActive()
            CoreLogger.e("GoodsInv", "库存扫描单轮取消，保留原责任 trigger=$trigger token=$shopToken", cancelled)
        } catch (e: Exception) {
            CoreLogger.e("GoodsInv", "库存扫描失败，保留原责任 trigger=$trigger token=$shopToken", e)
        }
    } finally {
        flow.event("inventory.async_sync.exited", "trigger=$trigger token=$shopToken")
    }
}
