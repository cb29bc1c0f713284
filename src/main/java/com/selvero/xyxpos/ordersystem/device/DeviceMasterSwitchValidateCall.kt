/*
 * Suspend function object that forwards each targetSn it receives to the captured coordinator's
 * validate method.
 */
package com.selvero.xyxpos.ordersystem.device

internal class DeviceMasterSwitchValidateCall(
    private val coordinator: DeviceMasterSwitchCoordinator
) : suspend (String) -> Unit {
    override suspend fun invoke(
        targetSn: String
    ) {
        coordinator.validate(targetSn)
    }
}
