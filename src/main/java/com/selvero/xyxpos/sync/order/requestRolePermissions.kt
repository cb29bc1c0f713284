/*
 * Fetches ROLE_PERMISSIONS from the leader named by the current coordinator token. The JSON reply
 * is returned only when the shop scope, manager and token still match after the request.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import org.json.JSONObject

suspend fun OrderSyncTaskService.requestRolePermissions(
    payload: JSONObject,
    scopeToken: ShopDataScopeToken
): JSONObject {
    // Scope is checked first, so a stale token fails before the manager or fence is read.
    ShopDataScope.requireUnchanged(scopeToken)
    val activeManager = syncManager
        ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    val fence = activeManager.currentRoleCoordinatorToken()
        ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    check(resolveOrderMutationAuthority(scopeToken) == OrderMutationAuthorityMode.REMOTE_AUTHORITY)
    val result = requestDeviceControl(
        fence.leaderSn,
        "ROLE_PERMISSIONS",
        payload,
        requireControlRequestContext(activeManager, scopeToken)
    )
    // Scope is checked again here because it may have changed while the request was in flight.
    ShopDataScope.requireUnchanged(scopeToken)
    check(syncManager === activeManager && activeManager.currentRoleCoordinatorToken() == fence) {
        "MASTER_CHANGED"
    }
    return result
}
