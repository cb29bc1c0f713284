/*
 * Suspend callback that waits for the listed peers to converge on the committed master fence token
 * for a given control request, then logs a confirmation.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken

internal class DeviceMasterSwitchScheduleConfirmation(
    private val peers: List<String>,
    private val committed: SyncLeaderFenceToken
) : suspend (DeviceControlRequestContext) -> Unit {
    override suspend fun invoke(request: DeviceControlRequestContext) {
        // The requireCurrent, local fence read and PING probe helpers are all bound to the same
        // control request passed to this call.
        awaitMasterSwitchConvergence(
            peers = peers,
            expected = committed,
            requireCurrent = DeviceMasterSwitchScheduleRequireCurrent(request),
            readLocalFence = DeviceMasterSwitchScheduleReadFence(request),
            probe = DeviceMasterSwitchSchedulePing(request)
        )
        // Reached only when awaitMasterSwitchConvergence returns normally, since an exception from
        // it skips the log.
        CoreLogger.i(
            "DeviceMasterSwitch",
            "切主成员均已确认 committed=$committed peers=$peers"
        )
    }
}
