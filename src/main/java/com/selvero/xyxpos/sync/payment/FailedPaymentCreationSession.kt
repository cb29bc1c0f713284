/*
 * Runs one payment creation and, if it throws, may release the order's payment session lease
 * before rethrowing the original failure. A backend check decides whether release is allowed, and
 * the check and the release run together on the IO dispatcher. Any error during this cleanup is
 * attached to the original failure and logged, so the caller still sees the original failure.
 */
package com.selvero.xyxpos.sync.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.PaymentBackendCommands
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * 执行一次支付创建。创建失败时，若后端判定可以释放，则在不可取消的 IO 上下文中
 * 释放原支付租约；收尾异常附加到原失败上并记录日志，最后重新抛出原失败。
 */
internal suspend fun <T> executePaymentCreationWithSessionCleanup(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    orderId: Long,
    sessionId: String,
    sourceSn: String,
    registry: OrderPaymentSessionLeaseRegistry,
    execute: suspend () -> T
): T = try {
    // On success the result is returned as is and no lease cleanup happens.
    execute()
} catch (failure: Throwable) {
    try {
        // NonCancellable lets the cleanup finish even when the failure is a CancellationException
        // from a cancelled coroutine.
        withContext(NonCancellable + Dispatchers.IO) {
            if (PaymentBackendCommands.canReleaseFailedCreation(
                    database = database,
                    token = token,
                    orderId = orderId,
                    failure = failure
                )
            ) {
                // The shop comes from token.shopId and the holder from sourceSn. The decision is
                // only logged here.
                val releaseDecision = registry.release(
                    database = database,
                    token = token,
                    shopId = token.shopId,
                    orderId = orderId,
                    sessionId = sessionId,
                    holderSn = sourceSn
                )
                CoreLogger.i(
                    "PaymentCreationSession",
                    "创建失败后释放原支付租约 token=$token orderId=$orderId sessionId=$sessionId sourceSn=$sourceSn decision=$releaseDecision"
                )
            }
        }
    } catch (releaseFailure: Throwable) {
        // The identity check matters because Throwable.addSuppressed throws
        // IllegalArgumentException when given itself.
        if (releaseFailure !== failure) failure.addSuppressed(releaseFailure)
        CoreLogger.e(
            "PaymentCreationSession",
            "创建失败后的租约收尾异常 token=$token orderId=$orderId sessionId=$sessionId sourceSn=$sourceSn",
            releaseFailure
        )
    }
    // The original failure is rethrown whether release happened, was skipped, or failed.
    throw failure
}
