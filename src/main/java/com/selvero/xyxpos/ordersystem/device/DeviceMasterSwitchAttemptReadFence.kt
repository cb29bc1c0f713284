/*
 * Function object returning the master fence token, read afresh from the captured control request
 * context on each invocation.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken

internal class DeviceMasterSwitchAttemptReadFence(
    private val request: DeviceControlRequestContext
) : () -> SyncLeaderFenceToken {
    override fun invoke(): SyncLeaderFenceToken = request.readMasterFence()
}
