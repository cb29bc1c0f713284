/*
 * Routes shop configuration commands by order mutation authority. remote returns null when this
 * device holds authority, so the caller runs the command locally, and otherwise sends the
 * operation through submit. execute serves such requests only while holding authority, answering
 * with the shop's id and the requested data. The scope token is checked before the work and again
 * before any response object is returned.
 */
package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import org.json.JSONArray
import org.json.JSONObject

object ShopConfigurationCommands {
    /**
     * Sender set from outside; while it is null, a remote-authority request fails with
     * MASTER_UNAVAILABLE.
     */
    var submit: (suspend (JSONObject, ShopDataScopeToken) -> JSONObject)? = null

    suspend fun remote(operation: String, token: ShopDataScopeToken): JSONObject? {
        ShopDataScope.requireUnchanged(token)
        return when (OrderSyncBridge.resolveOrderMutationAuthority(token)) {
            OrderMutationAuthorityMode.LOCAL_AUTHORITY -> null
            OrderMutationAuthorityMode.REMOTE_AUTHORITY -> submit?.invoke(JSONObject().put("operation", operation), token)
                ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")

            else -> throw IllegalStateException("MASTER_UNAVAILABLE")
        }?.also { response ->
            ShopDataScope.requireUnchanged(token)
            // Rejects a response addressed to another shop; a missing shopId makes getLong throw.
            require(response.getLong("shopId") == token.shopId)
        }
    }

    suspend fun execute(input: JSONObject, token: ShopDataScopeToken): JSONObject =
        MasterBusinessHandoff.executeRead { executeCaptured(input, token) }

    // Body of execute, run inside MasterBusinessHandoff.executeRead.
    internal suspend fun executeCaptured(input: JSONObject, token: ShopDataScopeToken): JSONObject {
        requireMaster(token)
        val response = JSONObject().put("shopId", token.shopId)
        // CASH_PRESETS is the only operation; a null amount list yields an empty array.
        when (input.getString("operation")) {
            "CASH_PRESETS" -> response.put(
                "amounts",
                JSONArray(ShopCashDenominationRepository.refreshCashReceiptAmounts().orEmpty().map { it.toPlainString() }),
            )

            else -> throw IllegalStateException("UNKNOWN_SHOP_CONFIGURATION_OPERATION")
        }
        // Repeats the check so that a scope or authority change during the refresh fails the call
        // instead of returning amounts for a changed scope.
        requireMaster(token)
        return response
    }

    internal fun requireMaster(token: ShopDataScopeToken) {
        ShopDataScope.requireUnchanged(token)
        check(OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
            "MASTER_UNAVAILABLE"
        }
    }
}
