/*
 * Runs a member business payload locally, or forwards it unchanged to the leader device as
 * MEMBER_BUSINESS, according to the order mutation authority for the token, and returns the JSON
 * result. Unlike desk cleaning, both paths fall through to the same checks afterwards.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.member.MemberBusinessCommands
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import org.json.JSONObject

internal suspend fun memberBusinessRunner(
    payload: JSONObject,
    token: ShopDataScopeToken
): JSONObject {
    ShopDataScope.requireUnchanged(token)
    val manager = OrderSyncTaskService.syncManager ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    // The leader serial number used for forwarding comes from this role token, captured once
    // before dispatch.
    val roleToken = manager.currentRoleCoordinatorToken() ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    val result = when (OrderSyncTaskService.resolveOrderMutationAuthority(token)) {
        OrderMutationAuthorityMode.LOCAL_AUTHORITY -> MemberBusinessCommands.execute(
            input = payload,
            token = token
        )
        OrderMutationAuthorityMode.REMOTE_AUTHORITY -> {
            val requestContext = OrderSyncTaskService.requireControlRequestContext(
                manager = manager,
                token = token
            )
            OrderSyncTaskService.requestDeviceControl(
                masterSn = roleToken.leaderSn,
                action = "MEMBER_BUSINESS",
                body = payload,
                context = requestContext
            )
        }
        else -> throw IllegalStateException("MASTER_UNAVAILABLE")
    }
    ShopDataScope.requireUnchanged(token)
    // Fails with MASTER_CHANGED if the sync manager was replaced or its role token differs from
    // the one captured before the call.
    check(
        OrderSyncTaskService.syncManager === manager &&
            manager.currentRoleCoordinatorToken() == roleToken
    ) { "MASTER_CHANGED" }
    return result
}
