/*
 * Builds the activation screen's business-recovery decision from a fresh order-sync runtime
 * snapshot, checking the shop data scope token before each step and before returning, so a scope
 * change partway through is caught before the decision is used.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.recovery.BusinessRecoveryDecision

internal suspend fun ActivationActivity.decideBusinessRecovery(
    token: ShopDataScopeToken
): BusinessRecoveryDecision {
    ShopDataScope.requireUnchanged(token)
    OrderSyncBridge.refreshSyncPeers()
    val snapshot = OrderSyncTaskService.loadRuntimeSnapshot(this)
    // Checked again after the snapshot load, so a snapshot taken under an outdated scope never
    // reaches the coordinator.
    ShopDataScope.requireUnchanged(token)
    val decision = ActivationBusinessRecoveryCoordinator.decide(snapshot)
    ShopDataScope.requireUnchanged(token)
    CoreLogger.i(
        "ActivationActivity",
        "activation recovery waiting action=${decision.action} master=${decision.masterSn}"
    )
    return decision
}
