/*
 * Requests SHOP_CONFIGURATION from the leader device via requestDeviceControl and returns the
 * reply. The same scope, authority and leader-fence checks guard both sides of the call.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import org.json.JSONObject

suspend fun OrderSyncTaskService.requestShopConfiguration(
    payload: JSONObject,
    scopeToken: ShopDataScopeToken
): JSONObject {
    ShopDataScope.requireUnchanged(scopeToken)
    val activeManager = syncManager
        ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    val fence = activeManager.currentRoleCoordinatorToken()
        ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    check(resolveOrderMutationAuthority(scopeToken) == OrderMutationAuthorityMode.REMOTE_AUTHORITY)
    // The request is addressed to the leader serial held in the captured fence.
    val result = requestDeviceControl(
        fence.leaderSn,
        "SHOP_CONFIGURATION",
        payload,
        requireControlRequestContext(activeManager, scopeToken)
    )
    ShopDataScope.requireUnchanged(scopeToken)
    check(syncManager === activeManager && activeManager.currentRoleCoordinatorToken() == fence) {
        "MASTER_CHANGED"
    }
    // This line is reached only when both post-request checks pass; otherwise the thrown exception
    // drops the reply.
    return result
}
