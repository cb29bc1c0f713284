/*
 * Serves as a shared registry of device callbacks that other code installs, plus a change counter.
 * load delegates to loader and throws IllegalStateException until one is set; notifyChanged
 * increments revision for StateFlow collectors.
 */
package com.selvero.xyxpos.core.device

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CoreDeviceDirectory {
    private val changes = MutableStateFlow(0L)
    val revision: StateFlow<Long> = changes.asStateFlow()

    @Volatile var loader: (suspend (Boolean) -> List<CoreDeviceRuntimeInfo>)? = null
    @Volatile var discoveryAddresses: ((ShopDataScopeToken, String) -> List<String>)? = null

    @Volatile var heartbeatRevision: (() -> String)? = null

    @Volatile var onMasterHeartbeat: ((String, String) -> Unit)? = null
    @Volatile var onForeignDevice: ((Long, String) -> Unit)? = null

    suspend fun load(refreshNames: Boolean): List<CoreDeviceRuntimeInfo> {
        return (loader ?: error("设备资料同步尚未初始化")).invoke(refreshNames)
    }

    /**
     * Synchronized makes the read-modify-write of += atomic across concurrent callers.
     */
    @Synchronized
    fun notifyChanged() {
        changes.value += 1
    }
}
