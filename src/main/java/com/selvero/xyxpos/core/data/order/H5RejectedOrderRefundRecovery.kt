/*
 * Reads rejected H5 orders back from the backend in the background, so that a member-pay payment
 * still PAID locally gets its matching refund record. request picks a recovery source, checks it
 * against the token and orderId, and registers a task named by the database and orderId pair.
 * recover polls needsRecovery around backend refreshes. needsRecovery decides from local order,
 * payment and detail rows whether the refund is still missing. cancel drops all registered tasks.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.IndependentRecoveryTasks
import com.selvero.xyxpos.core.log.CoreLogger

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * H5 拒单后从后端回读，补齐本地缺失的会员退款事实。
 */
internal object H5RejectedOrderRefundRecovery {
    private const val TAG = "H5RejectedRefundRecovery"
    /**
     * SupervisorJob keeps one failed recovery from cancelling the other recoveries in this scope.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO +
            CoreCoroutineFailures.handler(TAG)
    )
    private val tasks = IndependentRecoveryTasks(scope)

    fun request(
        database: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken,
        originalSource: BackendOrderRecoverySource? = null
    ) {
        try {
            // A source passed in by the caller wins; otherwise one is captured for the token now,
            // at request time, rather than when the task runs.
            val source = (originalSource
                ?: OrderSyncBridge.captureBackendOrderRecoverySource(token))
                .forIndependentExecution()
            // require throws IllegalArgumentException, which the generic catch below only logs, so
            // a mismatched token or an orderId of zero or less never registers a task.
            require(source.identity.token == token && orderId > 0)
            tasks.launch(
                name = database to orderId,
                identity = source.identity,
                validate = source::requireCurrent,
                failed = { _, failure ->
                    CoreLogger.e(
                        TAG,
                        "拒单后退款回读失败，保留原支付记录供启动或重连恢复 orderId=$orderId source=${source.identity}",
                        failure
                    )
                },
                action = { recover(database, orderId, source.forExecution(coroutineContext)) }
            )
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not swallowed and logged by the generic catch.
            throw e
        } catch (e: Exception) {
            CoreLogger.e(
                TAG,
                "拒单后退款回读未登记 orderId=$orderId token=$token source=${originalSource?.identity}",
                e
            )
        }
    }

    fun cancel() {
        tasks.cancelAll()
    }

    // 最多回读三次，两次之间按尝试次数递增等待；仍未补齐则抛出异常交由任务失败处理。
    internal suspend fun recover(
        database: CoreRoomDatabase,
        orderId: Long,
        source: BackendOrderRecoverySource
    ) {
        withContext(Dispatchers.IO) {
            val shopId = source.identity.token.shopId
            repeat(3) { attempt ->
                source.requireCurrent()
                // Checked before the refresh, so an order that is already complete returns without
                // calling the backend.
                if (!needsRecovery(database, orderId, shopId)) return@withContext
                try {
                    val result = OrderApproveQueueManager.refreshClosedOrderFromBackend(
                        database,
                        orderId,
                        source
                    )
                    // Checked again after the suspending refresh, because the source may have gone
                    // stale while the call ran.
                    source.requireCurrent()
                    CoreLogger.i(
                        TAG,
                        "拒单后退款回读 orderId=$orderId attempt=${attempt + 1} source=${source.identity} result=$result"
                    )
                    if (!needsRecovery(database, orderId, shopId)) return@withContext
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    CoreLogger.e(
                        TAG,
                        "拒单后退款回读本次失败 orderId=$orderId attempt=${attempt + 1} source=${source.identity}",
                        e
                    )
                    // This runs inside the catch block, so a failure here escapes recover instead
                    // of being retried.
                    source.requireCurrent()
                }
                // Waits 500 ms after attempt 0 and 1000 ms after attempt 1. There is no wait after
                // attempt 2, since the loop ends there.
                if (attempt < 2) delay((attempt + 1) * 500L)
            }
            // check(false) always throws IllegalStateException, so the task ends in failure.
            check(false) {
                "拒单后会员退款事实尚未补齐 orderId=$orderId source=${source.identity}"
            }
        }
    }

    internal fun needsRecovery(
        database: CoreRoomDatabase,
        orderId: Long,
        shopId: Long
    ): Boolean {
        // No order for this shop, OFFLINE mode, or a status other than REFUSE all mean there is
        // nothing to recover.
        val order = database.orderInfoDao().getByIdForShop(orderId, shopId) ?: return false
        if (order.orderMode == "OFFLINE") {
            return false
        }
        if (order.orderStatus != OrderLifecycleStatus.REFUSE.storageValue) return false
        val payments = database.orderPaymentDao().getByOrderId(orderId, shopId)
        // A PAID member payment whose id appears as the targetId of some REFUND row already has
        // its refund.
        val refundedMemberPaymentIds = payments
            .filter { PayStatus.fromValue(it.payStatus) == PayStatus.REFUND }
            .mapNotNull { it.targetId }
            .toSet()
        // The order counts as rejected via H5 only if a detail row with lotNum 1 is REFUSE and
        // isBackendH5 accepts its source and sourceSn.
        val isH5RejectedOrder = database.orderInfoDetailDao().getByOrderId(orderId, shopId).any {
            it.lotNum == 1 &&
                it.approveStatus == "REFUSE" &&
                OrderApprovalTimePolicy.isBackendH5(it.source, it.sourceSn)
        }
        // Example: a MEMBER_PAY payment with id 7 is PAID and no REFUND row targets 7, so the
        // result is true. Adding a REFUND row with targetId 7 makes it false.
        return isH5RejectedOrder &&
            payments.any {
                it.payType == "MEMBER_PAY" &&
                    PayStatus.fromValue(it.payStatus) == PayStatus.PAID &&
                    it.id !in refundedMemberPaymentIds
            }
    }
}
