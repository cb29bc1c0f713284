/*
 * Marks a payment creation succeeded along one of two paths. When order mutation authority is
 * remote, it sends a SUCCEEDED command to the backend. Otherwise it updates locally through the
 * coordinator's executor.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import org.json.JSONObject

internal class PaymentCreationMarkSucceededAction(
    private val token: ShopDataScopeToken,
    private val shopId: Long,
    private val database: CoreRoomDatabase,
    private val paymentId: Long,
) {
    suspend fun execute(): Boolean {
        require(token.shopId == shopId)
        // Under remote authority the local executor is never called, so the result is only what
        // the backend reports.
        if (OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.REMOTE_AUTHORITY) {
            val request = JSONObject().put("operation", "SUCCEEDED").put("paymentId", paymentId)
            // The cast throws ClassCastException if send returns anything but a JSONObject.
            val result = PaymentBackendCommands.send(database, request, token) as JSONObject
            // org.json getBoolean throws JSONException when accepted is missing or not a boolean
            // value.
            return result.getBoolean("accepted")
        }
        return PaymentCreationIntentCoordinator.executorFor(database, token).markSucceeded(shopId, paymentId)
    }
}
