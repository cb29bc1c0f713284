/*
 * Reports whether this device runs in waiter mode, judged only by the device type in the saved
 * sync configuration.
 */
package com.selvero.xyxpos.pos.device

import android.content.Context
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore

object PosDeviceMode {

    /**
     * 当前设备是否应按 waiter/客户端模式运行。
     *
     * 这里只信任持久化的同步配置角色，不使用 Build.MODEL 之类的硬件猜测。
     */
    fun isWaiterDevice(context: Context): Boolean {
        val appContext = context.applicationContext
        val store = SyncLocalConfigStore(appContext)
        // With no saved config the device is not a waiter, and load is never called.
        if (!store.hasSavedConfig()) {
            return false
        }
        return store.load(DeviceIdentifierUtils.defaultDeviceDisplayName()).deviceType == SyncDeviceType.WAITER
    }
}
