package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueRuntime

/**
 * Loads screen settings for the given token and applies them only while that token is still current.
 */
internal suspend fun DiningQueueActivity.loadScreenSettingsFor(current: ShopDataScopeToken) {
    // Throws IllegalArgumentException when listScreens is unset.
    val loadScreenSettings = requireNotNull(DiningQueueRuntime.listScreens)
    val screens = loadScreenSettings(current)
    // Results are dropped if the token changed during the load.
    if (isCurrent(current)) {
        screenSettings = screens
    }
}
