/*
 * Submits a START command action for whatever shop scope it is invoked with, suspending until the
 * activity's submit returns.
 */
package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommandAction

internal class PageContentSubmitStart(private val activity: DiningQueueActivity) :
    suspend (ShopDataScopeToken) -> Unit {
    override suspend fun invoke(scope: ShopDataScopeToken) {
        activity.submit(scope, DiningQueueCommandAction.START)
    }
}
