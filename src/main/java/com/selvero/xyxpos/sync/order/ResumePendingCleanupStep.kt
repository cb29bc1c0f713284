/*
 * Delegates to BusinessDataResetManager to resume pending cleanup for the given shop token.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.reset.BusinessDataResetManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun resumePendingCleanupStep(token: ShopDataScopeToken) {
    BusinessDataResetManager.resumePendingCleanup(token)
}
