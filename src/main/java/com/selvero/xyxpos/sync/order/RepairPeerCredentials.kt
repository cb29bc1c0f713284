/*
 * Resends the shop's sync credentials to one peer and logs a warning if delivery fails.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

internal suspend fun repairPeerCredentials(
    sn: String,
    request: DeviceControlRequestContext,
    token: ShopDataScopeToken
) {
    val result = OrderSyncTaskService.sendShopSyncCredentialsToPeer(sn, request)
    // A null result is never logged. A warning is written only when a result comes back and its
    // successSns lacks the target sn.
    if (result != null && !result.successSns.contains(sn)) {
        CoreLogger.w("OrderSyncTaskService", "补发通信凭据未送达 shopId=${token.shopId} target=$sn result=$result")
    }
}
