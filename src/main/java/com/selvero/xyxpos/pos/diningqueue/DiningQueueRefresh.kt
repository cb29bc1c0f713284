/*
 * Refreshes dining queue configuration for a shop scope token, returning the manager's Boolean
 * result.
 */
package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfigManager

private suspend fun refreshRemote(token: ShopDataScopeToken): Boolean {
    return DiningQueueConfigManager.refresh(token)
}
