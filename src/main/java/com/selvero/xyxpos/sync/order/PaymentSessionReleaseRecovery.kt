/*
 * Runs OrderPaymentSessionReleaseQueue recovery for one source device, releasing each recovered
 * order and session through PaymentSessionReleaseAction.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionReleaseQueue

internal suspend fun recoverPaymentSessionReleases(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    sourceSn: String,
    request: DeviceControlRequestContext,
) {
    // One action instance serves every entry the queue hands back.
    val release = PaymentSessionReleaseAction(database, token)
    OrderPaymentSessionReleaseQueue.recover(
        database,
        token,
        sourceSn,
        { request.requireCurrent() },
    ) { orderId, sessionId ->
        release(orderId, sessionId)
    }
}
