/*
 * Waits for the first frame of the startup destination, then ensures the order sync manager exists
 * only if a shop is bound, and schedules recovery of its role. With no binding it logs and
 * returns; a null manager also ends it.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CoroutineScope

/**
 * 等待首个启动页面帧后，若已绑定门店则确保主从管理器就绪并安排角色恢复。
 */
internal class FirstFrameManagerStart : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		CoreFirstFrameGate.awaitStartupDestinationFrame()
		if (ShopDataScope.currentShopIdOrNull() == null) {
			CoreLogger.i("OrderSyncTaskService", "skip order background registry because shop binding is empty")
			return
		}
		val managerInstance = OrderSyncTaskService.ensureManager() ?: return
		OrderSyncTaskService.scheduleInitializedRoleRecovery(managerInstance)
	}
}
