/*
 * Runs the activity's remote refresh for the given shop scope token.
 */
package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun DiningQueueActivity.refreshDiningQueueRemote(scopeToken: ShopDataScopeToken) {
    refreshRemote(scopeToken)
}
