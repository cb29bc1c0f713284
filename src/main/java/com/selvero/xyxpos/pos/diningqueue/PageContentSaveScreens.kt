/*
 * Saves pickup screen configs through the runtime's saveScreens hook for the given scope, then
 * zeroes remoteReadAt and sends on localChanges while that scope is still current.
 */
package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueRuntime
import com.selvero.xyxpos.core.pickup.PickupScreenConfig

private class PageContentSaveScreens(
    private val current: ShopDataScopeToken,
    private val activity: DiningQueueActivity,
) : suspend (List<PickupScreenConfig>) -> Unit {
    override suspend fun invoke(screens: List<PickupScreenConfig>) {
        // requireNotNull throws IllegalArgumentException when no saveScreens hook is set.
        requireNotNull(DiningQueueRuntime.saveScreens).invoke(current, screens)
        // The scope may have changed during the suspended save, so later steps run only for the
        // current one.
        if (!activity.isCurrent(current)) return
        activity.remoteReadAt = 0L
        activity.localChanges.trySend(Unit)
    }
}
