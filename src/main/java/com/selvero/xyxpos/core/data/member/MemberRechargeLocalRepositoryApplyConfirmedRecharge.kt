/*
 * Asks the payment backend for the outcome of a recharge payment and, once the payment is
 * confirmed, applies the returned recharge record to the local database.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.PaymentBackendCommands
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import org.json.JSONObject

internal suspend fun applyConfirmedRecharge(
    token: ShopDataScopeToken,
    database: CoreRoomDatabase,
    paymentId: Long,
) {
    // Fails before any request is sent if the shop scope has moved on since the token was issued.
    ShopDataScope.requireUnchanged(token)
    val response = PaymentBackendCommands.send(
        database,
        JSONObject()
            .put("operation", "RECHARGE_RESULT")
            .put("paymentId", paymentId),
        token,
    )
    // Throws IllegalArgumentException unless the backend reports the payment confirmed, so a
    // confirmed result is required before any record is applied.
    require(response.getBoolean("paymentConfirmed"))
    if (!response.isNull("record")) {
        MemberRechargeLocalRepository.applyRemoteRechargePayload(
            database,
            response.getString("record"),
            token,
        )
    }
}
