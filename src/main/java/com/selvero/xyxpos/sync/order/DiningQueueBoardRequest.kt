/*
 * Sends a board request with an empty JSON payload through the order sync service and decodes the
 * reply into a board view.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardView
import com.selvero.xyxpos.sync.diningqueue.DiningQueueSync

import org.json.JSONObject

internal suspend fun requestDiningQueueBoard(token: ShopDataScopeToken): DiningQueueBoardView = DiningQueueSync.decodeBoard(
    OrderSyncTaskService.requestDiningQueue(
        token,
        "DINING_QUEUE_BOARD",
        JSONObject()
    )
)
