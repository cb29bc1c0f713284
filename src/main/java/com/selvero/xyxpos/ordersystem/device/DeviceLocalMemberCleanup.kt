/*
 * Removes one device serial from the runtime roster, the binding and online stores, pending type
 * uploads and the device directory, then notifies directory listeners. The shop data scope token
 * is checked up front and passed to each scoped step.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

/** 从本机各存储中移除指定成员设备的记录。 */
object DeviceLocalMemberCleanup {
    suspend fun remove(context: Context, token: ShopDataScopeToken, sn: String) {
        require(sn.isNotBlank())
        ShopDataScope.requireUnchanged(token)
        OrderSyncTaskService.forgetDeviceRuntime(sn)
        DeviceRuntimeRosterStore.remove(context, token, setOf(sn))
        // The binding and online-store removals run together under one unchanged-scope check.
        ShopDataScope.withUnchanged(token) {
            DeviceBindingStore.removeLocalDevice(context, sn)
            CoreDeviceOnlineStore.removeKnownDevice(context, sn)
        }
        // Every record whose sn matches is acknowledged; if none match, an empty list is passed.
        val acknowledged = DeviceTypeUploadStore.read(context, token).records.filter {
            it.getString("sn") == sn
        }
        DeviceTypeUploadStore.acknowledge(context, token, acknowledged)
        DeviceDirectoryRepository.removeDevices(token, setOf(sn))
        CoreDeviceDirectory.notifyChanged()
    }
}
