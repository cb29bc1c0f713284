/*
 * Captures the request context and local runtime state under which a device topology upload began,
 * so later steps can confirm that nothing has shifted. requireCurrent throws once the device is no
 * longer the ready host for the same shop binding, or once a master handoff is reserved.
 * sameProducerAs tells whether two origins come from the same producer and master.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLocalRuntimeState
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

class DeviceTopologyUploadOrigin(
    val request: DeviceControlRequestContext,
    val runtime: SyncLocalRuntimeState
) {
    fun requireCurrent() {
        request.requireCurrent()
        ShopDataScope.requireUnchanged(request.token)
        val current = OrderSyncTaskService.currentLocalRuntimeState()
        // All seven conditions must hold. A null current state, a null isHost, or any mismatch
        // with the token's shop id and generation, or with the captured sn and master revision,
        // raises MASTER_ROLE_CHANGED.
        current
            ?.takeIf {
                it.isHost == true &&
                    it.roleReady &&
                    it.shopId == request.token.shopId &&
                    it.bindingGeneration == request.token.generation &&
                    it.sn == runtime.sn &&
                    it.masterRevision == runtime.masterRevision &&
                    DeviceIdentifierUtils.cachedDeviceSn() == runtime.sn
            } ?: error("MASTER_ROLE_CHANGED origin=$runtime current=$current")
        // isReserved is optional, and when it is absent the switch check is skipped. Only a
        // reservation reporting true aborts. Because this runs after the role check, a role change
        // is reported first.
        MasterBusinessHandoff.isReserved?.takeIf { it() }?.let {
            error("MASTER_SWITCH_IN_PROGRESS")
        }
    }

    /**
     * Of the runtimes, only sn and master revision are compared, alongside the requests' own
     * producer test. Other runtime fields, such as shop id, are not compared here.
     */
    fun sameProducerAs(other: DeviceTopologyUploadOrigin): Boolean =
        request.sameProducerAs(other.request) &&
            runtime.sn == other.runtime.sn &&
            runtime.masterRevision == other.runtime.masterRevision
}
