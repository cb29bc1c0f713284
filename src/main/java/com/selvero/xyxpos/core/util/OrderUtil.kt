package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.LocalTableOrderSnapshot
import com.selvero.xyxpos.core.data.order.OrderApprovalResultListener
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionRegistry
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

object OrderUtil {
    private const val TAG = "OrderUtil"
    private const val TRACE_TAG = "SyncOrder"
    private const val ORDER_SYNC_TAG = "orderSync"

    @Volatile
    internal var cachedShopId: Long? = null

    @Volatile
    internal var tableSnapshotCacheInitialized: Boolean = false

    /**
     * SupervisorJob keeps one failed continuation launch from cancelling the scope or its other
     * jobs.
     */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("OrderUtil"))

    internal val approvalContinuationGate = KeyedSuspendOperationGate<Pair<Long, Long>>()

    // 审核通过后在后台续跑订单，审核拒绝只记录日志。
    private val approvalResultListener =
        OrderApprovalResultListener { detailId, isApproved, orderId, orderLookupToken ->
            if (isApproved) {
                // The listener returns at once, and the continuation runs on the IO scope.
                scope.launch {
                    resumeOrderAfterApproval(detailId = detailId, orderId = orderId, continuationToken = orderLookupToken)
                }
            } else {
                CoreLogger.i(TAG, "审核拒绝 detailId=$detailId")
            }
        }

    /**
     * This must stay below the approvalResultListener initializer. Initializers run in source
     * order, so moving it up would register a null listener.
     */
    init {
        OrderSyncBridge.registerApprovalResultListener(approvalResultListener)
    }

    private val repository by lazy(LazyThreadSafetyMode.NONE) { LocalTableOrderRepository() }
    internal val cacheLock = Any()
    private val initializationMutex = Mutex()
    internal val deskMutationGate = KeyedSuspendOperationGate<DeskMutationKey>()
    internal val paymentStateGate = KeyedSuspendOperationGate<PaymentSessionKey>()
    internal val paymentLocalSessionRegistry = OrderPaymentLocalSessionRegistry()

    @Volatile
    internal var cachedSnapshot = LocalTableOrderSnapshot()
    internal var completedPaymentLineMap: Map<Long, List<OrderSettlementPaymentLine>> = emptyMap()
    internal var remoteConfirmedPaymentLineMap: Map<Long, List<OrderSettlementPaymentLine>> = emptyMap()
    private var terminalPaymentIdMap: Map<Long, Set<Long>> = emptyMap()
    internal var orderDiscountMap: Map<Long, OrderSettlementDiscount> = emptyMap()

    /**
     * 执行提交后的一个步骤；失败时记录日志并返回 false，不向外抛出。
     */
    internal suspend fun runOrderPostCommitStep(
        failureMessage: String,
        block: suspend () -> Unit
    ): Boolean {
        // Returns true only when the block finished without throwing. The log call is also
        // guarded, so a logging failure cannot escape.
        val error = runCatching { block() }.exceptionOrNull()
        if (error != null) {
            runCatching { CoreLogger.e(TAG, failureMessage, error) }
        }
        return error == null
    }

    internal fun completeApprovalContinuation(
        detailId: Long,
        contextJson: String,
        continuationToken: ShopDataScopeToken
    ) {
        ShopDataScope.withUnchanged(continuationToken) {
            val database = CoreDatabaseManager.getDatabase()
            val orderApprovalContinuationDao = database.orderApprovalContinuationDao()
            database.runInTransaction {
                val approvalContinuation = orderApprovalContinuationDao.getByDetailId(
                    detailId = detailId,
                    shopId = continuationToken.shopId
                ) ?: error("审核续跑凭据在完成前丢失 detailId=$detailId")
                // Completing an already COMPLETED continuation is a no-op, so a rerun after a
                // partial earlier run does not throw.
                if (approvalContinuation.state == "COMPLETED") return@runInTransaction
                // Any other state throws inside the transaction, so nothing is written.
                require(approvalContinuation.state == "COMMITTED") {
                    "审核续跑业务尚未提交 detailId=$detailId state=${approvalContinuation.state}"
                }
                val completedRows = orderApprovalContinuationDao.transitionState(
                    detailId,
                    continuationToken.shopId,
                    "COMMITTED",
                    "COMPLETED",
                    contextJson,
                    System.currentTimeMillis()
                )
                // The update only matches a row still in COMMITTED. Anything other than exactly
                // one row throws and rolls the transaction back.
                check(completedRows == 1) { "审核续跑完成凭据更新失败 detailId=$detailId" }
            }
        }
    }

    internal suspend fun finishApprovalPostCommit(
        detailId: Long,
        orderId: Long?,
        reportActionName: String,
        contextJson: String,
        continuationToken: ShopDataScopeToken
    ) {
        // A null order id throws before any post-commit step runs.
        val targetOrderId = requireNotNull(orderId) { "审核续跑正式订单缺少编号 detailId=$detailId" }
        // Both steps always run, so the KDS event is still queued when settlement fails.
        val settlementCompleted = runOrderPostCommitStep(
            failureMessage = "接单后自助订单结算失败 detailId=$detailId orderId=$targetOrderId"
        ) {
            settleOrderAfterApproval(
                continuationToken = continuationToken,
                orderId = targetOrderId
            )
        }
        val kdsQueued = runOrderPostCommitStep(
            failureMessage = "$reportActionName 已保存但 KDS 事件发送失败 orderId=$targetOrderId"
        ) {
            queueApprovalKdsEvent(
                orderId = targetOrderId,
                detailId = detailId,
                shopId = continuationToken.shopId
            )
        }
        // 结算或 KDS 事件入队任一失败时，续跑凭据保持 COMMITTED，等待后续重跑。
        if (!kdsQueued || !settlementCompleted) return
        // A failure here is only logged. The rolled-back transaction leaves the continuation in
        // COMMITTED.
        runOrderPostCommitStep(
            failureMessage = "$reportActionName 后台任务已入队但续跑凭据关闭失败 detailId=$detailId"
        ) {
            completeApprovalContinuation(
                detailId = detailId,
                contextJson = contextJson,
                continuationToken = continuationToken
            )
        }
    }

    internal suspend fun resumeOrderAfterApproval(
        detailId: Long,
        orderId: Long?,
        continuationToken: ShopDataScopeToken
    ) {
        // With no order id given, it is looked up on IO. If none is found, nothing runs.
        val targetOrderId = orderId ?: withContext(Dispatchers.IO) {
            resumeOrderAfterApprovalTargetOrderId(continuationToken, detailId)
        } ?: return
        // Continuations are gated per (shopId, order id) key.
        approvalContinuationGate.runExclusive(
            continuationToken.shopId to targetOrderId
        ) {
            runApprovedOrderContinuation(
                detailId = detailId,
                orderId = orderId,
                continuationToken = continuationToken
            )
        }
    }

}
