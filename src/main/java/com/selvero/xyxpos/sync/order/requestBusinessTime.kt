/*
 * Forwards a BUSINESS_TIME request to the current leader device and returns its JSON reply. The
 * call is fenced by scope and leader checks made both before it is sent and after the reply
 * arrives.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import org.json.JSONObject

suspend fun OrderSyncTaskService.requestBusinessTime(
    payload: JSONObject,
    scopeToken: ShopDataScopeToken
): JSONObject {
    ShopDataScope.requireUnchanged(scopeToken)
    val activeManager = syncManager
        ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    // The fence is captured before the request so the post-call check can detect a leader change.
    // A missing token is reported the same way as a missing manager.
    val fence = activeManager.currentRoleCoordinatorToken()
        ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    check(resolveOrderMutationAuthority(scopeToken) == OrderMutationAuthorityMode.REMOTE_AUTHORITY)
    val result = requestDeviceControl(
        fence.leaderSn,
        "BUSINESS_TIME",
        payload,
        requireControlRequestContext(activeManager, scopeToken)
    )
    ShopDataScope.requireUnchanged(scopeToken)
    check(syncManager === activeManager && activeManager.currentRoleCoordinatorToken() == fence) {
        "MASTER_CHANGED"
    }
    return result
}
