/*
 * Probes a target through the service's sync manager, throwing IllegalArgumentException if no
 * manager is set.
 */
package com.selvero.xyxpos.sync.order

private suspend fun probeDevicePresence(target: String) =
    requireNotNull(OrderSyncTaskService.syncManager).probeDevicePresence(target)
