/*
 * Adapts recordDevicePurposeAssignment into a one-argument suspending callback, fixing the
 * activity, shop token and config so that only the remote device info varies per call.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig

internal class DeviceAssignmentApplyLocalConfigVerifiedBindingSubmit(
    private val activity: DeviceAssignmentActivity,
    private val shopToken: ShopDataScopeToken,
    private val config: SyncLocalDeviceConfig
) : suspend (DeviceRemoteInfo) -> Unit {
    override suspend fun invoke(remoteInfo: DeviceRemoteInfo) {
        recordDevicePurposeAssignment(activity, shopToken, remoteInfo, config)
    }
}
