/*
 * Asks the leader device for GOODS_STATUS through a device-control request, which is allowed only
 * under remote order-mutation authority. The reply is rejected if the scope or the leader changed
 * in the meantime.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import org.json.JSONObject

suspend fun OrderSyncTaskService.requestGoodsStatus(
    payload: JSONObject,
    scopeToken: ShopDataScopeToken
): JSONObject {
    ShopDataScope.requireUnchanged(scopeToken)
    val activeManager = syncManager
        ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    val fence = activeManager.currentRoleCoordinatorToken()
        ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    // check throws IllegalStateException for any other authority mode, before anything is sent.
    check(resolveOrderMutationAuthority(scopeToken) == OrderMutationAuthorityMode.REMOTE_AUTHORITY)
    val result = requestDeviceControl(
        fence.leaderSn,
        "GOODS_STATUS",
        payload,
        requireControlRequestContext(activeManager, scopeToken)
    )
    ShopDataScope.requireUnchanged(scopeToken)
    // The manager is compared by identity, so a replaced manager fails even if its token equals
    // the captured fence.
    check(syncManager === activeManager && activeManager.currentRoleCoordinatorToken() == fence) {
        "MASTER_CHANGED"
    }
    return result
}
