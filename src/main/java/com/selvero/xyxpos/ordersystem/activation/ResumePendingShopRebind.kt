/*
 * Decides, within the given binding generation, whether a pending shop rebind can resume,
 * combining the stored local binding, the remote device info and whether any rebind cleanup shops
 * remain for that generation.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.DeviceRemoteInfo

internal suspend fun ActivationActivity.resumePendingShopRebind(
    requestGeneration: Long,
    info: DeviceRemoteInfo,
): Boolean {
    return ShopDataScope.withActiveBindingGeneration(requestGeneration) {
        ActivationFreshSetupPolicy.canResumeShopRebind(
            localBinding = DeviceBindingStore.load(this),
            remoteBinding = info,
            hasPendingCleanup = DeviceBindingStore.pendingRebindCleanupShops(this, requestGeneration).isNotEmpty(),
        )
    }
}
