/*
 * Publishes a successful member recharge for one payment, retrying after each delay in
 * RECHARGE_PROJECTION_RETRY_DELAYS_MILLIS while a child coroutine watches the shop binding. Each
 * attempt checks the shop token first and then publishes. The loop ends on success, on a failure
 * that cannot be retried, or when the delays run out.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.canRetryBackendProjectionFailure
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun runPublicationJob(
    scope: CoroutineScope,
    shopToken: ShopDataScopeToken,
    paymentId: Long,
    database: CoreRoomDatabase,
) {
    // checkNotNull throws if the scope has no Job, and this job is the one the watcher acts on.
    val coroutineJob = checkNotNull(scope.coroutineContext[Job])
    // 店铺绑定变化时取消当前发布任务
    val watcher = scope.launch {
        coroutineJob.watchPublicationBinding(shopToken, paymentId)
    }
    try {
        for ((index, delayMillis) in MemberRechargeLocalRepository.RECHARGE_PROJECTION_RETRY_DELAYS_MILLIS.withIndex()) {
            if (delayMillis > 0L) delay(delayMillis)
            val failure = runCatching {
                ShopDataScope.requireUnchanged(shopToken)
                MemberRechargeLocalRepository.publishSuccessfulRecharge(database, paymentId, shopToken)
            }.exceptionOrNull() ?: return
            // runCatching also catches cancellation, so it is rethrown here rather than logged and
            // retried.
            if (failure is CancellationException) throw failure
            CoreLogger.e(
                "MemberRechargeLocalRepository",
                "会员充值事实发布失败 shopId=${shopToken.shopId} paymentId=$paymentId attempt=${index + 1}",
                failure,
            )
            // A retryable failure moves on to the next delay; after the last delay the loop ends
            // with no further log.
            if (!canRetryBackendProjectionFailure(failure)) return
        }
    } finally {
        // Cancelling in finally stops the watcher on every exit path.
        watcher.cancel()
    }
}
