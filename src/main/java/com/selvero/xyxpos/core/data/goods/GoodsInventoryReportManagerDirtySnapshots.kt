/*
 * Runs one dirty-inventory report pass for the current shop on the host device. It checks the host
 * role and the shop token, loads the dirty rows, and then hands them to mergeDirtyGroups.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreFlowTrace
import kotlinx.coroutines.supervisorScope

/**
 * 仅主机执行：加载当前店铺的脏库存行，在 supervisorScope 中按目标并发上报，
 * 单个目标失败不会取消其他目标。
 */
internal suspend fun GoodsInventoryReportManager.goodsInventoryReportDirtySnapshots(
    token: ShopDataScopeToken,
    database: CoreRoomDatabase,
    trigger: String,
): InventoryReportOutcome {
    // A null or false host check returns WAITING before the token check or any database read.
    if (OrderSyncBridge.isHostProvider?.invoke() != true) return InventoryReportOutcome.WAITING
    ShopDataScope.requireUnchanged(token)
    // Rows are loaded only after the token check has returned.
    val rows = GoodsInventoryManager.loadDirtyEntities(database, token)
    CoreFlowTrace.current()?.event(
        "inventory.async_sync.dirty_loaded",
        "token=$token entities=$rows",
    )
    // The call returns only after every target coroutine started inside this scope has finished.
    return supervisorScope { mergeDirtyGroups(rows, database, token, trigger) }
}
