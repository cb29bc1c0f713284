/*
 * Publishes the pending reset notice for the shop token, then resumes the replica reset, in that
 * order.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.reset.BusinessDataResetManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun publishPendingNoticeStep(token: ShopDataScopeToken) {
    BusinessDataResetManager.publishPendingNotice(token)
    OrderSyncTaskService.resumeReplicaReset()
}
