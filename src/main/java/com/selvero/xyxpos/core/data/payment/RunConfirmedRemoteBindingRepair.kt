/*
 * After a remote payment has succeeded, this retries writing the local creation-intent binding
 * once per entry of the shared delay sequence. On the first success it hands off to the
 * REMOTE_BOUND risk-hold repair queue. A false result or an exception just moves on to the next
 * attempt, while cancellation propagates.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * 后台支付已成功后，按延迟序列重试补写本地创建意图绑定；补写成功后转入 REMOTE_BOUND 风险状态补写。
 */
internal suspend fun runConfirmedRemoteBindingRepair(
    token: ShopDataScopeToken,
    operation: PaymentCreationOperation,
    attemptId: String,
    remotePayment: RemotePaymentResult,
    executor: PaymentCreationIntentExecutor,
    database: CoreRoomDatabase,
    paymentId: Long
) {
    // Each entry is one attempt, and the return inside this inline lambda exits the whole
    // function, so no later entry runs after a success.
    PaymentCreationIntentCoordinator.REMOTE_BOUND_REPAIR_DELAYS_MILLIS.forEachIndexed { index, delayMillis ->
        if (delayMillis > 0L) {
            delay(delayMillis)
        }
        // A thrown exception is logged with the 1-based attempt number and counted as false, so
        // the loop continues.
        val repaired = try {
            executor.repairConfirmedRemoteBinding(
                operation,
                attemptId,
                remotePayment
            )
        } catch (error: CancellationException) {
            // This is rethrown first so that coroutine cancellation, including cancellation raised
            // during delay, is not swallowed by the generic Exception branch below.
            throw error
        } catch (error: Exception) {
            CoreLogger.e(
                "mPayment",
                "后台支付已成功，本地创建意图绑定补写异常 " +
                    "token=$token operation=$operation attemptId=$attemptId payment=$remotePayment attempt=${index + 1}",
                error
            )
            false
        }
        if (repaired) {
            // The order id comes from the operation and the payment id from the caller.
            PaymentCreationIntentCoordinator.enqueueRemoteBoundRiskHoldRepair(
                executor,
                database,
                token,
                operation.orderId,
                paymentId
            )
            return
        }
    }
    // This is reached only when every attempt returned false or threw, or at once if the delay
    // sequence is empty.
    CoreLogger.e(
        "mPayment",
        "后台支付已成功，本地创建意图绑定等待订单同步恢复 token=$token operation=$operation " +
            "attemptId=$attemptId payment=$remotePayment"
    )
}
