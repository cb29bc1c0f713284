/*
 * Routes a SHIFT_BUSINESS control request to the leader device under remote order authority. Its
 * JSON answer is returned only if no scope or leader change occurred during the call.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import org.json.JSONObject

suspend fun OrderSyncTaskService.requestShiftBusiness(
    payload: JSONObject,
    scopeToken: ShopDataScopeToken
): JSONObject {
    ShopDataScope.requireUnchanged(scopeToken)
    // A null manager and a null coordinator token both throw IllegalArgumentException with
    // MASTER_UNAVAILABLE, so callers cannot tell them apart.
    val activeManager = syncManager
        ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    val fence = activeManager.currentRoleCoordinatorToken()
        ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    check(resolveOrderMutationAuthority(scopeToken) == OrderMutationAuthorityMode.REMOTE_AUTHORITY)
    val result = requestDeviceControl(
        fence.leaderSn,
        "SHIFT_BUSINESS",
        payload,
        requireControlRequestContext(activeManager, scopeToken)
    )
    ShopDataScope.requireUnchanged(scopeToken)
    check(syncManager === activeManager && activeManager.currentRoleCoordinatorToken() == fence) {
        "MASTER_CHANGED"
    }
    return result
}
