/*
 * Declares the runtime device operations, each scoped by a shop data token; only
 * loadRuntimeDevices must be implemented, and every other member has a default.
 */
package com.selvero.xyxpos.core.device

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Runtime 设备能力。
 */
interface CoreDeviceRuntimeProvider {
    suspend fun loadRuntimeDevices(
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
    ): List<CoreDeviceRuntimeInfo>
    /**
     * The error() defaults throw IllegalStateException, so an implementation without this
     * capability fails loudly. Unbinding instead reports failure through its result.
     */
    suspend fun requestLocalDeviceTypeChange(body: String, token: ShopDataScopeToken): Boolean = error("设备用途修改能力未初始化")
    suspend fun recordDeviceTypeChange(
        sourceSn: String,
        body: String,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
    ): Unit = error("设备用途同步存储未初始化")
    suspend fun unbindDevice(request: CoreDeviceUnbindRequest): CoreDeviceUnbindResult = CoreDeviceUnbindResult(false, "设备解绑能力未初始化")
    fun loadLocalDeviceBinding(): CoreLocalDeviceBindingInfo? = null
    fun peekLocalRuntimeDevice(): CoreLocalDeviceRuntimeInfo? = null
}
