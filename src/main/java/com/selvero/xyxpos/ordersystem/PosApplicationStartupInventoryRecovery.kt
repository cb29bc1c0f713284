/*
 * Resumes inventory broadcasting and reporting after the startup frame, a six-second delay, a
 * committed device assignment and database initialization. It then dispatches one asynchronous
 * report scoped to the captured shop token.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.ordersystem.device.awaitCommittedDeviceAssignment
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * 启动态订单系统的库存恢复承载。
 *
 * 该文件负责延后恢复底层库存广播和 scoped 库存上报。
 */
internal suspend fun PosApplication.recoverInventoryReport() {
    CoreFirstFrameGate.awaitStartupDestinationFrame()
    // This delay is cancellable, so cancelling the caller here ends recovery before anything is
    // initialized.
    delay(6000L)
    awaitCommittedDeviceAssignment(this)
    CoreDatabaseManager.awaitInitialized()

    // 底层库存广播和库存上报都是后台恢复工作，不能抢占首页首次渲染。
    GoodsInventoryReportManager.initialize()

    // A null token or any non-cancellation failure returns early, after initialize has already
    // run. In that case no report is dispatched.
    val shopScope = runCatching {
        ShopDataScope.captureToken()
    }.onFailure { error ->
        // 协程取消必须继续向上传递，其余失败直接跳过恢复。
        if (error is CancellationException) throw error
    }.getOrNull() ?: return

    // 启动恢复不等待上报完成，但必须带上当前门店范围。
    GoodsInventoryReportManager.dispatchAndReportInventoryChangedAsync(
        CoreDatabaseManager.getDatabase(),
        "app_start_recovery",
        shopScope,
    )
}
