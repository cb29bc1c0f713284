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
    // The write lease is reconciled inside the commit-lease authorization before submit; a
    // committing lease older than PAYMENT_COMMITTING_STALE_MILLIS counts as stale, for legacy
    // leases too.
    authorizePaymentCommitLease(authorization.paymentCommitInput.factOrigin) {
        paymentDatabase.paymentLocalWriteLeaseDao().reconcileLocalPaymentSessionLease(
            localPaymentSessionId = authorization.localPaymentSessionId,
            shopId = shopToken.shopId,
            allowSuccessOnlyIdempotency = authorization.paymentCommitInput.canDiscardCachedSuccess(),
            canonicalRecoveryCommand = authorization.paymentCommitInput.canReplayCommand(
                command = authorization.paymentCommitInput.command,
                orderId = orderId
            ),
            staleAfterMillis = OrderUtil.PAYMENT_COMMITTING_STALE_MILLIS,
            legacyStaleAfterMillis = OrderUtil.PAYMENT_COMMITTING_STALE_MILLIS
        )
    }
    // Reached only if reconciliation returns normally; an exception there skips the submit.
    OrderUtil.submitRegisteredPaymentCommit(
        paymentDatabase,
        authorization,
        shopToken
    )
}
