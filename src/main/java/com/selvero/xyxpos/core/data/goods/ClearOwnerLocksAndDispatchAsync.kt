/*
 * Clears the inventory locks held by one owner and then dispatches a lock-changed report for the
 * same owner and trigger, using the given shop token or else the current one. Cancellation is
 * rethrown and any other failure is only logged.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

internal suspend fun clearOwnerLocksAndDispatchAsync(expectedShopToken: ShopDataScopeToken?, ownerId: String, trigger: String) {
    // If no token is given and capturing one fails or yields null, the function returns without
    // touching any locks.
    val token = expectedShopToken ?: runCatching { ShopDataScope.captureToken() }
        .onFailure { throwable -> if (throwable is CancellationException) throw throwable }
        .getOrNull() ?: return
    runCatching {
        GoodsInventoryManager.clearLocksByOwner(ownerId, token)
        GoodsInventoryReportManager.dispatchInventoryLockChanged(trigger, ownerId, token)
    }.onFailure { throwable ->
        if (throwable is CancellationException) throw throwable
        CoreLogger.e("GoodsInv", "inventory lock cleanup failed trigger=$trigger owner=$ownerId", throwable)
    }
}
