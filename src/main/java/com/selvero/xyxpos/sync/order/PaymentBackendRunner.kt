/*
 * Executes a payment backend payload on this device or sends it as PAYMENT_BACKEND to the leader
 * device. Before returning the JSON result, it confirms that the shop scope, sync manager and role
 * token are unchanged.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import org.json.JSONObject

internal suspend fun CoreRoomDatabase.paymentBackendRunner(
    payload: JSONObject,
    token: ShopDataScopeToken
): JSONObject {
    ShopDataScope.requireUnchanged(token)
    val manager = OrderSyncTaskService.syncManager ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    // Both lookups throw IllegalArgumentException with MASTER_UNAVAILABLE when null; an authority
    // mode other than local or remote throws IllegalStateException instead.
    val roleToken = manager.currentRoleCoordinatorToken() ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    val result = when (OrderSyncTaskService.resolveOrderMutationAuthority(token)) {
        OrderMutationAuthorityMode.LOCAL_AUTHORITY ->
            OrderSyncTaskService.executePaymentBackend(
                database = this,
                sender = OrderSyncTaskService.currentLocalSn(),
                payload = payload,
                token = token
            )
        OrderMutationAuthorityMode.REMOTE_AUTHORITY -> {
            val requestContext = OrderSyncTaskService.requireControlRequestContext(
                manager = manager,
                token = token
            )
            OrderSyncTaskService.requestDeviceControl(
                masterSn = roleToken.leaderSn,
                action = "PAYMENT_BACKEND",
                body = payload,
                context = requestContext
            )
        }
        else -> throw IllegalStateException("MASTER_UNAVAILABLE")
    }
    ShopDataScope.requireUnchanged(token)
    // Runs for both paths, so a local result is also discarded when leadership changes during
    // execution.
    check(
        OrderSyncTaskService.syncManager === manager &&
            manager.currentRoleCoordinatorToken() == roleToken
    ) { "MASTER_CHANGED" }
    return result
}
