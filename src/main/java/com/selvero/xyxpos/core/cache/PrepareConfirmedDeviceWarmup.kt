/*
 * Registers an early staff-snapshot warmup task for a confirmed device.
 */
package com.selvero.xyxpos.core.cache

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

private suspend fun prepareConfirmedDeviceWarmup(
    scopeToken: ShopDataScopeToken
) {
    CoreCacheWarmupCoordinator.warmTask("staff_snapshot_early") {
        // The lambda keeps scopeToken for its later scope check.
        preloadStaffAccounts(scopeToken)
    }
}
