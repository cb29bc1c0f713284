/*
 * Releases the staff session tied to the local device type under the request token; without a
 * local config it does nothing.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

internal suspend fun OrderSyncTaskService.releaseDevicePurposeSession(
    request: DeviceControlRequestContext,
) {
    request.requireCurrent()
    val config = localConfig ?: return
    releaseStaffSessionForDevicePurpose(
        config.deviceType,
        request.token,
    )
}
