/*
 * Recomputes this device's KDS responsibilities and bound stall ids, stores them on the manager,
 * then refreshes the KDS work registry from the manager's peers.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

internal fun OrderSyncTaskService.recoverLocalKdsWork(
    request: DeviceControlRequestContext,
    manager: MasterSlaveSyncManager,
) {
    request.requireCurrent()
    // Unlike the sibling recoveries, a missing context or config throws IllegalArgumentException
    // here instead of returning.
    val context = requireNotNull(applicationContext)
    val config = requireNotNull(localConfig)
    val responsibilities = resolveLocalKdsResponsibilities(context, config)
    val boundStallIds = resolveLocalKdsBoundStallIds(context, config)
    request.requireCurrent()
    manager.updateLocalKdsWork(responsibilities, boundStallIds)
    refreshKdsWorkRegistry(context, config, manager.peers)
}
