/*
 * Turns runtime state into a backend route: the local host, or the connected master's SN, else
 * null.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncLocalRuntimeState

/**
 * 只用 roleReady 且与当前门店、绑定版本一致的 runtime 解析后端路由。
 */
internal fun resolveDeviceBackendRoute(
    token: ShopDataScopeToken,
    runtime: SyncLocalRuntimeState?,
    connectedMasterSn: () -> String?,
): DeviceBackendRoute? {
    val state = runtime ?: return null
    // A stale runtime, from another shop or an older binding generation, yields no route.
    if (!state.roleReady || state.shopId != token.shopId || state.bindingGeneration != token.generation) {
        return null
    }
    return when (state.isHost) {
        true -> DeviceBackendRoute(localHost = true)
        // A blank or missing master SN yields null.
        false -> connectedMasterSn()?.takeIf { it.isNotBlank() }
            ?.let { DeviceBackendRoute(localHost = false, masterSn = it) }
        null -> null
    }
}
