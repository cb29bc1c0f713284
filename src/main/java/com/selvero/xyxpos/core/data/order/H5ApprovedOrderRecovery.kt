/*
 * Runs background checks on orders after backend H5 approval, retrying until the stored order
 * reaches a terminal lifecycle status or three attempts pass. request captures or adapts a
 * recovery source, checks that it matches the token, and hands a job to a task registry bound to a
 * supervisor-backed IO scope; that job calls recover. recover reads the order, flow config,
 * details and payments for the token's shop, decides whether automatic settlement applies, then
 * either reconciles approved facts or refreshes a closed order from the backend.
 * source.requireCurrent is checked around each database read and backend call, so a stale source
 * stops the work by throwing.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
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
 * 审核后结算核对：在独立作用域中登记任务，按订单重试刷新后端事实，直至订单进入终态或重试用尽。
 */
internal object H5ApprovedOrderRecovery {
    private const val TAG = "H5ApprovedOrderRecovery"
    // 审核后核对独立于界面生命周期。
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("H5ApprovedOrderRecovery")
    )
    /**
     * Tasks launched here run in scope, and cancel() cancels all of them through cancelAll.
     */
    private val tasks = IndependentRecoveryTasks(scope)

    fun request(
        database: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken,
        originalSource: BackendOrderRecoverySource? = null,
        refreshApprovedFacts: Boolean = false
    ) {
        // Any failure while capturing the source or registering the task is logged and swallowed,
        // so the caller never receives an exception.
        try {
            val source = (originalSource ?: OrderSyncBridge.captureBackendOrderRecoverySource(token))
                .forIndependentExecution()
            // Throws IllegalArgumentException when the source belongs to a different token or
            // orderId is zero or negative; the catch below logs it as not registered.
            require(source.identity.token == token && orderId > 0L)
            // Each task is named by its database and order pair, and source.requireCurrent is
            // passed as its validation step.
            tasks.launch(
                name = database to orderId,
                identity = source.identity,
                validate = source::requireCurrent,
                failed = { _, e ->
                    CoreLogger.e(
                        TAG,
                        "审核后结算核对失败，保留原订单供下次恢复 orderId=$orderId source=${source.identity}",
                        e
                    )
                }
            ) {
                // Before recovery starts, the source is rebound to the running coroutine's
                // context.
                recover(database, orderId, source.forExecution(coroutineContext), refreshApprovedFacts)
            }
        } catch (e: Exception) {
            CoreLogger.e(
                TAG,
                "审核后结算核对未登记 orderId=$orderId token=$token source=${originalSource?.identity}",
                e
            )
        }
    }

    /** 取消所有已登记的核对任务。 */
    fun cancel() = tasks.cancelAll()

    internal suspend fun recover(
        database: CoreRoomDatabase,
        orderId: Long,
        source: BackendOrderRecoverySource,
        refreshApprovedFacts: Boolean = false
    ) = withContext(Dispatchers.IO) {
        val token = source.identity.token
        // Worked example: with refreshApprovedFacts true, attempt 0 reconciles even a terminal
        // order, while attempts 1 and 2 stop once the status is terminal. The waits are 500 ms
        // after attempt 0 and 1000 ms after attempt 1.
        repeat(3) { attempt ->
            source.requireCurrent()
            // If this shop has no such order, recovery ends quietly.
            val order = database.orderInfoDao().getByIdForShop(orderId, token.shopId) ?: return@withContext
            // 仅首轮在要求时强制刷新已审核事实，此时不因订单已是终态而跳过。
            val shouldRefreshApprovedFacts = refreshApprovedFacts && attempt == 0
            if (!shouldRefreshApprovedFacts && OrderLifecycleStatus.requireFromStorageValue(order.orderStatus).isTerminal()) return@withContext
            val flowConfig = database.orderFlowConfigDao().getById(orderId, token.shopId)
            val details = database.orderInfoDetailDao().getByOrderId(orderId, token.shopId)
            val payments = database.orderPaymentDao().getByOrderId(orderId, token.shopId)
            val totalPrice = order.payAmount
            source.requireCurrent()
            // 只有非线下、有应付金额且含H5后台明细的订单才考虑自动结算。
            val canAutoSettle = order.orderMode != "OFFLINE" && totalPrice != null &&
                details.any { OrderApprovalTimePolicy.isBackendH5(it.source, it.sourceSn) } &&
                OrderSettlementProgressPolicy.canAutomaticallySettle(
                    flowConfig?.autoSettle,
                    order.receptionPay,
                    OrderPaymentSummaryPolicy.summarize(payments, totalPrice).status ==
                        OrderAggregatePaymentStatus.PAID,
                    details.map { it.approveStatus }
                )
            // Without a forced refresh, an order that is not eligible for automatic settlement is
            // left as it is.
            if (!shouldRefreshApprovedFacts && !canAutoSettle) return@withContext
            // A forced refresh skips canAutoSettle, so these two guards still require a
            // non-offline order with at least one H5 backend detail.
            if (order.orderMode == "OFFLINE") return@withContext
            if (details.none { OrderApprovalTimePolicy.isBackendH5(it.source, it.sourceSn) }) return@withContext
            // 明细必须全部属于本订单与当前店铺。
            if (!details.all { it.orderId == orderId && it.deptId == token.shopId }) return@withContext
            try {
                val result = if (shouldRefreshApprovedFacts) {
                    // Throws IllegalArgumentException when no inventory authority is captured; the
                    // generic catch logs it as a failed attempt.
                    val inventoryAuthority = requireNotNull(
                        OrderApprovalInventoryCommit.captureAuthority(token)
                    )
                    OrderApproveQueueManager.reconcileApprovedBackendOrder(
                        database,
                        orderId,
                        token,
                        false,
                        inventoryAuthority,
                        source
                    )
                } else {
                    OrderApproveQueueManager.refreshClosedOrderFromBackend(database, orderId, source, true)
                }
                source.requireCurrent()
                CoreLogger.i(TAG, "审核后结算核对 orderId=$orderId attempt=${attempt + 1} source=${source.identity} result=$result")
                val latest = database.orderInfoDao().getByIdForShop(orderId, token.shopId)
                source.requireCurrent()
                // A vanished or terminal order ends recovery; otherwise the loop waits and tries
                // again.
                if (latest == null || OrderLifecycleStatus.requireFromStorageValue(latest.orderStatus).isTerminal()) return@withContext
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not logged and retried as an ordinary failure.
                throw e
            } catch (e: Exception) {
                CoreLogger.e(
                    TAG,
                    "审核后结算本次核对失败 orderId=$orderId attempt=${attempt + 1} source=${source.identity}",
                    e
                )
                // A source that went stale during the failed attempt throws here and ends the loop
                // instead of retrying.
                source.requireCurrent()
            }
            // 订单仍未终态时按轮次递增等待后重试，最后一轮不再等待。
            if (attempt + 1 < 3) delay(500L * (attempt + 1))
        }
        // Reached only when all three attempts finish without the order becoming terminal and
        // without any early return.
        CoreLogger.w(
            TAG,
            "审核后结算本轮核对结束，保留正式PAY/PASS等待下次恢复 orderId=$orderId source=${source.identity}"
        )
    }
}
