/*
 * Asks the payment controller to RELEASE an order's payment session, scoped by an optional shop
 * token, and returns the reply's acceptance flag.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import org.json.JSONObject

internal class OrderPaymentReleaser(
    private val database: CoreRoomDatabase,
    private val expectedShopToken: ShopDataScopeToken?
) {
    suspend operator fun invoke(orderId: Long, sessionId: String): Boolean {
        val reply = OrderSyncTaskService.paymentControl(
            database,
            JSONObject()
                .put("operation", "RELEASE")
                .put("orderId", orderId)
                .put("sessionId", sessionId),
            expectedShopToken
        )
        // If "accepted" is missing from the reply, getBoolean throws a JSONException.
        return reply.getBoolean("accepted")
    }
}
