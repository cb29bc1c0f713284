package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalCommitAuthorization
import com.selvero.xyxpos.core.data.payment.authorizePaymentCommitLease
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun reconcileLocalPaymentSessionBeforeAcquire(
    paymentDatabase: CoreRoomDatabase,
    shopToken: ShopDataScopeToken,
    orderId: Long,
    authorization: OrderPaymentLocalCommitAuthorization
) {
    // The resumed commit renews the host lease of its own session and frozen request before submit;
    // remote-confirmed facts need no renewal.
    authorizePaymentCommitLease(authorization.paymentCommitInput.factOrigin) {
        acquireSessionForResumed(orderId, authorization, shopToken)
    }
    // Reached only if the renewal was granted; a refusal there skips the submit.
    OrderUtil.submitRegisteredPaymentCommit(
        paymentDatabase,
        authorization,
        shopToken
    )
}
