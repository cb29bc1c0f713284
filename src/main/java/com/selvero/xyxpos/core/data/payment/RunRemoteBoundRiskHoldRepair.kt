/*
 * This is the second repair stage, run after the binding repair. It retries publishing the
 * REMOTE_BOUND risk hold for the order and payment under the token's shop, using the same delay
 * sequence, and stops at the first true result.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * 创建意图绑定补写成功后，按延迟序列重试补写 REMOTE_BOUND 风险状态。
 */
internal suspend fun runRemoteBoundRiskHoldRepair(
    key: PaymentCreationIntentCoordinator.RemoteBoundRiskHoldKey,
    executor: PaymentCreationIntentExecutor,
    token: ShopDataScopeToken,
    orderId: Long,
    paymentId: Long
) {
    // A zero or negative delay makes that attempt run immediately.
    PaymentCreationIntentCoordinator.REMOTE_BOUND_REPAIR_DELAYS_MILLIS.forEachIndexed { index, delayMillis ->
        if (delayMillis > 0L) {
            delay(delayMillis)
        }
        val published = try {
            executor.publishRemoteBoundRiskHold(
                token.shopId,
                orderId,
                paymentId
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it is not treated as a failed attempt.
            throw error
        } catch (error: Exception) {
            CoreLogger.e(
                "mPayment",
                "后台支付已成功，REMOTE_BOUND 风险状态补写异常 key=$key attempt=${index + 1}",
                error
            )
            false
        }
        if (published) {
            // This return leaves the function from inside the inline lambda, skipping the
            // remaining attempts and the final warning.
            return
        }
        // Both a false result and a caught exception reach this warning, so a throwing attempt is
        // logged twice.
        CoreLogger.w(
            "mPayment",
            "后台支付已成功，REMOTE_BOUND 风险状态尚未补齐 key=$key attempt=${index + 1}"
        )
    }
    CoreLogger.w(
        "mPayment",
        "后台支付已成功，REMOTE_BOUND 风险状态等待后续恢复 key=$key"
    )
}
