/*
 * Installs the held-order deletion submitter. It deletes locally when this device holds mutation
 * authority, or asks the coordinator leader to delete and then applies the returned snapshots
 * locally. Either path must end with an empty failed array, or the submit throws.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.HeldOrderDeletion
import com.selvero.xyxpos.core.data.order.HeldOrderDeletionCommands
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import org.json.JSONArray
import org.json.JSONObject

internal fun OrderSyncTaskService.initializeTaskHeldOrderDeletionRequestAuthority() {
    HeldOrderDeletionCommands.submit = submit@{ holdOrderIds: List<Long>, scopeToken: ShopDataScopeToken ->
        if (holdOrderIds.isEmpty()) return@submit
        // A manager and a coordinator token are required even when the deletion runs locally.
        val manager = requireNotNull(syncManager) { "MASTER_UNAVAILABLE" }
        val coordinatorToken = requireNotNull(manager.currentRoleCoordinatorToken()) { "MASTER_UNAVAILABLE" }
        val body = JSONObject().put("ids", JSONArray(holdOrderIds))
        val result: JSONObject = when (resolveOrderMutationAuthority(scopeToken)) {
            OrderMutationAuthorityMode.LOCAL_AUTHORITY ->
                executeHeldOrderDeletion(body, scopeToken)
            OrderMutationAuthorityMode.REMOTE_AUTHORITY -> {
                val leaderSn = coordinatorToken.leaderSn
                val controlContext = requireControlRequestContext(manager, scopeToken)
                val response = requestDeviceControl(
                    leaderSn,
                    "DELETE_HELD_ORDERS",
                    body,
                    controlContext
                ) as JSONObject
                // 远端结果落地前确认店铺作用域与协调者未发生变化
                ShopDataScope.requireUnchanged(scopeToken)
                // After the round trip, the same manager instance and coordinator token must still
                // be current, or nothing from the response is applied.
                check(syncManager === manager && manager.currentRoleCoordinatorToken() == coordinatorToken)
                val deletions = response.getJSONArray("deletions")
                for (index in 0 until deletions.length()) {
                    val deletion = HeldOrderDeletion.decode(deletions.getJSONObject(index))
                    // Rejects any id that was not requested; snapshots earlier in the array have
                    // already been applied by then.
                    require(holdOrderIds.contains(deletion.holdId))
                    HeldOrderDeletionCommands.applySnapshot(deletion, scopeToken)
                }
                response
            }
            else -> {
                error("MASTER_UNAVAILABLE")
            }
        }
        // For example, a failed array holding one id makes the check throw, even though the other
        // deletions already took effect.
        val failed = result.getJSONArray("failed")
        check(failed.length() == 0) { "部分挂单未删除：$failed" }
    }
}
