/*
 * Reads the dining queue for the token's shop on the IO dispatcher. It sends an empty
 * DINING_QUEUE_READ request through OrderSyncTaskService and decodes the reply as a view scoped to
 * that shop.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueView
import com.selvero.xyxpos.sync.diningqueue.DiningQueueSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun readDiningQueue(
    token: ShopDataScopeToken,
): DiningQueueView = withContext(Dispatchers.IO) {
    DiningQueueSync.decodeView(
        OrderSyncTaskService.requestDiningQueue(
            scopeToken = token,
            action = "DINING_QUEUE_READ",
            payload = JSONObject(),
        ),
        token.shopId,
    )
}
