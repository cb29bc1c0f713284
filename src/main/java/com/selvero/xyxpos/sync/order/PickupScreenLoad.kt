/*
 * Returns pickup screen configs, fetched remotely unless the token has local authority, in which
 * case they are listed through the sync manager between validation and release.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepository
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.sync.diningqueue.DiningQueueSync

import org.json.JSONObject

internal suspend fun loadPickupScreens(
    token: ShopDataScopeToken
): List<PickupScreenConfig> {
    // Throws IllegalArgumentException when the sync manager is unset, on the remote path as well
    // as the local one.
    val manager = requireNotNull(OrderSyncTaskService.syncManager)
    return when {
        // The reply's screens field is read as a string for PickupJson to parse, and org.json
        // throws if that field is absent.
        !DiningQueueRepository.isLocalAuthority(token) -> PickupJson.screens(
            OrderSyncTaskService.requestDiningQueue(
                token,
                "DINING_QUEUE_SCREENS",
                JSONObject()
            ).getString("screens")
        )
        else -> {
            // The validator hands back a callback that is run once the screens are listed.
            val release = OrderSyncTaskService.localCommandValidator(token)
            val screens = DiningQueueSync.listScreens(manager, token)
            release()
            screens
        }
    }
}
