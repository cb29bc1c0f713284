/*
 * Returns the commit context for an order and payment pair. When order mutation authority is
 * remote, it sends a COMMIT_CONTEXT command to the backend and decodes the reply. Otherwise it
 * reads locally through the coordinator executor's requireRemoteBoundCommitContext.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import org.json.JSONObject

internal class PaymentCreationRequireCommitContextAction(
    private val shopId: Long,
    private val token: ShopDataScopeToken,
    private val database: CoreRoomDatabase,
    private val orderId: Long,
    private val paymentId: Long,
) {
    suspend fun execute(): PaymentCreationCommitContext {
        require(shopId == token.shopId) { "支付提交创建绑定店铺作用域不匹配" }
        if (OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.REMOTE_AUTHORITY) {
            val request = JSONObject()
                .put("operation", "COMMIT_CONTEXT")
                .put("orderId", orderId)
                .put("paymentId", paymentId)
            val response = PaymentBackendCommands.send(database, request, token)
            // Decoding through PaymentBackendCommands gives both paths the same
            // PaymentCreationCommitContext type for callers.
            return PaymentBackendCommands.decodeContext(response as JSONObject)
        }
        // Failures from the executor propagate unchanged, since this action adds no fallback.
        return PaymentCreationIntentCoordinator.executorFor(database, token)
            .requireRemoteBoundCommitContext(shopId, orderId, paymentId)
    }
}
