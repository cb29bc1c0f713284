/*
 * Encodes a dining queue command, sends it as an execute request through the order sync service,
 * and decodes the reply, together with the token's shop id, into a command result.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommand
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommandResult
import com.selvero.xyxpos.sync.diningqueue.DiningQueueSync

internal suspend fun executeDiningQueueCommand(
    token: ShopDataScopeToken,
    command: DiningQueueCommand
): DiningQueueCommandResult = DiningQueueSync.decodeResult(
    OrderSyncTaskService.requestDiningQueue(
        token,
        "DINING_QUEUE_EXECUTE",
        command.encode()
    ),
    token.shopId
)
