/*
 * Runs the follow-up work when this device gains or loses the serving role. It captures the shop
 * token once at the start, starts or stops the terminal-state sweep, and passes per-step lambdas
 * to runServingMasterChangeActions. Validation compares the token and the current host flag
 * against that captured state, and any step failure is logged with the step name.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.order.BackendOpenOrderRecoveryCoordinator
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderTerminalStateSweep
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.ordersystem.device.DeviceBackendHostReporter
import com.selvero.xyxpos.ordersystem.device.DeviceLocalUploadManager
import com.selvero.xyxpos.ordersystem.realdata.RealDataMqttRefreshService
import com.selvero.xyxpos.ordersystem.realdata.RealDataSyncService
import com.selvero.xyxpos.ordersystem.realdata.runServingMasterChangeActions
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

internal suspend fun PosApplication.handleServingRoleChanged(serving: Boolean) {
    val shopToken = ShopDataScope.captureToken()
    // The pending upload is scheduled when this device serves, or when a connected master SN
    // exists even though it does not serve.
    if (serving || OrderSyncTaskService.currentConnectedMasterSn() != null) {
        DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(this, true)
    }
    BackendOpenOrderRecoveryCoordinator.onServingRoleChanged(serving)
    // The sweep is bound to the token captured above, not to one read later.
    if (serving) OrderTerminalStateSweep.start(shopToken) else OrderTerminalStateSweep.stop()
    runServingMasterChangeActions(
        serving = serving,
        validate = {
            ShopDataScope.requireUnchanged(shopToken)
            check((OrderSyncTaskService.currentLocalIsHost() == true) == serving) { "serving master isHost changed during recovery shopToken=$shopToken" }
        },
        reconcilePush = { RealDataMqttRefreshService.reconcile(this@handleServingRoleChanged) },
        reportHost = { DeviceBackendHostReporter.schedule(this@handleServingRoleChanged, "serving_role_changed") },
        refreshApprovals = { OrderApproveQueueManager.refresh() },
        refreshMasterData = {
            val cloudConnected = CoreConnectivityMonitor.state.value.connected != false
            check(!cloudConnected ||
                RealDataSyncService.start(this@handleServingRoleChanged, trigger = "role_promotion")) {
                "角色提升主数据任务未被系统接收"
            }
        },
        failed = { step, error ->
            CoreLogger.e("AppStartupTrace", "主机职责收尾失败 step=$step serving=$serving shopToken=$shopToken", error)
        }
    )
}
