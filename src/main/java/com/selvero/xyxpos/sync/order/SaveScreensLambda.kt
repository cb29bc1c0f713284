/*
 * Saves pickup screen configs for a shop scope on the IO dispatcher. With local authority the
 * dining queue sync saves them, using the current sync manager and a local command validator for
 * that token; otherwise they go out as a save-screens dining queue request.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepository
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.sync.diningqueue.DiningQueueSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class SaveScreensLambda : suspend (ShopDataScopeToken, List<PickupScreenConfig>) -> Unit {
    override suspend operator fun invoke(token: ShopDataScopeToken, screens: List<PickupScreenConfig>) {
        withContext(Dispatchers.IO) {
            // requireNotNull throws if no sync manager exists, even on the request path that never
            // uses it.
            val manager = requireNotNull(OrderSyncTaskService.syncManager)
            // Without local authority the screens are sent as a dining queue request instead of saved here.
            if (!DiningQueueRepository.isLocalAuthority(token)) {
                // The screen list is serialised with fastjson and carried as a string under the
                // screens key of an org.json payload.
                OrderSyncTaskService.requestDiningQueue(
                    token,
                    "DINING_QUEUE_SAVE_SCREENS",
                    JSONObject().put("screens", JSON.toJSONString(screens))
                )
                return@withContext
            }
            DiningQueueSync.saveScreens(
                manager,
                token,
                screens,
                OrderSyncTaskService.localCommandValidator(token)
            )
        }
    }
}
