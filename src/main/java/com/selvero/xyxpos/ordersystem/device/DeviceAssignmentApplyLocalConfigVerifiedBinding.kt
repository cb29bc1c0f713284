/*
 * Loads the activity's stored device binding, turning an absent binding into
 * DeviceAuthoritativeUnboundException.
 */
package com.selvero.xyxpos.ordersystem.device

internal class DeviceAssignmentApplyLocalConfigVerifiedBinding(
    private val activity: DeviceAssignmentActivity
) : suspend () -> DeviceRemoteInfo {
    override suspend fun invoke(): DeviceRemoteInfo {
        // A null load is treated as unbound rather than returned.
        return DeviceBindingStore.load(activity)
            ?: throw DeviceAuthoritativeUnboundException("当前 token 没有已绑定设备")
    }
}
