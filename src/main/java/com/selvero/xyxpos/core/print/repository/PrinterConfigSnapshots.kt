/*
 * Holds one process-wide device snapshot in a StateFlow, tagged with the shop data scope token it
 * was published under. Writers publish inside ShopDataScope.withUnchanged for that token; readers
 * get the devices only when the token equals the current scope's token. Because there is a single
 * slot, publishing for one scope replaces the snapshot of any other.
 */
package com.selvero.xyxpos.core.print.repository

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 打印快照发布器.
 *
 * <p>通过{@link StateFlow} 发布按数据作用域令牌标记的设备快照；读取时仅当令牌与当前作用域一致才返回快照内容。
 */
object PrinterConfigSnapshots {
    private val mutableState = MutableStateFlow<PrinterConfigSnapshot?>(null)
    val state: StateFlow<PrinterConfigSnapshot?> = mutableState.asStateFlow()

    /** 通过 ShopDataScope.withUnchanged 发布设备列表副本；令牌为空时忽略. */
    internal fun publish(
        token: ShopDataScopeToken?,
        devices: List<PrinterDeviceConfig>,
    ) {
        token ?: return
        ShopDataScope.withUnchanged(token) {
            // The list is copied, so later changes to the caller's mutable list do not appear in
            // the published snapshot.
            mutableState.value = PrinterConfigSnapshot(token = token, devices = devices.toList())
        }
    }

    /** 若快照属于当前店铺则返回最新设备列表，否则返回调用方提供的回退值. */
    fun latestDevicesOr(fallback: List<PrinterDeviceConfig>): List<PrinterDeviceConfig> {
        val snapshot = state.value
        // The snapshot token is non-null, so when no current token is captured the fallback is
        // always returned.
        return if (snapshot != null && snapshot.token == ShopDataScope.captureTokenOrNull()) {
            snapshot.devices
        } else {
            fallback
        }
    }
}
