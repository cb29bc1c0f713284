/*
 * Shifts the board request onto the IO dispatcher and hands the decoded board view back to the
 * suspending caller.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun dispatchDiningQueueBoard(
    token: ShopDataScopeToken
): DiningQueueBoardView = withContext(Dispatchers.IO) {
    requestDiningQueueBoard(token)
}
