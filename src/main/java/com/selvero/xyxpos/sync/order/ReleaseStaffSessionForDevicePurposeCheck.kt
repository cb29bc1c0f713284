/*
 * Returns a lambda that, on every call, asks the order sync service whether the captured purpose
 * and device type are still current.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.device.CoreDevicePurposeSnapshot
import com.selvero.xyxpos.sync.model.SyncDeviceType

internal fun releaseStaffSessionForDevicePurposeCheck(
    purpose: CoreDevicePurposeSnapshot,
    type: SyncDeviceType
): () -> Boolean {
    return { OrderSyncTaskService.releaseStaffSessionForDevicePurposeIsCurrent(purpose, type) }
}
