/*
 * Records a payment-creation risk hold in the payment session lease registry on this device. It
 * returns true only if the registry accepts the upsert. Before writing, the hold's shop must match
 * the token, the shop scope must be unchanged, the local serial must be non-blank and lease state
 * must exist for the order.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHold
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun persistPaymentRiskHoldOnMaster(
    hold: PaymentCreationRiskHold,
    expectedShopToken: ShopDataScopeToken,
    localSn: String,
    database: CoreRoomDatabase,
): Boolean {
    if (hold.shopId != expectedShopToken.shopId) {
        return false
    }
    // The scope check runs only after the shop id comparison has passed.
    ShopDataScope.requireUnchanged(expectedShopToken)
    if (localSn.isBlank()) {
        return false
    }
    val stateBeforeWrite = OrderSyncTaskService.paymentSessionLeaseRegistry.load(
        database = database,
        token = expectedShopToken,
        shopId = hold.shopId,
        orderId = hold.orderId,
    ) ?: return false
    val riskHold = stateBeforeWrite.riskHold
    // An existing risk hold must belong to the same request and holder; otherwise the local lease is required.
    val sessionId = if (riskHold == null) {
        stateBeforeWrite.lease
            ?.takeIf { it.holderSn == localSn }
            ?.sessionId
            ?: return false
    } else {
        // A mismatch in any of the three fields returns false, so an existing hold is only
        // upserted again for the same request, fingerprint and local holder.
        if (riskHold.clientRequestId != hold.clientRequestId ||
            riskHold.requestFingerprint != hold.requestFingerprint ||
            riskHold.holderSn != localSn
        ) {
            return false
        }
        riskHold.sessionId
    }
    // The upsert uses the session id chosen above, with the local serial as the holder.
    val result = OrderSyncTaskService.paymentSessionLeaseRegistry.upsertRiskHold(
        database = database,
        token = expectedShopToken,
        requested = hold,
        sessionId = sessionId,
        holderSn = localSn,
    )
    return result.accepted
}
