/*
 * Holds the initialization mutex while it rebuilds the local LAN location, hands it to the sync
 * manager and then refreshes peers. It returns true only if every step goes through, and false
 * otherwise.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger

import kotlinx.coroutines.sync.withLock

internal suspend fun refreshLocalLanLocation(): Boolean {
    OrderSyncTaskService.initMutex.withLock {
        val activeShopId = ShopDataScope.currentShopIdOrNull() ?: return false
        val manager = OrderSyncTaskService.syncManager ?: return false
        val config = OrderSyncTaskService.localConfig ?: return false
        val managerShopId = OrderSyncTaskService.syncManagerShopId ?: return false
        // A manager that was set up for a different shop is left alone.
        if (managerShopId != activeShopId) return false
        val location = OrderSyncTaskService.buildLocalLocation(config)
        // Blank or loopback addresses are rejected.
        if (location.address.isBlank() || location.address == "127.0.0.1") return false
        // If the manager rejects the update, peers are not refreshed.
        if (!manager.updateLocalLocation(location)) return false
        manager.refreshPeers()
        CoreLogger.i("OrderSyncTaskService", "local LAN address refreshed sn=${config.sn}, location=$location")
        return true
    }
}
