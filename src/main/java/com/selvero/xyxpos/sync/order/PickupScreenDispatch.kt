/*
 * Loads the pickup screen configs on the IO dispatcher and returns the list to the suspending
 * caller.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.pickup.PickupScreenConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun dispatchPickupScreens(
    token: ShopDataScopeToken
): List<PickupScreenConfig> = withContext(Dispatchers.IO) {
    loadPickupScreens(token)
}
