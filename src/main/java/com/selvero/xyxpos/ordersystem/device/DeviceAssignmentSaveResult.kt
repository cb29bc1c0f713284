/*
 * Renames the local device. The code loads the editable sync config and checks the stored binding
 * against the current shop and hardware serial. It then applies the renamed config and returns
 * that config together with a renamed copy of the binding. A missing or rejected binding throws
 * IllegalStateException before anything is applied.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

internal suspend fun DeviceAssignmentActivity.buildSavedLocalConfigAndRemote(
    displayName: String
): Pair<SyncLocalDeviceConfig, DeviceRemoteInfo> {
    val currentConfig = OrderSyncTaskService.loadEditableLocalConfig(this)
    val updatedConfig = currentConfig.copy(displayName = displayName)
    val currentBinding = DeviceBindingStore.load(this)
        ?: error("本机绑定信息不存在")
    val hardwareSn = DeviceIdentifierUtils.getDeviceSn(this).trim()
    val bindingId = currentBinding.id
    // The stored binding must be bound, belong to the current shop and match this device's hardware SN.
    val trustedBinding = currentBinding.takeIf {
        it.bind == true &&
            bindingId != null &&
            bindingId > 0L &&
            it.deptId == ShopDataScope.currentShopIdOrNull() &&
            hardwareSn.isNotBlank() &&
            it.sn.trim() == hardwareSn
    } ?: error("当前设备绑定身份不完整")
    // This runs only after the binding check passes, so a rejected binding never reaches
    // applyLocalConfig.
    OrderSyncTaskService.applyLocalConfig(this, updatedConfig)
    return updatedConfig to trustedBinding.copy(name = displayName)
}
