/*
 * Shifts execution of one dining queue command onto the IO dispatcher; the caller suspends until
 * the command has been sent and its result decoded.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommand
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommandResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun dispatchDiningQueueCommand(
    token: ShopDataScopeToken,
    command: DiningQueueCommand
): DiningQueueCommandResult = withContext(Dispatchers.IO) {
    executeDiningQueueCommand(token, command)
}
