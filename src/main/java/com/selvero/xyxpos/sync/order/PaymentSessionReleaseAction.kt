/*
 * Sends a RELEASE operation for one order's payment session through
 * OrderSyncTaskService.paymentControl and reports whether it was accepted.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import org.json.JSONObject

internal class PaymentSessionReleaseAction(
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken,
) {
    suspend operator fun invoke(orderId: Long, sessionId: String): Boolean {
        val request = JSONObject()
            .put("operation", "RELEASE")
            .put("orderId", orderId)
            .put("sessionId", sessionId)
        // org.json getBoolean throws a JSONException if the reply has no usable accepted value.
        return OrderSyncTaskService.paymentControl(database, request, token).getBoolean("accepted")
    }
}
