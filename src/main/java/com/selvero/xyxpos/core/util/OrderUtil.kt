/*
 * Gathers the order operations in one object. Most public suspend functions capture the shop scope
 * token and database on the calling thread, switch to IO and hand off to a repository, a
 * package-level helper or submitAuthoritativeOrder, which sends an OrderMutationRequest through
 * OrderSyncBridge. On the device with local authority, commitAuthoritativeOrderMutation validates
 * the command, takes the per-order submission lock, dispatches by mutation type and returns the
 * stored receipt. Approved scan and self orders resume in the background from a stored
 * continuation. Shop-bound caches of the table snapshot, payment lines and discounts are replaced
 * under cacheLock and reset when another shop's data is prepared.
 */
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
import com.selvero.xyxpos.core.data.order.OrderApprovalContinuationPolicy
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculationInput
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculator
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import java.util.concurrent.CancellationException
import org.json.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.order.DeskEditingCommand
import com.selvero.xyxpos.core.data.order.DeskEditingCommands
import com.selvero.xyxpos.core.data.order.DeskEditingKind
import com.selvero.xyxpos.core.data.order.DeskEditingRejectedException
import com.selvero.xyxpos.core.data.order.DeskOpeningCommand
import com.selvero.xyxpos.core.data.order.OrderAddDishBlockedException
import com.selvero.xyxpos.core.data.order.OrderBatchFinancialPolicy
import com.selvero.xyxpos.core.data.order.OrderCommandPresentationCapture
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderMoveDeskFailure
import com.selvero.xyxpos.core.data.order.OrderMoveDeskFailureReason
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.order.OrderMutationRejectedException
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationSubmitResult
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderProcessDescriptionPolicy
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeBridge
import com.selvero.xyxpos.core.log.CoreFlowTrace
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.sync.withLock
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.order.OrderAddDishResult
import com.selvero.xyxpos.core.data.order.OrderCreateResult
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.OrderMutationCommitContext
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.order.SplitOrderSaveRequest
import com.selvero.xyxpos.core.data.payment.OrderPaymentCommitRecoveryPolicy
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalCommitFact
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionReconcileResult
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionOccupiedException
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionUnavailableException
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentCoordinator
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore
import com.selvero.xyxpos.core.data.payment.retireAbandonedPaymentSessionBeforeAcquire
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager
import java.math.BigDecimal
import org.json.JSONException
import com.selvero.xyxpos.core.data.order.OrderCurrentPricingItems
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderOperationFailureRecovery
import com.selvero.xyxpos.core.data.order.OrderSettlementMutationInput
import com.selvero.xyxpos.core.data.order.discountedGoodsAmount
import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationBarrierStore
import com.selvero.xyxpos.core.data.payment.OrderPaymentRequestAmountMode
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionHandle
import androidx.room.withTransaction
import com.selvero.xyxpos.core.data.order.OrderAdditionalRecordEntity
import com.selvero.xyxpos.core.data.order.OrderGoodsAmountCalculator
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.getDiscountedGoodsAmount
import com.selvero.xyxpos.core.data.order.getOperationCount
import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitFactOrigin
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalCommitAuthorization
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionSnapshot
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.order.DeskCleaningCommand
import com.selvero.xyxpos.core.print.PrintLocalizedText
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitAuthorityConsumer
import com.selvero.xyxpos.core.data.order.OrderReportRemoteRepository
import com.selvero.xyxpos.core.data.order.ApprovalHandleResult
import com.selvero.xyxpos.core.data.order.DeferredSelfOrderApproval
import com.selvero.xyxpos.core.data.order.OrderApprovalManager
import com.selvero.xyxpos.core.data.order.OrderCommittedSnapshotCapture
import com.selvero.xyxpos.core.data.order.OrderMutationPublicationStore
import com.selvero.xyxpos.core.data.order.OrderMutationReceiptStore
import com.selvero.xyxpos.core.data.order.OrderRemarkCommand
import com.selvero.xyxpos.core.data.order.OrderSettlementIdentity
import com.selvero.xyxpos.core.data.shop.resolveScanOrderRule
import com.selvero.xyxpos.core.data.shop.resolveSelfOrderRule
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import com.selvero.xyxpos.core.kds.KdsOrderNoticeProducer
import com.selvero.xyxpos.core.data.order.KdsDishAdvanceResult
import com.selvero.xyxpos.core.data.order.KdsMutationInput
import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess
import com.selvero.xyxpos.core.data.order.OrderMutationResult
import com.selvero.xyxpos.core.data.order.OrderDeskSearchSummary
import com.selvero.xyxpos.core.data.order.OrderProcessEntity
import com.selvero.xyxpos.core.data.order.OrderSettlementConfig
import com.selvero.xyxpos.core.data.order.OrderTaxRecordEntity
import com.selvero.xyxpos.core.data.order.PreparedOrderUpdate
import com.selvero.xyxpos.core.data.order.nextOrderRevision
import com.selvero.xyxpos.core.data.order.CommittedOrderPublicationSource
import com.selvero.xyxpos.core.data.order.OrderApprovalRequestPublisher
import com.selvero.xyxpos.core.data.order.OrderAuditPresentationSnapshot
import com.selvero.xyxpos.core.data.order.OrderPaymentHistoryLine
import com.selvero.xyxpos.core.data.order.OrderPaymentPresentation
import com.selvero.xyxpos.core.data.order.OrderProcessStore
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.payment.OrderPaymentMinorUnitPolicy
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearReason
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearance
import com.selvero.xyxpos.core.data.payment.releaseLocalPaymentSession
import com.selvero.xyxpos.core.data.order.OrderPaymentSettlementSnapshot
import kotlin.jvm.Volatile
import com.selvero.xyxpos.core.data.goods.GoodsInfoManager
import com.selvero.xyxpos.core.data.order.OrderRemarkTargetType
import com.selvero.xyxpos.core.data.order.OrderSubmissionSnapshotValidator
import com.selvero.xyxpos.core.data.order.committedPublicationStep
import com.selvero.xyxpos.core.print.execute.resolveKitchenOrderIdentifier
import com.selvero.xyxpos.core.data.order.OrderSettlementProgressPolicy
import com.selvero.xyxpos.core.data.order.OrderPaymentSummaryPolicy
import com.selvero.xyxpos.core.data.order.OrderAggregatePaymentStatus
import java.nio.ByteBuffer
import java.security.MessageDigest

object OrderUtil {
    private const val TAG = "OrderUtil"
    private const val TRACE_TAG = "SyncOrder"
    private const val ORDER_SYNC_TAG = "orderSync"

    /**
     * The shop that the cached fields below currently describe, or null after clear().
     * resetCacheLocked is where it changes. Readers compare it with the current or expected shop
     * before they trust any cached value.
     */
    @Volatile
    internal var cachedShopId: Long? = null

    /**
     * Tells a loaded table snapshot apart from the empty default left by a reset.
     * refreshSnapshotCache sets it true, while resetCacheLocked and
     * invalidateCommittedTableSnapshot set it false. getCachedSnapshot and isCacheReadyForShop
     * therefore return nothing while only the empty default is present.
     */
    @Volatile
    internal var tableSnapshotCacheInitialized: Boolean = false

    /**
     * Background scope used by the approval listener. SupervisorJob keeps one failed resumption
     * from cancelling the scope or later launches. IO suits the database reads of the resume path,
     * and the handler from CoreCoroutineFailures receives any exception that escapes a launched
     * job.
     */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("OrderUtil"))

    /**
     * Keyed by the (shopId, orderId) pair. resumeOrderAfterApproval runs each resumption through
     * runExclusive on this key, so every resumption of one order goes through the same gate entry.
     */
    internal val approvalContinuationGate = KeyedSuspendOperationGate<Pair<Long, Long>>()

    // 审核通过后在后台续跑订单，审核拒绝只记录日志。
    private val approvalResultListener =
        OrderApprovalResultListener { detailId, isApproved, orderId, orderLookupToken ->
            if (isApproved) {
                // The listener returns at once and the resume runs as a separate job on scope, so
                // a slow or failing resumption does not block or throw into the code that reported
                // the approval result.
                scope.launch {
                    resumeOrderAfterApproval(detailId = detailId, orderId = orderId, continuationToken = orderLookupToken)
                }
            } else {
                CoreLogger.i(TAG, "审核拒绝 detailId=$detailId")
            }
        }

    /**
     * Kotlin initializes an object on first access, so the listener is registered the first time
     * any code touches OrderUtil, and only once.
     */
    init {
        OrderSyncBridge.registerApprovalResultListener(approvalResultListener)
    }

    /**
     * Shared repository used by the read helpers and the cache refreshes. Its lazy initializer
     * runs without synchronization (LazyThreadSafetyMode.NONE). Write paths usually build their
     * own LocalTableOrderRepository bound to a database captured on the calling thread instead of
     * using this one.
     */
    internal val repository by lazy(LazyThreadSafetyMode.NONE) { LocalTableOrderRepository() }
    /**
     * Monitor held whenever the cache fields below are read together or replaced. The maps are
     * plain vars, so they agree with cachedShopId only when they are read under this lock.
     */
    internal val cacheLock = Any()
    /**
     * Lets only one initializeAfterLogin load run at a time. The readiness check is repeated after
     * the mutex is acquired, so a waiting caller does not reload what the previous holder just
     * loaded.
     */
    private val initializationMutex = Mutex()
    internal val deskMutationGate = KeyedSuspendOperationGate<DeskMutationKey>()
    internal val paymentStateGate = KeyedSuspendOperationGate<PaymentSessionKey>()
    /**
     * This device's payment session registry. The reconcile, bind, snapshot and release helpers
     * below pass it the database, the shop token and the shop id explicitly rather than relying on
     * the current scope.
     */
    internal val paymentLocalSessionRegistry = OrderPaymentLocalSessionRegistry()

    /**
     * Last loaded table snapshot for cachedShopId. It is a real snapshot only while
     * tableSnapshotCacheInitialized is true.
     */
    @Volatile
    internal var cachedSnapshot = LocalTableOrderSnapshot()
    /**
     * Per-order payment lines treated as received: database lines merged with remote-confirmed
     * lines that are not stored yet. Every update assigns a new map instead of mutating the old
     * one, so a list handed out earlier is not changed by later updates.
     */
    internal var completedPaymentLineMap: Map<Long, List<OrderSettlementPaymentLine>> = emptyMap()
    /**
     * Lines published from remote payment results before the database reflects them.
     * refreshCompletedPaymentLineCacheFromDatabase keeps only the lines that the fresh snapshot
     * still reports as uncommitted, and closed orders drop their entry entirely.
     */
    internal var remoteConfirmedPaymentLineMap: Map<Long, List<OrderSettlementPaymentLine>> = emptyMap()
    /**
     * Payment ids that the latest database snapshot reports as terminal, per order.
     * publishRemoteConfirmedPaymentLine checks this set, so a remote result that arrives late
     * cannot re-add a payment that is already terminal.
     */
    private var terminalPaymentIdMap: Map<Long, Set<Long>> = emptyMap()
    /**
     * Per-order discount last read from the database by refreshOrderDiscountCacheFromDatabase. It
     * is cleared together with the other maps when the cache switches shops.
     */
    internal var orderDiscountMap: Map<Long, OrderSettlementDiscount> = emptyMap()

    /**
     * 执行提交后的一个步骤；失败时记录日志并返回 false，不向外抛出。
     */
    internal suspend fun runOrderPostCommitStep(
        failureMessage: String,
        block: suspend () -> Unit
    ): Boolean {
        // runCatching catches every Throwable, CancellationException included. A cancelled step is
        // therefore reported as a failed step and returns false instead of cancelling the caller.
        val error = runCatching { block() }.exceptionOrNull()
        if (error != null) {
            // The log call is guarded as well, so a failure inside the logger cannot turn a
            // handled step failure into a thrown one.
            runCatching { CoreLogger.e(TAG, failureMessage, error) }
        }
        return error == null
    }

    /**
     * Closes a stored approval continuation inside one Room transaction while the shop scope still
     * matches the token. A record that is already COMPLETED returns quietly, so repeat calls are
     * harmless. A missing record, any state other than COMMITTED, or an update that changes a row
     * count other than one throws, which rolls back the transaction and leaves the record as it
     * was.
     */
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
                // A second completion of the same detailId ends here without writing anything.
                if (approvalContinuation.state == "COMPLETED") return@runInTransaction
                require(approvalContinuation.state == "COMMITTED") {
                    "审核续跑业务尚未提交 detailId=$detailId state=${approvalContinuation.state}"
                }
                // The expected state COMMITTED and the new state are passed together with the
                // final context and the current time. The check below requires exactly one changed
                // row.
                val completedRows = orderApprovalContinuationDao.transitionState(
                    detailId,
                    continuationToken.shopId,
                    "COMMITTED",
                    "COMPLETED",
                    contextJson,
                    System.currentTimeMillis()
                )
                check(completedRows == 1) { "审核续跑完成凭据更新失败 detailId=$detailId" }
            }
        }
    }

    /**
     * Runs the two background duties of a committed approval: automatic settlement first, then the
     * kitchen notice. Each runs inside runOrderPostCommitStep, so a failure in one still lets the
     * other run. The continuation is closed only when both succeed, and a failure while closing it
     * is only logged. A null orderId throws before any step starts.
     */
    internal suspend fun finishApprovalPostCommit(
        detailId: Long,
        orderId: Long?,
        reportActionName: String,
        contextJson: String,
        continuationToken: ShopDataScopeToken
    ) {
        val targetOrderId = requireNotNull(orderId) { "审核续跑正式订单缺少编号 detailId=$detailId" }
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

    /**
     * 审核通过后：订单仍待结算、已付清且满足自动结算条件时完成结算；否则不做任何事。
     */
    private suspend fun settleOrderAfterApproval(continuationToken: ShopDataScopeToken, orderId: Long) {
        val database = CoreDatabaseManager.getDatabase()
        val shopId = continuationToken.shopId
        // The automatic source is null when the order is not ready; scan orders settle as H5.
        val automaticSource = withContext(Dispatchers.IO) {
            ShopDataScope.withUnchanged(continuationToken) {
                val order = database.orderInfoDao().getByIdForShop(orderId, shopId)
                val payAmount = order?.payAmount
                // Ready needs all of the following: the order row exists and has a payAmount, its
                // status is PAY, and the settlement policy allows automatic settlement. The policy
                // inputs are the flow config's autoSettle flag, the reception-pay flag, whether
                // the summarized payments reach PAID against payAmount, and the approval status of
                // every batch of the order.
                val ready = order != null && payAmount != null &&
                    order.orderStatus == OrderLifecycleStatus.PAY.storageValue &&
                    OrderSettlementProgressPolicy.canAutomaticallySettle(
                        autoSettle = database.orderFlowConfigDao().getById(orderId, shopId)?.autoSettle,
                        receptionPay = order.receptionPay,
                        fullyPaid = OrderPaymentSummaryPolicy.summarize(
                            database.orderPaymentDao().getByOrderId(orderId, shopId),
                            payAmount,
                        ).status == OrderAggregatePaymentStatus.PAID,
                        approvalStatuses = database.orderInfoDetailDao().getByOrderId(orderId, shopId)
                            .map { it.approveStatus },
                    )
                when {
                    !ready -> null
                    ShopScanConfigSource.fromValue(order?.orderSource) == ShopScanConfigSource.SELF -> PaymentRequestSource.SELF
                    else -> PaymentRequestSource.H5
                }
            }
        } ?: return
        // A false result from completeOrderSettlement becomes an IllegalStateException here.
        // finishApprovalPostCommit then records the step as failed and leaves the continuation in
        // COMMITTED.
        check(
            completeOrderSettlement(
                paymentDatabase = database,
                orderId = orderId,
                requireTableClear = false,
                automaticSource = automaticSource,
                expectedShopToken = continuationToken,
            )
        ) { "审核后自动结算未完成 orderId=$orderId" }
    }

    /**
     * 审核通过的批次：只把该批次中尚未提醒过的新增商品登记为厨房提醒。
     */
    private suspend fun queueApprovalKdsEvent(orderId: Long, detailId: Long, shopId: Long) {
        // The token is captured from the current scope and compared with the continuation's shop.
        // If the shop changed after the commit, this step fails instead of publishing a kitchen
        // notice under another shop's token.
        val token = ShopDataScope.captureToken()
        require(token.shopId == shopId) { "审核厨房提醒店铺不一致 orderId=$orderId detailId=$detailId" }
        withContext(Dispatchers.IO) {
            KdsOrderNoticeProducer.publishApprovedBatch(CoreDatabaseManager.getDatabase(), orderId, detailId, token)
        }
    }

    /**
     * Entry point from the approval listener. When the notification has no orderId, the id is
     * taken from the stored continuation, but only to build the gate key. The original orderId,
     * possibly null, is passed on, and the serialized body rereads the detail and continuation
     * itself. If neither source yields an id, nothing runs.
     */
    internal suspend fun resumeOrderAfterApproval(
        detailId: Long,
        orderId: Long?,
        continuationToken: ShopDataScopeToken
    ) {
        val targetOrderId = orderId ?: withContext(Dispatchers.IO) {
            loadOrderAndApprovalContinuation(continuationToken, CoreDatabaseManager.getDatabase(), detailId)?.second?.orderId
        } ?: return
        // Runs the body through approvalContinuationGate keyed by shop and order, the same key
        // that every resumption of this order uses.
        approvalContinuationGate.runExclusive(
            continuationToken.shopId to targetOrderId
        ) {
            resumeOrderAfterApprovalSerialized(
                detailId = detailId,
                orderId = orderId,
                continuationToken = continuationToken
            )
        }
    }

    /**
     * Resumes an approved order change: reloads the stored approval and its continuation,
     * checks that this device owns it, then applies the add-dish, create-order or
     * quick-order action and runs the post-commit steps. Failures are logged, not thrown.
     */
    internal suspend fun resumeOrderAfterApprovalSerialized(
        detailId: Long,
        orderId: Long?,
        continuationToken: ShopDataScopeToken
    ) {
        val database = CoreDatabaseManager.getDatabase()
        // The detail and the continuation are read on IO after the scope check. If either row is
        // missing, the whole resume ends silently.
        val loaded = withContext(Dispatchers.IO) {
            ShopDataScope.requireUnchanged(continuationToken)
            val detail = database.orderInfoDetailDao()
                .getByDetailId(detailId, continuationToken.shopId)
                ?: return@withContext null
            val continuation = database.orderApprovalContinuationDao()
                .getByDetailId(detailId, continuationToken.shopId)
                ?: return@withContext null
            detail to continuation
        } ?: return
        val (detail, continuation) = loaded
        // Only a batch whose approveStatus is PASS continues. Any other status returns without
        // touching the continuation.
        if (detail.approveStatus != "PASS") return
        // Ownership is decided from four inputs: the detail, the continuation, whether this device
        // currently holds LOCAL_AUTHORITY for the token, and the shop id. A device that does not
        // own the continuation logs a warning and returns without changing anything.
        if (!OrderApprovalContinuationPolicy.ownsContinuation(
                detail,
                continuation,
                OrderSyncBridge.resolveOrderMutationAuthority(continuationToken) ==
                    OrderMutationAuthorityMode.LOCAL_AUTHORITY,
                continuationToken.shopId
            )
        ) {
            CoreLogger.w(
                "OrderUtil",
                "跳过非主机或不匹配的审核续跑 detailId=$detailId sourceSn=${detail.sourceSn}"
            )
            return
        }
        val contextJson = continuation.contextJson
        try {
            // The raw JSON supplies the scalar fields that each branch reads, such as deskId,
            // remark, staff and diner count. The decoded snapshot supplies the action type, the
            // order type and the item lists.
            val context = JSONObject(contextJson)
            val snapshot = OrderApprovalContinuationPolicy.decodeAndRequireSnapshot(contextJson)
            val actionType = snapshot.actionType
            val continuationOrderId = continuation.orderId
            // A notification that names an order must name the continuation's order. A mismatch
            // throws into the catch below, where it is logged and the resume stops.
            if (orderId != null) {
                require(orderId == continuationOrderId) {
                    "审核续跑通知订单与凭据不一致 detailId=$detailId"
                }
            }
            // Checks that the continuation agrees with the approval status, the action type, the
            // stored context and both order ids, then returns its state. COMPLETED means an
            // earlier run already closed the continuation after its post-commit steps, so nothing
            // is repeated.
            val continuationState = OrderApprovalContinuationPolicy.requireMatchingContinuation(
                detail.approveStatus,
                continuation,
                actionType,
                contextJson,
                detail.orderId,
                continuationOrderId
            )
            if (continuationState == "COMPLETED") return
            // Throws for any source value that is not in canonical form, before anything is
            // written.
            val source = ShopScanConfigSource.requireCanonicalValue(detail.source)
            // The shop scope is checked here and again just before each repository write. The
            // snapshot must also belong to the token's shop.
            ShopDataScope.requireUnchanged(continuationToken)
            OrderApprovalContinuationPolicy.requireSnapshotShop(snapshot, continuationToken.shopId)
            when (actionType) {
                "addDish" -> {
                    // optLong returns 0 for a missing deskId, and takeIf turns 0 or a negative
                    // value into null. An add-dish context without a desk then passes a null
                    // deskId, and the summary takes the desk record from the stored order when one
                    // exists.
                    val deskId = context.optLong("deskId").takeIf { it > 0L }
                    val items = snapshot.items
                    val packageItems = snapshot.packageItems
                    // With replaceExistingItems false, the summary covers the order's current
                    // financially effective lines plus this batch, so the stored totals include
                    // both.
                    val summary = calculateOrderChangeSettlementSummary(
                        repository,
                        continuationOrderId,
                        deskId,
                        items,
                        packageItems,
                        null,
                        false
                    )
                    ShopDataScope.requireUnchanged(continuationToken)
                    // Writes the approved batch under the stored detailId and context. A null
                    // result throws inside the try, is only logged, and no post-commit step runs.
                    val commit = repository.appendItems(
                        deskId,
                        continuationOrderId,
                        items,
                        packageItems,
                        source,
                        summary,
                        false,
                        continuationToken,
                        detailId,
                        contextJson
                    ) ?: throw IllegalStateException("审核加菜未生成本地快照")
                    val order = commit.order
                    // Each post-commit step is isolated. The cache refreshes and the inventory
                    // task may fail without stopping settlement, the kitchen notice or the page
                    // notification. The listeners are told last, after finishApprovalPostCommit.
                    runOrderPostCommitStep("审核加菜已保存但桌台缓存刷新失败 orderId=${order.id}") {
                        refreshDeskCacheAfterScopeCheck(continuationToken)
                    }
                    runOrderPostCommitStep("审核加菜已保存但订单快照缓存刷新失败 orderId=${order.id}") {
                        refreshSnapshotCacheWithoutScopeCheck()
                    }
                    runOrderPostCommitStep("审核加菜已保存但库存后台任务入队失败 orderId=${order.id}") {
                        reportInventoryApprovalAddDish(database, continuationToken)
                    }
                    finishApprovalPostCommit(
                        detailId,
                        order.id,
                        "审核通过加菜",
                        contextJson,
                        continuationToken
                    )
                    runOrderPostCommitStep("审核加菜已保存但页面通知失败 orderId=${order.id}") {
                        notifyApprovedAddDishListeners(continuationToken, order)
                    }
                    // The closing log line is guarded in the same way as the steps above.
                    runCatching {
                        CoreLogger.i("OrderUtil", "审核通过继续加菜 orderId=${order.id}")
                    }
                }
                "createOrder" -> {
                    // Unlike addDish, a create-order context must carry deskId. getLong throws
                    // JSONException when the key is missing, and the require rejects 0 or negative
                    // values.
                    val deskId = context.getLong("deskId")
                    require(deskId > 0L) { "审核创建订单桌台编号无效 detailId=$detailId" }
                    val orderType = requireNotNull(snapshot.orderType)
                    // A missing remark reads as an empty string, and a blank service staff name
                    // becomes null.
                    val remark = context.optString("remark", "")
                    val serviceStaffId = context.optLong("serviceStaffId").takeIf { it > 0L }
                    val serviceStaffName = context.optString("serviceStaffName", "")
                        .takeIf { it.isNotBlank() }
                    val items = snapshot.items
                    val packageItems = snapshot.packageItems
                    // replaceExistingItems true prices only the snapshot's items. The snapshot's
                    // order type is used when no stored order exists yet; otherwise the stored
                    // order's type wins.
                    val summary = calculateOrderChangeSettlementSummary(
                        repository,
                        continuationOrderId,
                        deskId,
                        items,
                        packageItems,
                        orderType.apiValue,
                        true
                    )
                    ShopDataScope.requireUnchanged(continuationToken)
                    // Creates the formal order from the approved snapshot under the stored order
                    // id and detailId. A null result throws and is logged by the catch below.
                    val order = repository.commitApprovedOrderCreation(
                        deskId,
                        items,
                        packageItems,
                        continuationOrderId,
                        source,
                        remark,
                        serviceStaffId,
                        serviceStaffName,
                        summary,
                        detailId,
                        contextJson,
                        continuationToken
                    ) ?: throw IllegalStateException("审核创建订单未生成本地快照")
                    runOrderPostCommitStep("审核创建订单已保存但桌台缓存刷新失败 orderId=${order.id}") {
                        refreshDeskCacheAfterScopeCheck(continuationToken)
                    }
                    runOrderPostCommitStep("审核创建订单已保存但订单快照刷新失败 orderId=${order.id}") {
                        refreshSnapshotCacheWithoutScopeCheck()
                    }
                    runOrderPostCommitStep("审核创建订单已保存但库存后台任务入队失败 orderId=${order.id}") {
                        com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager.dispatchAndReportInventoryChangedAsync(database, "approval_create_order", continuationToken)
                    }
                    finishApprovalPostCommit(
                        detailId,
                        order.id,
                        "审核通过创建订单",
                        contextJson,
                        continuationToken
                    )
                    runOrderPostCommitStep("审核创建订单已保存但页面通知失败 orderId=${order.id}") {
                        notifyApprovedOrderCreationListeners(continuationToken, order)
                    }
                    runCatching {
                        CoreLogger.i("OrderUtil", "审核通过继续下单 orderId=${order.id}")
                    }
                }
                "createQuickOrder" -> {
                    // A quick order needs no desk. dinerCount is mandatory: getInt throws when it
                    // is missing, and a value of 0 or less is rejected.
                    val orderType = requireNotNull(snapshot.orderType)
                    val vipMemberId = context.optLong("vipMemId").takeIf { it > 0L }
                    val serviceStaffId = context.optLong("serviceStaffId").takeIf { it > 0L }
                    val serviceStaffName = context.optString("serviceStaffName", "")
                        .takeIf { it.isNotBlank() }
                    val remark = context.optString("remark", "")
                    val dinerCount = context.getInt("dinerCount")
                    require(dinerCount > 0) { "审核快速订单用餐人数无效 detailId=$detailId" }
                    // deskRecordId is optional. A missing or non-positive value is passed on as
                    // null.
                    val deskRecordId = context.optLong("deskRecordId").takeIf { it > 0L }
                    val items = snapshot.items
                    val packageItems = snapshot.packageItems
                    // Priced straight from the snapshot's items, using the loaded settlement
                    // config and the snapshot's order type. No discount, payments or existing
                    // lines are included, because the order is being created now.
                    val summary = OrderSettlementCalculator.calculate(
                        OrderSettlementCalculationInput(
                            items = items + packageItems.toSettlementGoodsItems(),
                            dinerCount = dinerCount,
                            config = loadSettlementConfig(),
                            orderType = orderType.apiValue
                        )
                    )
                    ShopDataScope.requireUnchanged(continuationToken)
                    val order = repository.commitApprovedQuickOrderCreation(
                        items,
                        packageItems,
                        continuationOrderId,
                        source,
                        orderType.apiValue,
                        vipMemberId,
                        serviceStaffId,
                        serviceStaffName,
                        remark,
                        dinerCount,
                        summary,
                        deskRecordId,
                        detailId,
                        contextJson,
                        continuationToken
                    ) ?: throw IllegalStateException("审核快速订单未生成本地快照")
                    // This branch refreshes only the table snapshot, through the helper that takes
                    // this object. No desk cache refresh is attempted.
                    runOrderPostCommitStep("审核快速订单已保存但订单快照刷新失败 orderId=${order.id}") {
                        refreshSnapshotCacheAfterScopeCheck(continuationToken, this@OrderUtil)
                    }
                    runOrderPostCommitStep("审核快速订单已保存但库存后台任务入队失败 orderId=${order.id}") {
                        reportInventoryApprovalCreateQuickOrder(database, continuationToken)
                    }
                    finishApprovalPostCommit(
                        detailId,
                        order.id,
                        "审核通过创建快速订单",
                        contextJson,
                        continuationToken
                    )
                    runOrderPostCommitStep("审核快速订单已保存但页面通知失败 orderId=${order.id}") {
                        notifyApprovedQuickOrderListeners(continuationToken, order)
                    }
                    runCatching {
                        CoreLogger.i("OrderUtil", "审核通过继续快速下单 orderId=${order.id}")
                    }
                }
                else -> CoreLogger.w(
                    "OrderUtil",
                    "审核通过后跳过未知订单动作 detailId=$detailId type=$actionType"
                )
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so that the coroutine stops. Every other failure, including
            // the require and check failures above, is logged and not rethrown.
            throw ce
        } catch (t: Throwable) {
            CoreLogger.e("OrderUtil", "审核通过后继续下单失败 detailId=$detailId", t)
        }
    }

    /**
     * The package-qualified name is required. Called unqualified inside this object, the call
     * would resolve to the member of the same name and recurse.
     */
    suspend fun recoverApprovedAddDishContinuations() {
        withContext(Dispatchers.IO) {
            com.selvero.xyxpos.core.util.recoverApprovedAddDishContinuations()
        }
    }

    /**
     * Settlement treats each package line as one goods line, so the package lines are converted
     * and appended after the plain goods lines.
     */
    private fun FinanciallyEffectiveOrderItems.toSettlementItems(): List<OrderGoodsItemEntity> =
        goodsItems + packageItems.toSettlementGoodsItems()

    /**
     * Loads the order's goods and package lines and keeps those whose batch counts financially for
     * this device. The bound-cashier flag is part of the policy input, so a bound cashier of the
     * current shop and any other device can see different sets for the same order.
     */
    private fun loadFinanciallyEffectiveOrderItems(
        repository: LocalTableOrderRepository,
        orderId: Long
    ): FinanciallyEffectiveOrderItems {
        val binding = CoreDeviceRuntimeBridge.loadLocalDeviceBinding()
        // 仅当本机已绑定为当前门店的收银设备时才按收银端口径判断
        val isBoundCashier = binding != null && binding.bound == true &&
            binding.shopId == ShopDataScope.requireCurrentShopId() &&
            binding.localDeviceTypeCode == BackendDeviceType.CASHIER.value
        // Approval status is looked up by detailId, so all lines of one batch are kept or dropped
        // together.
        val approvalStatuses =
            OrderBatchFinancialPolicy.approvalStatusesByDetailId(repository.loadOrderInfoDetails(orderId))
        val goodsItems = repository.loadOrderGoodsItems(orderId).filter {
            OrderBatchFinancialPolicy.isDetailFinanciallyEffective(it.detailId, approvalStatuses, isBoundCashier)
        }
        val packageItems = repository.loadOrderPackageItems(orderId).filter {
            OrderBatchFinancialPolicy.isDetailFinanciallyEffective(it.detailId, approvalStatuses, isBoundCashier)
        }
        return FinanciallyEffectiveOrderItems(goodsItems, packageItems)
    }

    /**
     * Loads the table snapshot once per shop after login. The shop id comes from the token
     * captured at the start, and forceReload skips both readiness checks. When two callers race at
     * login, the first loads under the mutex; the second waits, then finds the cache ready and
     * returns without a second load.
     */
    suspend fun initializeAfterLogin(forceReload: Boolean = false) {
        val token = ShopDataScope.captureToken()
        val shopId = token.shopId
        if (!forceReload && isCacheReadyForShop(shopId)) {
            return
        }
        initializationMutex.withLock {
            if (!forceReload && isCacheReadyForShop(shopId)) {
                return@withLock
            }
            withContext(Dispatchers.IO) {
                loadTableSnapshotForShop(shopId)
            }
        }
    }

    /**
     * The database and token are taken on the calling thread. openDeskRecord then runs on IO with
     * exactly those captured values.
     */
    suspend fun openDesk(
        deskId: Long,
        dinerNumber: Int,
        memberId: Long? = null,
        memberText: String = "",
        serviceStaffText: String = "",
        openDeskRemarkText: String = ""
    ): DeskRecordEntity {
        val database = CoreDatabaseManager.database
        val token = ShopDataScope.captureToken()
        return withContext(Dispatchers.IO) {
            openDeskRecord(
                token = token,
                deskId = deskId,
                database = database,
                dinerNumber = dinerNumber,
                memberId = memberId,
                memberText = memberText,
                serviceStaffText = serviceStaffText,
                openDeskRemarkText = openDeskRemarkText
            )
        }
    }

    /**
     * The caller's coroutine context is read before withContext, so the IO body receives the
     * original context, not the IO one, along with the caller's validation callback.
     */
    suspend fun executeDeskOpening(
        database: CoreRoomDatabase,
        command: DeskOpeningCommand,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit
    ): DeskRecordEntity {
        val callerContext = coroutineContext
        return withContext(Dispatchers.IO) {
            executeDeskOpeningInIo(database, command, token, callerContext, validateExecution)
        }
    }

    /**
     * coerceAtLeast keeps the count at one or more, so 0 or -3 is sent as 1. The count travels as
     * the numeric argument of a DINERS edit.
     */
    suspend fun updateOpenDeskDinerNumber(
        deskId: Long,
        dinerNumber: Int
    ): DeskRecordEntity = editOpenDesk(deskId, DeskEditingKind.DINERS, "", dinerNumber.coerceAtLeast(1).toLong())

    /**
     * The remark is trimmed and travels as the text argument of a REMARK edit, with no number.
     */
    suspend fun updateOpenDeskRemark(
        deskId: Long,
        remark: String
    ): DeskRecordEntity = editOpenDesk(deskId, DeskEditingKind.REMARK, remark.trim(), null)

    /**
     * Common path for desk edits. The kind decides whether the text or the number is used: DINERS
     * reads the number, REMARK and CANCEL read the text, and MOVE passes the target desk id as the
     * number.
     */
    internal suspend fun editOpenDesk(deskId: Long, kind: DeskEditingKind, text: String, number: Long?): DeskRecordEntity {
        val database = CoreDatabaseManager.database
        val token = ShopDataScope.captureToken()
        return DeskEditingCommands.edit(database, deskId, kind, text, number, token)
    }

    /**
     * Works like executeDeskOpening: the caller's context is captured first, then handed with the
     * command to a DeskEditingScope that runs on IO.
     */
    suspend fun executeDeskEditing(
        database: CoreRoomDatabase,
        command: DeskEditingCommand,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit
    ): DeskRecordEntity {
        val callerContext = coroutineContext
        return withContext(Dispatchers.IO) {
            DeskEditingScope(database, command, token, callerContext, validateExecution)()
        }
    }

    /**
     * Only DeskEditingRejectedException becomes false. A reason that the policy normalizes to null
     * throws from requireNotNull before anything is sent, and any other failure propagates.
     */
    suspend fun cancelOpenDesk(deskId: Long, reason: String): Boolean {
        val database = CoreDatabaseManager.database
        val token = ShopDataScope.captureToken()
        val normalizedReason = requireNotNull(OrderProcessDescriptionPolicy.normalizeReason(reason))
        return try {
            DeskEditingCommands.edit(database, deskId, DeskEditingKind.CANCEL, normalizedReason, null, token)
            true
        } catch (_: DeskEditingRejectedException) {
            false
        }
    }

    suspend fun moveOpenDeskToDesk(sourceDeskId: Long, targetDeskId: Long): DeskRecordEntity =
        editOpenDesk(sourceDeskId, DeskEditingKind.MOVE, "", targetDeskId)

    /**
     * Sends one command to the order authority and returns the confirmed local order together with
     * the receipt. Rejections become typed exceptions, and a pending-approval receipt returns a
     * null order. Otherwise the order must already be present locally at the receipt's revision or
     * later. The default validateExecution is a mutation-origin check captured from the token when
     * the call starts.
     */
    internal suspend fun submitAuthoritativeOrder(
        database: CoreRoomDatabase,
        request: OrderMutationRequest,
        expectedShopToken: ShopDataScopeToken,
        validateExecution: () -> Unit = OrderSyncBridge.captureMutationOrigin(expectedShopToken)
    ): Pair<OrderInfoEntity?, OrderMutationCommitResult> {
        val trace = CoreFlowTrace.current()
        trace?.event("client.command_submit.begin", "orderId=${request.orderId} type=${request.type}")
        // A replica reads its copy next, so the host's snapshot of the committed order is stored first.
        val submitResult = withContext(coroutineContext[OrderCommandPresentationCapture] ?: OrderCommandPresentationCapture(database, expectedShopToken)) {
            OrderSyncBridge.submitOrderMutation(database, request, expectedShopToken, validateExecution)
        }
        val result = when (submitResult) {
            is OrderMutationSubmitResult.Committed -> submitResult.result
            is OrderMutationSubmitResult.Rejected -> {
                // Known rejection codes map to specific exceptions. Every other code becomes an
                // OrderMutationRejectedException that carries the code.
                if (submitResult.errorCode == "ORDER_ADD_DISH_BLOCKED") throw OrderAddDishBlockedException()
                // For a move, a code of the form MOVE_DESK_ followed by a suffix becomes the enum
                // constant named by that suffix. A suffix with no matching constant makes valueOf
                // throw IllegalArgumentException instead.
                if (request.type == OrderMutationType.MOVE_ORDER &&
                    submitResult.errorCode.startsWith("MOVE_DESK_")
                ) {
                    throw OrderMoveDeskFailure(
                        OrderMoveDeskFailureReason.valueOf(submitResult.errorCode.removePrefix("MOVE_DESK_")),
                        "主机未确认换桌"
                    )
                }
                throw OrderMutationRejectedException(
                    submitResult.errorCode,
                    "主机未确认订单命令 code=${submitResult.errorCode}"
                )
            }
        }
        // The shop must still match after the round trip, and the receipt must be for the
        // requested order, before any local read.
        ShopDataScope.requireUnchanged(expectedShopToken)
        trace?.event("client.command_submit.end", "commandId=${result.commandId} orderId=${result.orderId} revision=${result.orderRevision}")
        if (result.orderId != request.orderId) throw IllegalStateException("主机订单回执身份不一致")
        if (result.pendingApproval) {
            // 待审批：订单尚未确认，不读取本地订单副本。
            return null to result
        }
        val repository = LocalTableOrderRepository(databaseProvider = { database })
        trace?.event("client.confirmed_order_read.begin")
        // The capture installed around the submit above has ended by now. Only a capture from the
        // outer context, such as the one addDishes installs, can supply the order here; otherwise
        // the order is read from the database.
        val presentationCapture = coroutineContext[OrderCommandPresentationCapture]
        val capturedOrder = presentationCapture?.confirmedOrder(result)
        trace?.event("client.confirmed_order_read.reuse", "orderId=${result.orderId} hit=${capturedOrder != null}")
        val localOrder = capturedOrder ?: repository.loadOrderById(result.orderId)
            ?: throw IllegalArgumentException("主机确认后缺少订单副本")
        // A missing revision counts as 0. With a receipt at revision 5, a local copy at 4 throws,
        // while 5 or 6 passes.
        val localRevision = localOrder.revision ?: 0
        if (localRevision < result.orderRevision) {
            throw IllegalStateException("主机确认的订单版本尚未应用")
        }
        // The desk view and table snapshot caches are invalidated after a confirmed change, so the
        // next read reloads them.
        DeskInfoUtil.invalidateCommittedDeskView(expectedShopToken)
        invalidateCommittedTableSnapshot(expectedShopToken)
        trace?.event("client.confirmed_order_read.end")
        return localOrder to result
    }

    suspend fun createOrUpdateOrder(
        deskId: Long,
        tableName: String?,
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity> = emptyList(),
        orderId: Long? = null,
        orderSource: String = "cashier",
        remark: String? = null,
        serviceStaffId: Long? = null,
        serviceStaffName: String? = null,
        bindDeskRecordOrderId: Boolean = true
    ): OrderCreateResult {
        // The shop token and database are captured on the calling thread; the command then goes
        // through the authoritative CREATE_ORDER path on IO.
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository { database }
        return withContext(Dispatchers.IO) {
            // A null tableName is sent as an empty string.
            createOrUpdateOrder(
                items = items,
                packageItems = packageItems,
                submitScopeToken = token,
                commandDatabase = database,
                orderId = orderId,
                repository = repository,
                deskId = deskId,
                tableName = tableName.orEmpty(),
                orderSource = orderSource,
                remark = remark,
                serviceStaffId = serviceStaffId,
                serviceStaffName = serviceStaffName,
                bindDeskRecordOrderId = bindDeskRecordOrderId,
            )
        }
    }

    /**
     * Context stored with a quick order that waits for approval. Null optional values are written
     * as JSONObject.NULL so that every key exists. The item lists are embedded as fastjson
     * strings, and a diner count below 1 is stored as 1. The createQuickOrder branch of
     * resumeOrderAfterApprovalSerialized reads these keys back.
     */
    @Throws(JSONException::class)
    private fun buildQuickOrderApprovalContext(
        orderType: String,
        vipMemId: Long?,
        serviceStaffId: Long?,
        serviceStaffName: String?,
        remark: String,
        dinerCount: Int,
        deskRecordId: Long?,
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
    ): String = JSONObject()
        .put("type", "createQuickOrder")
        .put("orderType", orderType)
        .put("vipMemId", vipMemId ?: JSONObject.NULL)
        .put("serviceStaffId", serviceStaffId ?: JSONObject.NULL)
        .put("serviceStaffName", serviceStaffName ?: JSONObject.NULL)
        .put("remark", remark)
        .put("dinerCount", dinerCount.coerceAtLeast(1))
        .put("deskRecordId", deskRecordId ?: JSONObject.NULL)
        .put("itemsJson", JSON.toJSONString(items))
        .put("packageItemsJson", JSON.toJSONString(packageItems))
        .toString()

    // Records the operator who processed the approval into the stored context.
    @Throws(JSONException::class)
    private fun freezeApprovalActor(contextJson: String, command: OrderMutationCommitContext): String =
        JSONObject(contextJson)
            .put("processOperatorId", command.processOperatorId ?: JSONObject.NULL)
            .put("processOperatorName", command.processOperatorName ?: JSONObject.NULL)
            .toString()

    /**
     * pendingPaymentSelected submits a formal order that waits for payment and is priced at once.
     * Without it the order is saved as a held draft, priced only when both the open-desk info and
     * the delivery info are ready.
     */
    suspend fun createQuickOrder(
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity> = emptyList(),
        orderId: Long? = null,
        orderSource: String = "cashier",
        orderType: OrderType = OrderType.NO_TABLE_IN,
        vipMemId: Long? = null,
        serviceStaffId: Long? = null,
        serviceStaffName: String? = null,
        remark: String = "",
        dinerCount: Int = 1,
        pendingPaymentSelected: Boolean = false,
        openDeskInfoReady: Boolean = false,
        deliveryInfoReady: Boolean = false,
        deskRecordId: Long? = null,
    ): OrderCreateResult {
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository { database }
        return withContext(Dispatchers.IO) {
            // applySettlementSummary and asHeldDraft are derived here. For example,
            // pendingPaymentSelected false with openDeskInfoReady true and deliveryInfoReady false
            // gives no settlement summary and a held draft. pendingPaymentSelected true gives both
            // a summary and a formal order.
            createQuickOrderBlock(
                submitScopeToken = token,
                items = items,
                packageItems = packageItems,
                identityDatabase = database,
                orderType = orderType,
                orderId = orderId,
                vipMemId = vipMemId,
                orderSource = orderSource,
                serviceStaffId = serviceStaffId,
                serviceStaffName = serviceStaffName,
                remark = remark,
                dinerCount = dinerCount,
                applySettlementSummary = pendingPaymentSelected || (openDeskInfoReady && deliveryInfoReady),
                asHeldDraft = !pendingPaymentSelected,
                deskRecordId = deskRecordId,
                repository = repository,
            )
        }
    }

    /**
     * Brings a held order back through RETRIEVE_HELD_ORDER. The stored revision, or 0 when absent,
     * is the base revision, and a missing order source is sent as CASHIER.
     */
    suspend fun retrieveHeldOrder(holdId: Long): OrderInfoEntity? {
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository { database }
        return withContext(Dispatchers.IO) {
            // A missing order returns null and submits nothing.
            val held = repository.loadOrderInfoById(holdId) ?: return@withContext null
            // Only the order half of the pair is returned, and it is null when the receipt is
            // pending approval.
            submitAuthoritativeOrder(
                database,
                OrderMutationRequest(
                    type = OrderMutationType.RETRIEVE_HELD_ORDER,
                    orderId = holdId,
                    baseOrderRevision = held.revision ?: 0,
                    tableName = "",
                    items = emptyList(),
                    orderSource = held.orderSource ?: "CASHIER",
                ),
                token,
            ).first
        }
    }

    /**
     * Splits run on IO with the captured token and database. A null table name becomes empty.
     */
    suspend fun saveSplitOrders(
        deskId: Long?,
        tableName: String?,
        requests: List<SplitOrderSaveRequest>
    ): List<OrderInfoEntity> {
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository { database }
        return withContext(Dispatchers.IO) {
            saveSplitOrdersBody(requests, repository, token, database, deskId, tableName.orEmpty())
        }
    }

    /**
     * Unlike most entry points, the caller supplies the shop token and the base revision, and the
     * scope is checked on IO before anything else.
     */
    suspend fun addDishes(
        deskId: Long?,
        tableName: String?,
        orderId: Long,
        baseOrderRevision: Int,
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity> = emptyList(),
        orderSource: String = "cashier",
        expectedShopToken: ShopDataScopeToken
    ): OrderAddDishResult {
        val database = CoreDatabaseManager.getDatabase()
        return withContext(Dispatchers.IO) {
            // The caller provides the token. An empty item list fails before anything is submitted.
            ShopDataScope.requireUnchanged(expectedShopToken)
            if (items.isEmpty() && packageItems.isEmpty()) return@withContext OrderAddDishResult.Failed
            // The lines are checked against the goods cache of the token's shop before submission,
            // so lines that the validator rejects never reach the authority.
            requireValidOrderSubmissionSnapshot(items, packageItems, expectedShopToken, database)
            // This capture is installed around the submit so that submitAuthoritativeOrder reuses
            // it, and snapshotFor below builds the saved result from what it recorded.
            val presentationCapture = OrderCommandPresentationCapture(database, expectedShopToken)
            val committed = withContext(presentationCapture) {
                submitAuthoritativeOrder(
                    database = database,
                    request = OrderMutationRequest(
                        type = OrderMutationType.ADD_DISH,
                        orderId = orderId,
                        baseOrderRevision = baseOrderRevision,
                        deskId = deskId,
                        tableName = tableName.orEmpty(),
                        items = items,
                        packageItems = packageItems,
                        orderSource = orderSource,
                    ),
                    expectedShopToken = expectedShopToken,
                )
            }
            // A pending result carries the approval detail id instead of a saved order.
            val order = committed.first
            if (committed.second.pendingApproval || order == null) {
                // A pending result must carry a detailId; requireNotNull throws when the receipt
                // has none.
                OrderAddDishResult.PendingApproval(orderId, requireNotNull(committed.second.detailId))
            } else {
                OrderAddDishResult.Saved(
                    order = order,
                    detailId = committed.second.detailId,
                    snapshot = presentationCapture.snapshotFor(order, committed.second),
                )
            }
        }
    }

    /**
     * Prices an order change. With replaceExistingItems false, the existing order's current
     * financially effective lines are added to the incoming ones. With true, or when no order
     * exists yet, only the incoming lines count. For example, an order with two lines plus one
     * incoming line prices three lines when adding dishes, but only one line when replacing.
     */
    private fun calculateOrderChangeSettlementSummary(
        repository: LocalTableOrderRepository,
        orderId: Long?,
        deskId: Long?,
        incomingItems: List<OrderGoodsItemEntity>,
        incomingPackageItems: List<OrderPackageItemEntity>,
        orderType: String?,
        replaceExistingItems: Boolean,
    ): OrderSettlementSummary {
        val existingOrder = orderId?.let { repository.loadOrderInfoById(it) }
        val existingItems = if (!replaceExistingItems && existingOrder != null) {
            loadFinanciallyEffectiveOrderItems(repository, requireNotNull(existingOrder.id))
        } else {
            FinanciallyEffectiveOrderItems(emptyList(), emptyList())
        }
        // The desk record comes from the order first, then from the active record of deskId. The
        // diner count defaults to 1, and a stored 0 becomes 1.
        val desk = existingOrder?.id?.let { repository.loadDeskRecordByOrderId(it) }
            ?: deskId?.let { DeskInfoUtil.loadActiveDeskRecordByDeskIdBlocking(it) }
        val existingOrderId = existingOrder?.id
        // For an existing order, the discount, received payments and manual fees are the stored
        // ones; for a new order they are empty. The money context is the order's own, or the
        // current one for a new order.
        return OrderSettlementCalculator.calculate(
            OrderSettlementCalculationInput(
                items = existingItems.goodsItems + incomingItems + (existingItems.packageItems + incomingPackageItems).toSettlementGoodsItems(),
                dinerCount = desk?.dinerNumber?.coerceAtLeast(1) ?: 1,
                discount = existingOrderId?.let { repository.loadOrderDiscount(it) } ?: OrderSettlementDiscount(),
                receivedPayments = existingOrderId?.let { repository.loadCompletedPaymentLines(it) }.orEmpty(),
                config = ShopRuntimeConfigManager.settlementConfig(),
                orderType = existingOrder?.orderType ?: orderType,
                manualAdditionalFeeAmounts = existingOrderId?.let { repository.loadManualAdditionalFeeAmounts(it) }.orEmpty()
            ),
            existingOrder?.let { OrderMoneyCalculationContext.fromOrder(it) } ?: OrderMoneyCalculationContext.current()
        )
    }

    /**
     * 结算更新：按仓库给出的菜品与新折扣重算；手动附加费只沿用 previousManualFeeNames 中已存的金额，
     * 不信任客户端金额。
     */
    private fun calculateOrderChangeSettlementSummary(
        repository: LocalTableOrderRepository,
        orderId: Long,
        incomingItems: List<OrderGoodsItemEntity>,
        discount: OrderSettlementDiscount,
        previousManualFeeNames: Set<Long>,
    ): OrderSettlementSummary {
        val order = requireNotNull(repository.loadOrderInfoById(orderId)) { "结算订单不存在 orderId=$orderId" }
        // The diner count comes from the order's desk record, at least 1, or 1 when there is none.
        // Only fee ids the caller already knew keep their stored amounts. For example, stored fees
        // {7: 5.00, 9: 2.00} with previousManualFeeNames {7} leave only fee 7 at 5.00.
        return OrderSettlementCalculator.calculate(
            OrderSettlementCalculationInput(
                items = incomingItems,
                dinerCount = repository.loadDeskRecordByOrderId(orderId)?.dinerNumber?.coerceAtLeast(1) ?: 1,
                discount = discount,
                receivedPayments = repository.loadCompletedPaymentLines(orderId),
                config = ShopRuntimeConfigManager.settlementConfig(),
                orderType = order.orderType,
                manualAdditionalFeeAmounts = repository.loadManualAdditionalFeeAmounts(orderId)
                    .filterKeys { it in previousManualFeeNames },
            ),
            OrderMoneyCalculationContext.fromOrder(order),
        )
    }

    /**
     * Reads the stored payment row and classifies it with OrderPaymentCommitRecoveryPolicy. The
     * scope is checked before and after the read, so the fact describes the token's shop. A shopId
     * other than the token's fails the require.
     */
    internal fun lookupLocalPaymentCommitFact(
        paymentDatabase: CoreRoomDatabase,
        shopToken: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
        paymentId: Long,
    ): OrderPaymentLocalCommitFact {
        require(shopId == shopToken.shopId)
        ShopDataScope.requireUnchanged(shopToken)
        val payment = paymentDatabase.orderPaymentDao().getById(paymentId, shopId)
        ShopDataScope.requireUnchanged(shopToken)
        return OrderPaymentCommitRecoveryPolicy.localCommitFact(shopId, orderId, paymentId, payment)
    }

    /**
     * Clears leftovers before a new payment session is acquired, in a fixed order. First it
     * retires an abandoned session, then resumes any commit the recovery policy finds, then
     * reconciles a committing payment, and finally frees a consumed session whose payment is
     * committed. An unresolved committing payment, or a consumed payment that is not committed,
     * throws OrderPaymentSessionOccupiedException. A failed release throws
     * OrderPaymentSessionUnavailableException.
     */
    internal suspend fun reconcileLocalPaymentSessionBeforeAcquire(
        paymentDatabase: CoreRoomDatabase,
        orderId: Long,
        shopToken: ShopDataScopeToken,
    ) {
        val shopId = shopToken.shopId
        // An abandoned session is kept while a pending QRIS session exists or the creation
        // coordinator reports a creation to recover. The release goes through
        // releasePaymentSessionIfOwned, and failures are logged rather than thrown.
        retireAbandonedPaymentSessionBeforeAcquire(
            database = paymentDatabase,
            token = shopToken,
            registry = paymentLocalSessionRegistry,
            shopId = shopId,
            orderId = orderId,
            hasCreationToRecover = {
                QrisPendingSessionStore.load(shopToken.shopId, orderId) != null ||
                    PaymentCreationIntentCoordinator.hasCreationToRecover(
                        shopId = shopToken.shopId,
                        orderId = orderId,
                        token = shopToken,
                        database = paymentDatabase,
                    )
            },
            release = { sessionId ->
                releasePaymentSessionIfOwned(
                    paymentDatabase = CoreDatabaseManager.getDatabase(),
                    orderId = orderId,
                    expectedShopToken = shopToken,
                    expectedSessionId = sessionId,
                )
            },
            onFailure = { e ->
                CoreLogger.e(TAG, "重启遗留支付会话清理失败 shopId=${shopToken.shopId} orderId=$orderId", e)
            },
        )
        // Any authorization that the recovery policy resumes is submitted through the
        // package-level function of the same name. The qualified name keeps the call from
        // resolving to this member.
        OrderPaymentCommitRecoveryPolicy.resumeBeforeAcquire(
            database = paymentDatabase,
            token = shopToken,
            registry = paymentLocalSessionRegistry,
            shopId = shopId,
            orderId = orderId,
            lookupFact = { paymentId ->
                lookupLocalPaymentCommitFact(paymentDatabase, shopToken, shopToken.shopId, orderId, paymentId)
            },
            submit = { authorization ->
                com.selvero.xyxpos.core.util.reconcileLocalPaymentSessionBeforeAcquire(
                    paymentDatabase,
                    shopToken,
                    orderId,
                    authorization,
                )
            },
        )
        // An UNRESOLVED result blocks acquisition with OrderPaymentSessionOccupiedException; every
        // other result lets the checks below continue.
        when (
            paymentLocalSessionRegistry.reconcileCommittingPayment(
                database = paymentDatabase,
                token = shopToken,
                shopId = shopId,
                orderId = orderId,
                lookupFact = { paymentId ->
                    lookupLocalPaymentCommitFact(paymentDatabase, shopToken, shopToken.shopId, orderId, paymentId)
                },
            )
        ) {
            OrderPaymentLocalSessionReconcileResult.UNRESOLVED ->
                throw OrderPaymentSessionOccupiedException()
            else -> Unit
        }
        // A locally consumed payment may only free the session once it is committed.
        val staleLocalPaymentId = paymentLocalSessionRegistry.consumedPaymentId(
            paymentDatabase,
            shopToken,
            shopToken.shopId,
            orderId,
        )
            ?: return
        // The consumed payment must be committed locally; otherwise acquisition is refused as
        // occupied.
        val staleFact = lookupLocalPaymentCommitFact(paymentDatabase, shopToken, shopToken.shopId, orderId, staleLocalPaymentId)
        if (staleFact != OrderPaymentLocalCommitFact.MATCHING_PAYMENT_COMMITTED) {
            throw OrderPaymentSessionOccupiedException()
        }
        // If the release fails, the session stays held and acquisition is refused as unavailable.
        if (!releasePaymentSessionIfOwned(paymentDatabase, orderId, shopToken)) {
            throw OrderPaymentSessionUnavailableException()
        }
    }

    /**
     * Starts a payment session for the order on the IO dispatcher. Any failure is handed to the
     * captured failure recovery before it is rethrown.
     */
    suspend fun markPaymentProcessing(
        orderId: Long,
        requestedAmount: BigDecimal,
        amountMode: OrderPaymentRequestAmountMode,
        selectedEraseConfigId: Long? = null
    ): OrderPaymentSessionHandle {
        val token = ShopDataScope.captureToken()
        // The origin and the database are captured on the calling thread together with the token.
        val origin = OrderSyncBridge.captureMutationOrigin(token)
        val database = CoreDatabaseManager.getDatabase()
        // The recovery callback is built before any work starts and is bound to this order, this
        // token and the PAYMENT_SESSION operation.
        val onFailure = OrderOperationFailureRecovery.capture(
            database = database,
            orderId = orderId,
            token = token,
            operation = "PAYMENT_SESSION"
        )
        return try {
            withContext(Dispatchers.IO) {
                markPaymentProcessingSession(
                    scope = this,
                    shopToken = token,
                    orderId = orderId,
                    validateOrigin = origin,
                    paymentDatabase = database,
                    selectedEraseConfigId = selectedEraseConfigId,
                    requestedAmount = requestedAmount,
                    amountMode = amountMode
                )
            }
        } catch (exception: Exception) {
            // Exception also covers CancellationException, so a cancelled start runs the recovery
            // callback too before the exception is rethrown unchanged.
            onFailure(exception)
            throw exception
        }
    }

    /**
     * Recomputes the persisted settlement snapshot before a payment starts. Nothing is changed
     * while a payment mutation barrier blocks the order, for terminal orders, or when the stored
     * amounts and fee details already match the current calculation.
     */
    internal suspend fun prepareCurrentSettlementForPayment(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        orderId: Long,
        selectedEraseConfigId: Long?,
        validateExecution: () -> Unit
    ) {
        // Execution and scope are validated first. An active payment mutation barrier then ends
        // the method without any recomputation.
        validateExecution()
        ShopDataScope.requireUnchanged(token)
        val barrier = OrderPaymentMutationBarrierStore.load(database, token, orderId)
        if (barrier?.blocksMutationAt(System.currentTimeMillis()) == true) {
            return
        }

        val repository = LocalTableOrderRepository { database }
        // A missing order throws, and a terminal lifecycle status returns without changes.
        val order = requireNotNull(repository.loadOrderInfoById(orderId))
        val lifecycle = OrderLifecycleStatus.fromStorageValue(order.orderStatus)
        if (lifecycle.isTerminal()) {
            return
        }
        // Current pricing can differ from the stored lines. Its changed flag alone forces a
        // resubmit, even when every amount matches.
        val currentPricing = repository.loadCurrentOrderPricing(order, token)
        val input = loadCurrentOrderSettlementInput(
            repository = repository,
            order = order,
            selectedEraseConfigId = selectedEraseConfigId,
            pricing = currentPricing
        )
        val settlement = OrderSettlementCalculator.calculate(
            input = input,
            money = OrderMoneyCalculationContext.fromOrder(order)
        )
        // Existing tax and additional-fee details are keyed by their config ids. Only active
        // records of this shop are used, and records without an id are skipped. For example, an
        // active tax record with taxId 3 becomes 3 mapped to its name and amount.
        val existingTaxDetails = repository.loadOrderTaxRecords(orderId)
            .filter { it.status == true && it.deptId == token.shopId }
            .mapNotNull { record ->
                val taxId = record.taxId ?: return@mapNotNull null
                taxId to (record.taxName.orEmpty() to record.taxAmount)
            }
            .toMap()
        val existingAdditionalDetails = repository.loadOrderAdditionalRecords(orderId)
            .filter { it.status == true && it.deptId == token.shopId }
            .mapNotNull { record ->
                val additionalId = record.additionalId ?: return@mapNotNull null
                additionalId to (record.additionalName.orEmpty() to record.additionalAmount)
            }
            .toMap()
        // Every comparison uses compareTo, so 10.5 and 10.50 match. A null stored amount never
        // matches and forces a resubmit.
        val alreadyCurrent = !currentPricing.changed &&
            order.totalAmount.sameAmount(settlement.originalAmount) &&
            order.discountAmount.sameAmount(settlement.discountedGoodsAmount) &&
            order.discountDiffAmount.sameAmount(settlement.orderDiscountAmount) &&
            order.goodsIncome.sameAmount(settlement.discountedAmount) &&
            order.serviceFee.sameAmount(settlement.serviceFeeAmount) &&
            order.additionalFee.sameAmount(settlement.additionalFeeAmount) &&
            order.taxAmount.sameAmount(settlement.taxAmount) &&
            order.eraseAmount.sameAmount(settlement.eraseAmount) &&
            order.payAmount.sameAmount(settlement.totalDueAmount) &&
            existingTaxDetails.sameDetails(settlement.taxFeeDetails) &&
            existingAdditionalDetails.sameDetails(settlement.additionalFeeDetails)
        if (alreadyCurrent) {
            return
        }

        // The settlement is sent as UPDATE_SETTLEMENT with no item lines. The commit side rejects
        // this type when lines are present and reprices from its own stored items.
        submitAuthoritativeOrder(
            database = database,
            request = OrderMutationRequest(
                type = OrderMutationType.UPDATE_SETTLEMENT,
                orderId = orderId,
                baseOrderRevision = order.revision ?: 0,
                expectedDeskRecordId = order.deskRecordId,
                tableName = order.takeNo.orEmpty(),
                items = emptyList(),
                orderSource = order.orderSource.orEmpty(),
                settlementInput = OrderSettlementMutationInput(
                    discount = input.discount,
                    dinerCount = input.dinerCount,
                    receivedPayments = input.receivedPayments,
                    selectedEraseConfigId = input.selectedEraseConfigId,
                    manualAdditionalFeeAmounts = input.manualAdditionalFeeAmounts
                )
            ),
            expectedShopToken = token,
            validateExecution = validateExecution
        )
        CoreLogger.i(
            tag = "OrderUtil",
            message = "支付前本单账单已重新计算 orderId=$orderId token=$token input=$input summary=$settlement"
        )
    }

    /**
     * Scale is ignored, so 1.5 and 1.50 are the same amount. A null receiver never matches, even
     * when other is zero.
     */
    private fun BigDecimal?.sameAmount(other: BigDecimal): Boolean =
        this != null && compareTo(other) == 0

    /**
     * Both maps must hold exactly the same ids, and each id must have the same name and amount. An
     * extra or missing fee on either side makes them differ.
     */
    private fun Map<Long, Pair<String, BigDecimal?>>.sameDetails(
        other: Map<Long, Pair<String, BigDecimal>>
    ): Boolean = keys == other.keys && other.all { (id, value) ->
        val existing = this[id]
        existing != null && existing.first == value.first && existing.second.sameAmount(value.second)
    }

    /**
     * Builds the settlement input from current pricing and stored order data. It uses the priced
     * goods and package lines of effective batches, the diner count from the desk record (at least
     * 1, or 1 when absent), the stored discount, the completed payment lines, the current config,
     * the stored manual fees and the chosen erase config. Both prepareCurrentSettlementForPayment
     * and the COMPLETE_SETTLEMENT branch use it.
     */
    private fun loadCurrentOrderSettlementInput(
        repository: LocalTableOrderRepository,
        order: OrderInfoEntity,
        selectedEraseConfigId: Long?,
        pricing: OrderCurrentPricingItems
    ): OrderSettlementCalculationInput {
        val orderId = requireNotNull(order.id)
        val statusesByDetailId = OrderBatchFinancialPolicy.approvalStatusesByDetailId(
            repository.loadOrderInfoDetails(orderId)
        )
        // Package lines are converted and merged with plain items before filtering. Details with
        // no approval status count as effective, as the policy counts a missing status.
        val settlementItems = (pricing.items + pricing.packages.toSettlementGoodsItems())
            .filter { item ->
                OrderBatchFinancialPolicy.isDetailFinanciallyEffective(
                    detailId = item.detailId,
                    approveStatusesByDetailId = statusesByDetailId,
                )
            }
        return OrderSettlementCalculationInput(
            items = settlementItems,
            dinerCount = repository.loadDeskRecordByOrderId(orderId)?.dinerNumber?.coerceAtLeast(1) ?: 1,
            discount = repository.loadOrderDiscount(orderId),
            receivedPayments = repository.loadCompletedPaymentLines(orderId),
            config = ShopRuntimeConfigManager.settlementConfig(),
            selectedEraseConfigId = selectedEraseConfigId,
            orderType = order.orderType,
            manualAdditionalFeeAmounts = repository.loadManualAdditionalFeeAmounts(orderId)
        )
    }

    /**
     * 若某组计费集合完整重放后能得到当前订单存储的原始消费金额及各项结算金额，
     * 便返回按当前有效计费行计算的结算汇总；否则返回 null。
     */
    fun resolveExcludedItemPricingCorrection(
        order: OrderInfoEntity,
        goodsItems: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
        details: List<OrderInfoDetailEntity>,
        dinerCount: Int?,
        discount: OrderSettlementDiscount,
        additionalRecords: List<OrderAdditionalRecordEntity>,
        previewOpenOrder: Boolean,
    ): OrderSettlementSummary? {
        // Without a stored total there is nothing to compare against, so no correction is
        // proposed.
        val expectedOriginal = order.totalAmount ?: return null
        // For an order that is not a preview, any nonzero stored actual amount ends the check. A
        // nonzero coupon amount ends it in every case.
        if (!previewOpenOrder) {
            val persistedActual = order.actualAmount ?: BigDecimal.ZERO
            if (persistedActual.signum() != 0) return null
        }
        if ((order.couponAmount ?: BigDecimal.ZERO).signum() != 0) return null
        val detailStates = OrderBatchFinancialPolicy.approvalStatusesByDetailId(details)
        val allItems = goodsItems + packageItems.toSettlementGoodsItems()
        // Pending batches count as effective only when an open order is being previewed.
        val goodsLeg = allItems
            .filter {
                OrderBatchFinancialPolicy.isDetailFinanciallyEffective(
                    detailId = it.detailId,
                    approveStatusesByDetailId = detailStates,
                    includePending = previewOpenOrder,
                )
            }
        // 没有被排除的计费行且没有退菜时无需修正
        if (goodsLeg.size == allItems.size &&
            allItems.none { (it.refundCount ?: BigDecimal.ZERO).signum() > 0 }
        ) {
            return null
        }
        val money = OrderMoneyCalculationContext.fromOrder(order)
        // The original amount of a line set is each line's original amount, summed with the
        // order's money context.
        fun originalOf(items: List<OrderGoodsItemEntity>): BigDecimal = money.sum(
            items.map { OrderGoodsAmountCalculator.originalLineAmount(it, money = money) },
        )

        val currentOriginal = originalOf(goodsLeg)
        // A stored original below the current one ends the check.
        if (expectedOriginal < currentOriginal) return null
        val matchesCurrentOriginal = expectedOriginal.compareTo(currentOriginal) == 0
        val additionalFee = order.additionalFee ?: BigDecimal.ZERO
        // When the originals already match and the stored additional fee is zero or negative,
        // there is nothing to correct.
        if (matchesCurrentOriginal && additionalFee.signum() <= 0) return null
        // Operation count of the current selection, used below to rule out candidates that are not
        // larger.
        val selectedOperationCount = goodsLeg.sumOf { it.getOperationCount() }

        // Puts refunded quantity back onto each line. Quantity 2 with refundCount 1 becomes 3, and
        // a missing quantity counts as 0. Lines without a positive refund stay as they are.
        fun beforeRefund(items: List<OrderGoodsItemEntity>): List<OrderGoodsItemEntity> =
            items.map { item ->
                val refund = item.refundCount
                if (refund == null || refund.signum() <= 0) item else item.copy(quantity = (item.quantity ?: BigDecimal.ZERO) + refund)
            }

        // There are three candidates, with duplicates removed: all lines, the effective lines
        // before refunds, and all lines before refunds. Each candidate must reproduce the stored
        // original. When the current original already matches, a candidate must also have more
        // operations than the current selection.
        val historyCandidates = listOf(allItems, beforeRefund(goodsLeg), beforeRefund(allItems))
            .distinct()
            .filter { candidate ->
                if (matchesCurrentOriginal && candidate.sumOf { it.getOperationCount() } <= selectedOperationCount) {
                    false
                } else {
                    originalOf(candidate).compareTo(expectedOriginal) == 0
                }
            }
        if (historyCandidates.isEmpty()) return null
        val settlementDinerCount = dinerCount?.coerceAtLeast(1) ?: 1
        // No received payments are included. Active additional records supply the manual fee
        // amounts, and a missing amount counts as zero.
        val input = OrderSettlementCalculationInput(
            goodsLeg,
            settlementDinerCount,
            discount,
            config = ShopRuntimeConfigManager.settlementConfig(),
            orderType = order.orderType,
            manualAdditionalFeeAmounts = additionalRecords.filter { it.status == true }.mapNotNull { record ->
                record.additionalId?.let { id -> id to (record.additionalAmount ?: BigDecimal.ZERO) }
            }.toMap(),
        )
        val current = OrderSettlementCalculator.calculate(input, money)
        // When the originals match, a current additional fee at or above the stored one leaves
        // nothing to correct.
        if (matchesCurrentOriginal && current.additionalFeeAmount >= additionalFee) return null
        // When the originals differ and the order is not cancelled, the current summary is
        // returned without replaying the candidates.
        if (!matchesCurrentOriginal &&
            OrderLifecycleStatus.fromStorageValue(order.orderStatus) != OrderLifecycleStatus.CANCEL
        ) return current

        // Payable is the stored pay amount, or else the settle amount; with neither, the check
        // ends.
        val payable = order.payAmount ?: order.settleAmount ?: return null
        fun same(expected: BigDecimal?, actual: BigDecimal) =
            (expected ?: BigDecimal.ZERO).compareTo(actual) == 0
        // 任一候选集合重放后与订单存储的各项金额一致，才认可当前结算
        val replayed = historyCandidates.any { candidate ->
            val replay = OrderSettlementCalculator.calculate(input.copy(items = candidate), money)
            // A null stored discounted amount is compared as the stored original. Every other null
            // amount is compared as zero.
            same(order.discountAmount ?: expectedOriginal, getDiscountedGoodsAmount(replay)) &&
                same(order.discountDiffAmount, replay.orderDiscountAmount) &&
                same(order.serviceFee, replay.serviceFeeAmount) &&
                same(order.additionalFee, replay.additionalFeeAmount) &&
                same(order.taxAmount, replay.taxAmount) && same(order.eraseAmount, replay.eraseAmount) &&
                same(payable, replay.totalDueAmount)
        }
        return current.takeIf { replayed }
    }

    suspend fun completeOrderPayment(
        orderId: Long,
        deskId: Long?,
        paymentMethod: ShopPayChannelEntity?,
        payChannelMap: Map<Long, PayChannelEntity>,
        amount: BigDecimal,
        changeAmount: BigDecimal = BigDecimal.ZERO,
        paymentSource: PaymentRequestSource,
        finalizeSettlement: Boolean = false,
        requireTableClear: Boolean = false,
        remotePayment: RemotePaymentResult? = null,
        paymentChannelSnapshot: OrderPaymentChannelSnapshot? = null,
    ) {
        // The token and database are captured before switching threads; the payment then goes
        // through the local payment session and the host's PAYMENT_COMMIT.
        val dataToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        withContext(Dispatchers.IO) {
            // The scope is checked again on IO before the payment path starts.
            ShopDataScope.requireUnchanged(dataToken)
            // Here this is the CoroutineScope of withContext, so the call resolves to the
            // completeOrderPayment that takes a scope receiver and these named parameters, not to
            // this method. deskId is passed as deskIdForRevoke.
            this.completeOrderPayment(
                shopToken = dataToken,
                orderId = orderId,
                remotePayment = remotePayment,
                db = database,
                payAmount = amount,
                paymentSource = paymentSource,
                payWay = paymentMethod,
                payChannelMap = payChannelMap,
                paymentChannelSnapshot = paymentChannelSnapshot,
                changeAmount = changeAmount,
                deskIdForRevoke = deskId,
                finalizeSettlement = finalizeSettlement,
                requireTableClear = requireTableClear,
            )
        }
    }

    /**
     * Sends PAYMENT_COMMIT for a payment that the local session registry authorized. After the
     * commit it checks the receipt identity and the local row, marks the session consumed and
     * releases it. For remotely confirmed payments it also marks the creation intent succeeded. A
     * rejection throws before any of that happens.
     */
    internal suspend fun submitRegisteredPaymentCommit(
        paymentDatabase: CoreRoomDatabase,
        commitAuthorization: OrderPaymentLocalCommitAuthorization,
        shopToken: ShopDataScopeToken,
    ) {
        val orderId = commitAuthorization.orderId
        // The payment id is kept only for REMOTE_CONFIRMED facts, because only their creation
        // intent is finalized at the end.
        val paymentId = commitAuthorization.paymentId.takeIf {
            commitAuthorization.paymentCommitInput.factOrigin == OrderPaymentCommitFactOrigin.REMOTE_CONFIRMED
        }
        val commitInput = commitAuthorization.paymentCommitInput
        // The base revision is taken from the order frozen in the payment request, and the table
        // name is resolved from the order's desk.
        val submitResult = OrderSyncBridge.submitOrderMutation(
            database = paymentDatabase,
            request = OrderMutationRequest(
                type = OrderMutationType.PAYMENT_COMMIT,
                orderId = orderId,
                baseOrderRevision = commitInput.paymentRequest.frozenOrder.orderRevision,
                deskId = commitInput.payment.deskId,
                remark = "",
                tableName = resolveOrderTableName(orderId),
                items = emptyList(),
                orderSource = commitInput.payment.source.name,
                paymentCommitInput = commitInput,
            ),
            expectedShopToken = shopToken,
        )
        when (submitResult) {
            is OrderMutationSubmitResult.Committed -> {
                val committedPaymentId = submitResult.result.paymentId
                val localPayment = commitInput.payment
                // The receipt must match both the command id and the local payment id. A mismatch
                // throws IllegalArgumentException without touching the session.
                require(
                    submitResult.result.commandId == commitInput.commandId &&
                        committedPaymentId != null &&
                        committedPaymentId == localPayment.paymentId
                ) { "支付提交收据强身份不匹配" }
                val localCommitFact = lookupLocalPaymentCommitFact(
                    paymentDatabase = paymentDatabase,
                    shopToken = shopToken,
                    shopId = shopToken.shopId,
                    orderId = orderId,
                    paymentId = localPayment.paymentId,
                )
                // The local row must show the matching payment as committed; otherwise the session
                // is treated as occupied.
                if (localCommitFact != OrderPaymentLocalCommitFact.MATCHING_PAYMENT_COMMITTED) {
                    throw OrderPaymentSessionOccupiedException()
                }
                val consumedLocalSession = paymentLocalSessionRegistry
                    .markConsumedAfterAuthoritativeCommit(
                        database = paymentDatabase,
                        token = shopToken,
                        authorization = commitAuthorization,
                        onFailure = { error ->
                            CoreLogger.e(
                                TAG,
                                "支付已提交但本机会话收尾失败 shopId=${shopToken.shopId} orderId=$orderId paymentId=${commitAuthorization.paymentId} sessionId=${commitAuthorization.sessionId} commandId=${commitInput.commandId}",
                                error,
                            )
                        },
                    )
                // A failed consumption is only logged. The release is still attempted with the
                // authorized payment id, and its result is not checked.
                if (!consumedLocalSession) {
                    CoreLogger.w(TAG, "支付已落库但本机会话确认异常 orderId=$orderId sessionId=${commitAuthorization.sessionId}")
                }
                releasePaymentSessionIfOwned(
                    paymentDatabase,
                    orderId,
                    shopToken,
                    commitAuthorization.paymentId,
                )
            }

            is OrderMutationSubmitResult.Rejected -> {
                throw OrderMutationRejectedException(
                    errorCode = submitResult.errorCode,
                    message = "支付提交被拒绝 code=${submitResult.errorCode}",
                )
            }
        }
        // If finalizing the creation intent fails after the payment is stored, the failure is
        // logged and swallowed; cancellation is still rethrown.
        if (paymentId != null) {
            try {
                PaymentCreationIntentCoordinator.markSucceeded(
                    shopId = shopToken.shopId,
                    paymentId = paymentId,
                    token = shopToken,
                    database = paymentDatabase,
                )
            } catch (cancellationException: CancellationException) {
                throw cancellationException
            } catch (throwable: Throwable) {
                CoreLogger.e(
                    TAG,
                    "支付已落库但创建意图终态更新失败 orderId=$orderId paymentId=$paymentId",
                    throwable,
                )
            }
        }
    }

    /**
     * 在 IO 线程续期当前店铺下该订单的本机支付会话租约。
     */
    suspend fun ensurePaymentSessionLease(orderId: Long) {
        val shopToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.database
        withContext(Dispatchers.IO) {
            PaymentSessionLeaseScope(
                shopToken = shopToken,
                orderId = orderId,
                paymentDatabase = database,
            )()
        }
    }

    /** 读取会话 registry 中该订单的本机会话快照，不存在时视为会话被占用。 */
    internal fun requirePaymentSessionSnapshot(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        orderId: Long,
    ): OrderPaymentLocalSessionSnapshot =
        paymentLocalSessionRegistry.snapshot(
            database = database,
            token = token,
            shopId = token.shopId,
            orderId = orderId,
        ) ?: throw OrderPaymentSessionOccupiedException()

    /** 远端支付创建后把 paymentId 绑定到本机会话；绑定失败只记录日志。 */
    internal fun bindCreatedRemotePayment(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        expected: OrderPaymentLocalSessionSnapshot,
        paymentId: Long,
        replacesPaymentId: Long?,
    ) {
        try {
            // A false bind result becomes an IllegalStateException, and the catch below turns it
            // into a log entry, so the created remote payment stays as it is.
            check(
                paymentLocalSessionRegistry.bindRemotePayment(
                    database = database,
                    token = token,
                    expected = expected,
                    paymentId = paymentId,
                    replacesPaymentId = replacesPaymentId,
                )
            ) { "远端支付回包时本机会话已变化或绑定未落盘" }
        } catch (error: Exception) {
            CoreLogger.e(
                TAG,
                "远端支付已创建但会话绑定失败 shopId=${expected.shopId} orderId=${expected.orderId} sessionId=${expected.sessionId} paymentId=$paymentId replacesPaymentId=$replacesPaymentId",
                error,
            )
        }
    }

    /**
     * Completes settlement on IO through a repository bound to paymentDatabase. The local validate
     * function checks that the caller's coroutine is active, runs validateExecution and checks the
     * shop scope. It runs once before the dispatcher switch and is handed to the repository, so
     * the same checks run against the caller's coroutine from inside the IO work. A null
     * repository result gives false.
     */
    suspend fun completeOrderSettlement(
        paymentDatabase: CoreRoomDatabase,
        orderId: Long,
        requireTableClear: Boolean = false,
        settlementSummary: OrderSettlementSummary? = null,
        settlementDiscount: OrderSettlementDiscount? = null,
        manualAdditionalFeeAmounts: Map<Long, BigDecimal> = emptyMap(),
        enteredChangeAmount: BigDecimal? = null,
        selectedEraseConfigId: Long? = null,
        automaticSource: PaymentRequestSource? = null,
        expectedShopToken: ShopDataScopeToken,
        validateExecution: () -> Unit = OrderSyncBridge.captureMutationOrigin(expectedShopToken),
    ): Boolean {
        // 校验调用方协程仍存活、执行链有效且店铺作用域未切换
        fun validate(execution: CoroutineContext) {
            execution.ensureActive()
            validateExecution()
            ShopDataScope.requireUnchanged(expectedShopToken)
        }

        // Captured before withContext, because inside that block coroutineContext would be the IO
        // context, not the caller's.
        val executionCoroutine = coroutineContext
        validate(executionCoroutine)
        val mutationRepository = LocalTableOrderRepository(databaseProvider = { paymentDatabase })
        return withContext(Dispatchers.IO) {
            // Scope and execution are checked again after the dispatcher switch.
            ShopDataScope.requireUnchanged(expectedShopToken)
            validateExecution()
            mutationRepository.completeOrderSettlement(
                orderId = orderId,
                requireTableClear = requireTableClear,
                settlementSummary = settlementSummary,
                settlementDiscount = settlementDiscount,
                manualAdditionalFeeAmounts = manualAdditionalFeeAmounts,
                enteredChangeAmount = enteredChangeAmount,
                selectedEraseConfigId = selectedEraseConfigId,
                automaticSource = automaticSource,
                validateExecution = {
                    validate(executionCoroutine)
                },
            ) ?: return@withContext false
            true
        }
    }

    /**
     * The manual path always passes a null expected record id, whatever the caller supplied, and
     * marks the cleaning as not automatic.
     */
    suspend fun completeDeskCleaning(
        deskId: Long,
        expectedRecordId: Long?,
        automatic: Boolean = false,
    ) {
        val shopToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.database
        withContext(Dispatchers.IO) {
            // 自动清台按计划的清台记录校验，手动清台直接执行
            if (automatic) {
                com.selvero.xyxpos.core.util.completeDeskCleaning(
                    database = database,
                    deskId = deskId,
                    expectedRecordId = expectedRecordId,
                    automatic = true,
                    capturedScopeToken = shopToken,
                )
            } else {
                com.selvero.xyxpos.core.util.completeDeskCleaning(
                    database = database,
                    deskId = deskId,
                    expectedRecordId = null,
                    automatic = false,
                    capturedScopeToken = shopToken,
                )
            }
        }
    }

    suspend fun executeDeskCleaningCommand(
        database: CoreRoomDatabase,
        command: DeskCleaningCommand,
        shopToken: ShopDataScopeToken,
        validateExecution: () -> Unit,
    ) {
        // The start time is taken before the dispatcher switch, so the logged cost includes the
        // wait for IO. An elapsed 1,250,000,000 ns is logged as 1250ms.
        val startAt = System.nanoTime()
        withContext(Dispatchers.IO) {
            DeskCleaningCommandScope(
                command = command,
                shopToken = shopToken,
                validateExecution = validateExecution,
                cleaningStartedAt = startAt,
                database = database
            )()
        }
        // Reached only when the command returned normally. An exception skips this log, so success
        // is always true here.
        CoreLogger.perf(
            tag = "RefreshTrace",
            message = "desk_clean stage=complete cost=${(System.nanoTime() - startAt) / 1_000_000}ms success=true"
        )
    }

    /**
     * Goods and package cancellations share submitDishCancellation. The packageItem flag decides
     * which list is searched for itemId.
     */
    suspend fun cancelDish(
        itemId: Long,
        quantity: Int,
        reason: String? = null,
        returnInventory: Boolean = true,
        damagedQuantity: Int = 0,
        printKitchenTicket: Boolean = true
    ): Boolean = submitDishCancellation(
        itemId = itemId,
        packageItem = false,
        quantity = quantity,
        reason = reason,
        returnInventory = returnInventory,
        damagedQuantity = damagedQuantity,
        printKitchenTicket = printKitchenTicket
    )

    suspend fun cancelPackageDish(
        packageItemId: Long,
        quantity: Int,
        reason: String? = null,
        returnInventory: Boolean = true,
        damagedQuantity: Int = 0,
        printKitchenTicket: Boolean = true
    ): Boolean = submitDishCancellation(
        itemId = packageItemId,
        packageItem = true,
        quantity = quantity,
        reason = reason,
        returnInventory = returnInventory,
        damagedQuantity = damagedQuantity,
        printKitchenTicket = printKitchenTicket
    )

    /**
     * The token, the database and a repository bound to it are captured on the calling thread.
     * submitDishCancellationBody then runs on IO.
     */
    private suspend fun submitDishCancellation(
        itemId: Long,
        packageItem: Boolean,
        quantity: Int,
        reason: String?,
        returnInventory: Boolean,
        damagedQuantity: Int,
        printKitchenTicket: Boolean,
    ): Boolean {
        val shopToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.database
        val repository = LocalTableOrderRepository { database }
        return withContext(Dispatchers.IO) {
            submitDishCancellationBody(
                commandDatabase = database,
                packageItem = packageItem,
                itemId = itemId,
                token = shopToken,
                repository = repository,
                reason = reason,
                printKitchenTicket = printKitchenTicket,
                quantity = quantity,
                returnInventory = returnInventory,
                damagedQuantity = damagedQuantity,
            )
        }
    }

    /**
     * Recomputes the order settlement as if the dish were already cancelled and commits the
     * cancellation together with that settlement.
     */
    private fun commitDishCancellation(
        repository: LocalTableOrderRepository,
        request: OrderMutationRequest,
        context: OrderMutationCommitContext,
        shopToken: ShopDataScopeToken,
    ) {
        val input = requireNotNull(request.dishCancellationInput)
        val currentOrder = requireNotNull(repository.loadOrderById(request.orderId))
        // The order must belong to the token's shop and still be at the client's base revision;
        // otherwise the require throws.
        require(
            currentOrder.deptId == shopToken.shopId &&
                (currentOrder.revision ?: 0) == request.baseOrderRevision
        )
        val currentItems = loadFinanciallyEffectiveOrderItems(repository, request.orderId)
        // Only the list named by the packageItem flag is searched for the id.
        val goodsItem = currentItems.goodsItems.takeIf { !input.packageItem }
            ?.firstOrNull { it.id == input.itemId }
        val packageItem = currentItems.packageItems.takeIf { input.packageItem }
            ?.firstOrNull { it.id == input.itemId }
        // Goods lines count by operation count and package lines by quantity; a line that is not
        // found counts as 0. With 3 available, quantities 1 to 3 pass, while 4, 0, or any quantity
        // for a missing line is rejected.
        val currentQuantity = goodsItem?.getOperationCount() ?: packageItem?.quantity ?: 0
        if (input.quantity !in 1..currentQuantity) {
            throw OrderMutationRejectedException(
                errorCode = "DISH_CANCEL_REJECTED",
                message = "主机当前菜品不可退或数量已变化"
            )
        }
        val targetGoodsItems = currentItems.goodsItems.map { item ->
            if (item.id != goodsItem?.id) item
            else {
                // A weighed dish is cancelled as a whole line at quantity zero. Other lines drop
                // by the cancelled count, so 3 minus 1 leaves 2.
                val newQuantity = if (item.weightDishes == true) BigDecimal.ZERO
                else BigDecimal.valueOf((currentQuantity - input.quantity).toLong())
                item.copy(quantity = newQuantity)
            }
        }
        // The package line's quantity is reduced the same way before conversion, so the settlement
        // prices the order as if the cancellation were already done.
        val targetGoodsItemsForAmount = targetGoodsItems + currentItems.packageItems.map { item ->
                if (item.id != packageItem?.id) item
                else item.copy(quantity = currentQuantity - input.quantity)
            }.toSettlementGoodsItems()
        // With no desk record, or a diner number of 0, the diner count is 1.
        val dinerCount = repository.loadDeskRecordByOrderId(request.orderId)?.dinerNumber?.coerceAtLeast(1) ?: 1
        val discount = repository.loadOrderDiscount(request.orderId)
        val paymentLines = repository.loadCompletedPaymentLines(request.orderId)
        val settlementConfig = ShopRuntimeConfigManager.settlementConfig()
        val manualFees = repository.loadManualAdditionalFeeAmounts(request.orderId)
        val settlement = OrderSettlementCalculator.calculate(
            input = OrderSettlementCalculationInput(
                items = targetGoodsItemsForAmount,
                dinerCount = dinerCount,
                discount = discount,
                receivedPayments = paymentLines,
                config = settlementConfig,
                orderType = currentOrder.orderType,
                manualAdditionalFeeAmounts = manualFees,
            ),
            money = OrderMoneyCalculationContext.fromOrder(currentOrder),
        )
        // The precomputed settlement is written together with the cancellation in the same
        // repository call. A false result from either call is reported as DISH_CANCEL_REJECTED.
        val done = if (input.packageItem) {
            repository.cancelOrderPackageItem(
                orderedItemId = input.itemId,
                quantity = input.quantity,
                remark = request.remark,
                returnInventory = input.returnInventory,
                damagedQuantity = input.damagedQuantity,
                settlementSnapshot = settlement,
                context = context,
            )
        } else {
            repository.cancelOrderGoodsItem(
                orderedItemId = input.itemId,
                quantity = input.quantity,
                remark = request.remark,
                returnInventory = input.returnInventory,
                damagedQuantity = input.damagedQuantity,
                settlementSnapshot = settlement,
                context = context,
            )
        }
        if (!done) {
            throw OrderMutationRejectedException("DISH_CANCEL_REJECTED", "主机未确认退菜")
        }
    }

    /**
     * The token, database and repository are captured on the calling thread. cancelOrderAndNotify
     * runs on IO, and the printing flags are passed through.
     */
    suspend fun cancelOrder(
        orderId: Long,
        reason: String? = null,
        returnInventory: Boolean = true,
        printGuestTicket: Boolean,
        printKitchenTicket: Boolean
    ): Boolean {
        val shopToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.database
        val repository = LocalTableOrderRepository { database }
        return withContext(Dispatchers.IO) {
            cancelOrderAndNotify(
                repository = repository,
                orderId = orderId,
                commandDatabase = database,
                reason = reason,
                returnInventory = returnInventory,
                printGuestTicket = printGuestTicket,
                printKitchenTicket = printKitchenTicket,
                capturedScopeToken = shopToken,
            )
        }
    }

    /**
     * Submits the customer cancel ticket and the kitchen cancel ticket, as requested. Both are
     * attempted even if the first fails. Failures are collected by name into one message and
     * logged as a warning, never thrown.
     */
    internal fun submitCancelOrderPrints(
        orderId: Long,
        printGuestTicket: Boolean,
        printKitchenTicket: Boolean,
        commandId: String? = null
    ) {
        runCatching {
            val coordinator = CorePrintCoordinatorStore.get()
            val failedTasks = buildList {
                if (printGuestTicket &&
                    !coordinator.printCancelOrder(orderId = orderId, commandId = commandId)
                ) {
                    add("取消单")
                }
                if (printKitchenTicket &&
                    !coordinator.printKitchenCancelOrder(orderId = orderId, commandId = commandId)
                ) {
                    add("撤单厨单")
                }
            }
            check(failedTasks.isEmpty()) {
                "打印任务提交失败：" + failedTasks.joinToString()
            }
        }.onFailure { throwable ->
            CoreLogger.w(
                tag = "OrderUtil",
                message = "撤单打印任务提交失败 orderId=$orderId error=${throwable.message.orEmpty()}"
            )
        }
    }

    /**
     * A null orderId submits nothing. A failed submission or a thrown error is logged as a warning
     * only.
     */
    internal fun submitKitchenCancelDishPrint(
        orderId: Long?,
        lines: List<String>,
        commandId: String? = null
    ) {
        val resolvedOrderId = orderId ?: return
        runCatching {
            val submitted = CorePrintCoordinatorStore.get().printKitchenCancelDish(
                orderId = resolvedOrderId,
                lines = lines,
                commandId = commandId
            )
            check(submitted) { "退菜单打印任务提交失败" }
        }.onFailure { throwable ->
            CoreLogger.w(
                tag = "OrderUtil",
                message = "退菜单打印任务提交失败 orderId=$resolvedOrderId error=${throwable.message.orEmpty()}"
            )
        }
    }

    /**
     * Builds the kitchen cancel-dish ticket lines in this order: order number (orderSn, or else
     * the id), order reference, time, separator, dish name, quantity, reason ("--" when blank),
     * separator. The quantity is at least 1; without an item, it prints as x followed by the
     * count. A null orderId yields a one-line list. The order is read through the shared
     * repository on the calling thread.
     */
    internal fun buildCancelDishPrintLines(
        orderId: Long?,
        item: OrderGoodsItemEntity?,
        quantity: Int,
        reason: String?
    ): List<String> {
        val resolvedOrderId = orderId ?: return listOf("缺少订单号，无法生成退菜单")
        val order = repository.loadOrderById(resolvedOrderId)
        val orderName = order
            ?.orderSn
            .orEmpty()
            .ifBlank { resolvedOrderId.toString() }
        val name = item?.name
            .orEmpty()
            .ifBlank { PrintLocalizedText.resolve(R.string.print_unknown_item) }
        val copies = quantity.coerceAtLeast(1)
        val quantityText = item?.let {
            OrderGoodsAmountCalculator.quantityText(item = it, quantity = copies)
        } ?: "x$copies"
        return listOf(
            PrintLocalizedText.resolve(R.string.print_order_no_format, orderName),
            orderReferencePrintLine(
                order = order,
                orderId = resolvedOrderId
            ),
            PrintLocalizedText.resolve(R.string.print_time_format, nowText()),
            "----------------",
            PrintLocalizedText.resolve(R.string.print_dish_format, name),
            PrintLocalizedText.resolve(R.string.print_quantity_format, quantityText),
            PrintLocalizedText.resolve(R.string.print_reason_format, reason.orEmpty().ifBlank { "--" }),
            "----------------"
        )
    }

    /**
     * 本地一致性入口：校验订单命令后，在订单提交锁内执行提交。
     */
    fun commitAuthoritativeOrderMutation(
        database: CoreRoomDatabase,
        request: OrderMutationRequest,
        mutationCommitContext: OrderMutationCommitContext,
        expectedShopToken: ShopDataScopeToken,
        paymentCommitAuthorityConsumer: OrderPaymentCommitAuthorityConsumer?,
    ): OrderMutationCommitResult {
        val repository = LocalTableOrderRepository(validateExecution = mutationCommitContext.validateExecution) { database }
        mutationCommitContext.validateExecution()
        require(request.orderId > 0L) { "订单命令缺少有效订单 ID" }
        // 以下命令类型不携带菜品；其余（建单、快捷单、加菜）必须至少携带菜品行或套餐行。
        require(
            request.type in setOf(
                OrderMutationType.PAYMENT_COMMIT,
                OrderMutationType.REFUND_ORDER,
                OrderMutationType.REVOKE_PAYMENT,
                OrderMutationType.UPDATE_SETTLEMENT,
                OrderMutationType.COMPLETE_SETTLEMENT,
                OrderMutationType.URGE_DISH,
                OrderMutationType.RETRIEVE_HELD_ORDER,
                OrderMutationType.UPDATE_REMARK,
                OrderMutationType.CANCEL_ORDER,
                OrderMutationType.CANCEL_DISH,
                OrderMutationType.MOVE_ORDER,
                OrderMutationType.SPLIT_ORDER,
                OrderMutationType.UPDATE_DINERS,
                OrderMutationType.UPDATE_DINING_TYPE,
                OrderMutationType.UPDATE_MEMBER,
                OrderMutationType.UPDATE_SERVICE_STAFF,
            ) || request.items.isNotEmpty() || request.packageItems.isNotEmpty()
        ) { "库存敏感订单命令没有可提交菜品" }
        // The request and its commit context must agree on the type, and the shop must be
        // unchanged, before the lock is taken.
        require(request.type == mutationCommitContext.type) { "订单命令类型与提交上下文不一致" }
        ShopDataScope.requireUnchanged(expectedShopToken)
        // 以订单提交锁串行化同一订单的提交。
        return OrderReportRemoteRepository.withSubmissionLockBlocking(
            orderId = request.orderId,
            token = expectedShopToken,
        ) {
            mutationCommitContext.validateExecution()
            // The command is dispatched by the overload below; a payment commit consumes the
            // payment authority inside its own write, so a null consumer fails only PAYMENT_COMMIT.
            val committed = commitAuthoritativeOrderMutation(
                repository,
                database,
                LocalAuthoritativeMutationCommand(request, expectedShopToken, mutationCommitContext),
                paymentCommitAuthorityConsumer,
            )
            // Checked once more after the write, before the result is returned.
            mutationCommitContext.validateExecution()
            committed
        }
    }

    /**
     * Commits an authoritative order mutation: pending scan/self orders are parked for approval,
     * otherwise the kitchen baseline is frozen and each mutation type is dispatched to its
     * repository call, after which the stored command receipt is returned.
     */
    fun commitAuthoritativeOrderMutation(
        repository: LocalTableOrderRepository,
        database: CoreRoomDatabase,
        command: LocalAuthoritativeMutationCommand,
        paymentCommitAuthorityConsumer: OrderPaymentCommitAuthorityConsumer? = null,
    ): OrderMutationCommitResult {
        // Validation and the submission lock are handled by the other overload. This one runs
        // under the repository's authoritative mutation resource lock for the request and token.
        val request = command.request
        val expectedShopToken = command.expectedShopToken
        val commitContext = command.commitContext
        return repository.withAuthoritativeMutationResourceLock(request, expectedShopToken) {
            val approvalSource = ShopScanConfigSource.fromValue(request.orderSource)
            // Approval parking applies only to first-time create and add-dish commands, meaning
            // approvalOriginDetailId is null, that come from SCAN, or from SELF unless they are
            // quick orders. A SCAN quick order can be parked here. A SELF quick order goes to its
            // own branch below, which uses a deferred approval. A command that carries
            // approvalOriginDetailId is the approved continuation itself and passes straight on.
            if (
                request.approvalOriginDetailId == null &&
                request.type in setOf(
                    OrderMutationType.CREATE_ORDER,
                    OrderMutationType.CREATE_QUICK_ORDER,
                    OrderMutationType.ADD_DISH,
                ) &&
                (
                    approvalSource == ShopScanConfigSource.SCAN ||
                        (
                            approvalSource == ShopScanConfigSource.SELF &&
                                request.type != OrderMutationType.CREATE_QUICK_ORDER
                        )
                    )
            ) {
                // The request's order type wins; without one, the stored order's type is used.
                val pendingOrderType = request.orderType
                    ?: repository.loadOrderById(request.orderId)?.orderType
                val pendingRule = ShopRuntimeConfigManager.scanConfigs(requireNotNull(approvalSource)).resolveScanOrderRule(
                    source = approvalSource,
                    orderType = pendingOrderType,
                )
                // Only a PENDING verdict parks the command. Any other verdict falls through to the
                // normal commit below.
                if (
                    OrderApprovalManager.checkNeedsApproval(
                        requireNotNull(approvalSource),
                        pendingRule?.autoReceiving,
                    ) == ApprovalHandleResult.PENDING
                ) {
                    // A blocked add-dish is refused before any pending detail is written.
                    if (
                        request.type == OrderMutationType.ADD_DISH &&
                        !repository.canAddDishes(request.orderId)
                    ) {
                        throw OrderAddDishBlockedException()
                    }
                    // The non-quick context writes deskId 0 when the request has no desk, and
                    // defaults the order type to DINE_IN's value. On resume, addDish treats deskId
                    // 0 as no desk, while createOrder rejects it.
                    val rawContext = if (request.type == OrderMutationType.CREATE_QUICK_ORDER) {
                        buildQuickOrderApprovalContext(
                            orderType = requireNotNull(pendingOrderType),
                            vipMemId = request.vipMemId,
                            serviceStaffId = request.serviceStaffId,
                            serviceStaffName = request.serviceStaffName,
                            remark = request.remark.orEmpty(),
                            dinerCount = request.dinerCount,
                            deskRecordId = request.targetDeskRecordId,
                            items = request.items,
                            packageItems = request.packageItems,
                        )
                    } else {
                        JSONObject()
                            .put(
                                "type",
                                if (request.type == OrderMutationType.ADD_DISH) "addDish" else "createOrder",
                            )
                            .put("deskId", request.deskId ?: 0L)
                            .put("tableName", request.tableName)
                            .put("orderType", pendingOrderType ?: OrderType.DINE_IN.apiValue)
                            .put("remark", request.remark.orEmpty())
                            .put("serviceStaffId", request.serviceStaffId ?: JSONObject.NULL)
                            .put("serviceStaffName", request.serviceStaffName ?: JSONObject.NULL)
                            .put("itemsJson", JSON.toJSONString(request.items))
                            .put("packageItemsJson", JSON.toJSONString(request.packageItems))
                            .toString()
                    }
                    // The pending batch is stored with the context frozen together with the
                    // approving operator. The stored receipt is then loaded and returned at once,
                    // skipping the kitchen baseline and the type dispatch; a missing receipt
                    // throws.
                    repository.createPendingApprovalDetail(
                        orderId = request.orderId,
                        operatorType = if (request.type == OrderMutationType.ADD_DISH) "ADD" else "CREATE",
                        orderSource = request.orderSource,
                        goodsList = request.items,
                        packageList = request.packageItems,
                        contextJson = freezeApprovalActor(rawContext, commitContext),
                        expectedShopToken = expectedShopToken,
                        commitContext = commitContext,
                    )
                    return@withAuthoritativeMutationResourceLock requireNotNull(
                        OrderMutationReceiptStore.load(
                            database = repository.database,
                            expectedShopToken = expectedShopToken,
                            shopId = expectedShopToken.shopId,
                            orderId = request.orderId,
                            sourceSn = commitContext.sourceSn,
                            commandId = commitContext.commandId,
                            requestFingerprint = commitContext.requestFingerprint,
                            type = request.type,
                        ),
                    )
                }
            }
            // A kitchen baseline is frozen only when three conditions hold: there is a publication
            // envelope, the order is not a held draft, and the type is one of those listed.
            val kitchenFreezeRequired = commitContext.publicationEnvelope != null &&
                !request.asHeldDraft &&
                request.type in setOf(
                    OrderMutationType.CREATE_ORDER,
                    OrderMutationType.CREATE_QUICK_ORDER,
                    OrderMutationType.ADD_DISH,
                    OrderMutationType.CANCEL_ORDER,
                    OrderMutationType.REFUND_ORDER,
                    OrderMutationType.CANCEL_DISH,
                    OrderMutationType.MOVE_ORDER,
                    OrderMutationType.RETRIEVE_HELD_ORDER,
                    OrderMutationType.COMPLETE_SETTLEMENT,
                    OrderMutationType.PAYMENT_COMMIT,
                    OrderMutationType.URGE_DISH,
                    OrderMutationType.UPDATE_REMARK,
                )
            // A failed baseline read is logged and replaced by null, so the order command still
            // commits. Cancellation is rethrown, and validateExecution is run again so that an
            // invalid execution still aborts.
            val kitchenBefore = if (!kitchenFreezeRequired) null else try {
                // 厨房通知快照读取失败不能阻断本地交易；本地单据仍按权威命令正常执行。
                KdsOrderNoticeProducer.freezeBefore(
                    database = database,
                    request = request,
                    token = expectedShopToken,
                    validateExecution = commitContext.validateExecution,
                )
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                commitContext.validateExecution()
                logSyncFailure(
                    "KdsOrderNotice",
                    "厨房通知快照读取失败 token=$expectedShopToken commandId=${commitContext.commandId}",
                    commitContext.publicationEnvelope,
                    cause,
                )
                null
            }
            // When a baseline is required, the envelope is encoded again with kitchenBefore, which
            // may be null after a failed read.
            val effectiveCommitContext = if (!kitchenFreezeRequired) commitContext else {
                commitContext.copy(
                    publicationEnvelope = OrderMutationPublicationStore.encodeWithKitchenBaseline(
                        requireNotNull(commitContext.publicationEnvelope),
                        kitchenBefore,
                    ),
                )
            }
            when (request.type) {
                OrderMutationType.CREATE_ORDER -> {
                    // A table order needs a desk. It is always committed with the DINE_IN type and
                    // priced from the incoming lines alone.
                    val deskId = requireNotNull(request.deskId) { "有桌订单命令缺少桌台 ID" }
                    val orderSettlementSummary = calculateOrderChangeSettlementSummary(
                        repository = repository,
                        orderId = request.orderId,
                        deskId = deskId,
                        incomingItems = request.items,
                        incomingPackageItems = request.packageItems,
                        orderType = OrderType.DINE_IN.apiValue,
                        replaceExistingItems = true,
                    )
                    val savedOrderId = repository.saveOrder(
                        deskId = deskId,
                        items = request.items,
                        packageItem = request.packageItems,
                        orderId = request.orderId,
                        orderSoruce = request.orderSource,
                        orderType = OrderType.DINE_IN.apiValue,
                        remark = request.remark,
                        serviceStaffId = request.serviceStaffId,
                        serviceStaffName = request.serviceStaffName,
                        bindDeskRecordOrderId = request.bindDeskRecordOrderId,
                        settlementSummary = orderSettlementSummary,
                        overrideVipMemId = true,
                        expectedShopToken = expectedShopToken,
                        approvalOriginDetailId = request.approvalOriginDetailId,
                        approvalContextJson = request.approvalContextJson,
                        commitContext = effectiveCommitContext,
                    )
                    if (savedOrderId == null) throw OrderMutationRejectedException(
                        "ORDER_CREATE_FAILED",
                        "主机未生成正式订单",
                        false,
                    )
                }
                // A missing order type defaults to NO_TABLE_IN. For a SELF source, the self-order
                // rule decides: auto-receiving commits normally; otherwise approval is deferred
                // with a detail id derived from the order id.
                OrderMutationType.CREATE_QUICK_ORDER -> {
                    val orderType = request.orderType ?: OrderType.NO_TABLE_IN.apiValue
                    val source = ShopScanConfigSource.fromValue(request.orderSource)
                    val selfRule = if (source == ShopScanConfigSource.SELF) {
                        ShopRuntimeConfigManager.scanConfigs(ShopScanConfigSource.SELF).resolveSelfOrderRule(
                            orderType,
                        )
                    } else null
                    val deferredApproval = if (
                        source != ShopScanConfigSource.SELF ||
                        selfRule?.autoReceiving == true
                    ) {
                        null
                    } else {
                        // A deferred approval cannot itself be a resumed approval, so both
                        // approval fields must be absent.
                        require(
                            request.approvalOriginDetailId == null &&
                                request.approvalContextJson == null,
                        )
                        DeferredSelfOrderApproval(
                            detailId = GenerateUtils.generateOrderItemId(request.orderId, 1),
                            contextJson = freezeApprovalActor(
                                buildQuickOrderApprovalContext(
                                    orderType = orderType,
                                    vipMemId = request.vipMemId,
                                    serviceStaffId = request.serviceStaffId,
                                    serviceStaffName = request.serviceStaffName,
                                    remark = request.remark.orEmpty(),
                                    dinerCount = request.dinerCount,
                                    deskRecordId = request.targetDeskRecordId,
                                    items = request.items,
                                    packageItems = request.packageItems,
                                ),
                                effectiveCommitContext,
                            ),
                        )
                    }
                    // A settlement summary is computed only when the request asks for one. It uses
                    // the incoming lines, the diner count (at least 1) and the current config.
                    val settlementSummary = if (!request.applySettlementSummary) null else {
                        val comparisonItems = request.items + request.packageItems.toSettlementGoodsItems()
                        OrderSettlementCalculator.calculate(
                            OrderSettlementCalculationInput(
                                items = comparisonItems,
                                dinerCount = request.dinerCount.coerceAtLeast(1),
                                config = ShopRuntimeConfigManager.settlementConfig(),
                                orderType = orderType,
                            ),
                        )
                    }
                    val savedOrderId = repository.saveQuickOrder(
                        items = request.items,
                        packageItem = request.packageItems,
                        orderId = request.orderId,
                        orderSoruce = request.orderSource,
                        orderType = orderType,
                        selectedMemberId = request.vipMemId,
                        serviceStaffId = request.serviceStaffId,
                        serviceStaffName = request.serviceStaffName,
                        remark = request.remark.orEmpty(),
                        manualDinerCount = request.dinerCount,
                        priceComparisonSummary = settlementSummary,
                        overrideVipMemId = false,
                        targetDeskRecordId = request.targetDeskRecordId,
                        expectedShopToken = expectedShopToken,
                        approvalOriginDetailId = request.approvalOriginDetailId,
                        approvalContextJson = request.approvalContextJson,
                        deferredApproval = deferredApproval,
                        autoAcceptSelfOrder = source == ShopScanConfigSource.SELF && selfRule?.autoReceiving == true,
                        commitContext = effectiveCommitContext,
                        asHeldDraft = request.asHeldDraft,
                    )
                    if (savedOrderId == null) throw OrderMutationRejectedException(
                        "QUICK_ORDER_CREATE_FAILED",
                        "主机未生成正式快速订单",
                        false,
                    )
                }
                OrderMutationType.ADD_DISH -> {
                    // Add-dish prices the existing effective lines together with the new batch. A
                    // null result from appendItems is rejected with ADD_DISH_FAILED.
                    val orderSettlementSummary = calculateOrderChangeSettlementSummary(
                        repository = repository,
                        orderId = request.orderId,
                        deskId = request.deskId,
                        incomingItems = request.items,
                        incomingPackageItems = request.packageItems,
                        orderType = null,
                        replaceExistingItems = false,
                    )
                    val addedOrderId = repository.appendItems(
                        deskId = request.deskId,
                        orderId = request.orderId,
                        items = request.items,
                        packageItems = request.packageItems,
                        orderSoruce = request.orderSource,
                        settlementSummary = orderSettlementSummary,
                        overrideVipMemId = true,
                        expectedShopToken = expectedShopToken,
                        approvalOriginDetailId = request.approvalOriginDetailId,
                        approvalContextJson = request.approvalContextJson,
                        commitContext = effectiveCommitContext,
                    )
                    if (addedOrderId == null) throw OrderMutationRejectedException(
                        "ADD_DISH_FAILED",
                        "主机未追加菜品批次",
                        false,
                    )
                }
                // These four types change order context and are handled by commitOrderContext.
                OrderMutationType.UPDATE_DINERS,
                OrderMutationType.UPDATE_DINING_TYPE,
                OrderMutationType.UPDATE_MEMBER,
                OrderMutationType.UPDATE_SERVICE_STAFF,
                -> {
                    commitOrderContext(
                        database = database,
                        request = request,
                        context = effectiveCommitContext,
                        scopeToken = expectedShopToken,
                    )
                    Unit
                }
                OrderMutationType.UPDATE_REMARK -> {
                    OrderRemarkCommand.commit(
                        db = database,
                        request = request,
                        context = effectiveCommitContext,
                        token = expectedShopToken,
                    )
                    Unit
                }
                OrderMutationType.CANCEL_ORDER -> {
                    val cancelInput = requireNotNull(request.cancelInput)
                    val cancelled = repository.cancelOrder(
                        orderId = request.orderId,
                        reason = request.remark,
                        returnInventory = cancelInput.returnInventory,
                        commitContext = effectiveCommitContext,
                    )
                    if (!cancelled) throw OrderMutationRejectedException("ORDER_CANCEL_REJECTED", "主机未确认撤单", false)
                }
                // commitDishCancellation reprices the order and commits the dish cancellation.
                OrderMutationType.CANCEL_DISH -> commitDishCancellation(repository, request, effectiveCommitContext, expectedShopToken)
                OrderMutationType.MOVE_ORDER -> {
                    repository.moveOrderToDesk(
                        sourceOrderId = request.orderId,
                        targetDeskId = requireNotNull(request.moveTargetDeskId),
                        commitContext = effectiveCommitContext,
                        expectedShopToken = expectedShopToken,
                    )
                }
                // Each split part is priced with its own lines, its own diner count and an empty
                // discount.
                OrderMutationType.SPLIT_ORDER -> {
                    repository.saveSplitOrders(
                        deskId = request.deskId,
                        splitInput = requireNotNull(request.splitInput),
                        commitContext = effectiveCommitContext,
                        expectedShopToken = expectedShopToken,
                        discardUnallocatedReason = request.splitDiscardReason,
                    ) { items, packageItems, manualDinerCount, orderType ->
                        OrderSettlementCalculator.calculate(
                            OrderSettlementCalculationInput(
                                items = items + packageItems.toSettlementGoodsItems(),
                                dinerCount = manualDinerCount.toInt(),
                                discount = OrderSettlementDiscount(),
                                config = ShopRuntimeConfigManager.settlementConfig(),
                                orderType = orderType,
                            ),
                        )
                    }
                }
                // A held order that was already retrieved, or does not exist, yields null and
                // HELD_ORDER_UNAVAILABLE.
                OrderMutationType.RETRIEVE_HELD_ORDER -> {
                    val info = repository.retrieveOrder(request.orderId, effectiveCommitContext)
                    if (info == null) throw OrderMutationRejectedException("HELD_ORDER_UNAVAILABLE", "挂单已取出或不存在", false)
                }
                // The refund audit snapshot is taken before the refund writes anything. A false
                // result fails the check with the code as its message, raising
                // IllegalStateException rather than OrderMutationRejectedException.
                OrderMutationType.REFUND_ORDER -> {
                    val refundInput = requireNotNull(request.refundInput)
                    val refunded = repository.refundOrder(
                        orderId = request.orderId,
                        reason = request.remark,
                        returnInventory = refundInput.returnInventory,
                        refundAudit = repository.prepareRefundAuditSnapshot(
                            orderId = request.orderId,
                            expectedShopToken = expectedShopToken,
                        ),
                        expectedShopToken = expectedShopToken,
                        paymentRequestValidator = effectiveCommitContext,
                    )
                    check(refunded) { "ORDER_REFUND_REJECTED" }
                }
                OrderMutationType.REVOKE_PAYMENT -> {
                    val paymentId = requireNotNull(request.revokePaymentId)
                    val revoked = repository.revokeCompletedPayment(
                        orderId = request.orderId,
                        paymentId = paymentId,
                        reason = request.remark,
                        commitContext = effectiveCommitContext,
                        manualRefundConfirmed = request.manualRefundConfirmed,
                    )
                    check(revoked) { "PAYMENT_REVOKE_REJECTED" }
                }
                OrderMutationType.URGE_DISH -> {
                    val notified = repository.markOrderUrged(
                        orderId = request.orderId,
                        itemId = request.urgeItemId,
                        expectedShopToken = expectedShopToken,
                        commitContext = effectiveCommitContext,
                    )
                    check(notified) { "ORDER_URGE_REJECTED" }
                }
                // Completion is repriced from authoritative data. If the client sent payment
                // lines, they must match the stored ones by id and amount. The client's erase
                // choice is used in the calculation, and the repository then receives null for it.
                // A manual completion needs a processing operator id; an automatic one records
                // none.
                OrderMutationType.COMPLETE_SETTLEMENT -> {
                    val completionInput = requireNotNull(request.completionInput)
                    val clientSettlementInput = request.settlementInput
                    val order = requireNotNull(repository.loadOrderInfoById(request.orderId))
                    val currentPricingItems = repository.loadCurrentOrderPricing(order, expectedShopToken)
                    val currentSettlementInput = loadCurrentOrderSettlementInput(
                        repository = repository,
                        order = order,
                        selectedEraseConfigId = clientSettlementInput?.selectedEraseConfigId,
                        pricing = currentPricingItems,
                    )
                    if (clientSettlementInput != null) {
                        requireSettlementPaymentSnapshotMatches(
                            clientSettlementInput.receivedPayments,
                            currentSettlementInput.receivedPayments,
                        )
                    }
                    val completionSummary = OrderSettlementCalculator.calculate(
                        input = currentSettlementInput,
                        money = OrderMoneyCalculationContext.fromOrder(order),
                    )
                    val completed = repository.completeOrderSettlement(
                        orderId = request.orderId,
                        requireTableClear = completionInput.requireTableClear,
                        currentPricingItems = currentPricingItems,
                        priceComparisonSummary = completionSummary,
                        selectedEraseConfigId = null,
                        manualAdditionalFeeAmounts = currentSettlementInput.manualAdditionalFeeAmounts,
                        enteredChangeAmount = completionInput.enteredChangeAmount,
                        commitContext = effectiveCommitContext,
                        completionIdentity = OrderSettlementIdentity(
                            settleUserId = if (completionInput.automatic) null else {
                                requireNotNull(effectiveCommitContext.processOperatorId)
                            },
                            settleSource = completionInput.source,
                            autoSettle = completionInput.automatic,
                            settleUserName = effectiveCommitContext.processOperatorName,
                        ),
                    )
                    check(completed) { "ORDER_SETTLEMENT_REJECTED" }
                }
                // Update settlement reprices from the stored lines with the client's discount. The
                // client's manual fee ids act only as a filter on the stored amounts, through the
                // second calculateOrderChangeSettlementSummary overload.
                OrderMutationType.UPDATE_SETTLEMENT -> {
                    val settlementCommand = requireNotNull(request.settlementInput) {
                        "结算命令缺少业务输入"
                    }
                    // 结算命令只携带业务输入，不能携带客户端商品快照。
                    require(request.items.isEmpty() && request.packageItems.isEmpty()) {
                        "结算命令不能信任客户端商品快照"
                    }
                    repository.updateOrderSettlementAuthoritatively(
                        orderId = request.orderId,
                        discount = settlementCommand.discount,
                        commitContext = effectiveCommitContext,
                        expectedShopToken = expectedShopToken,
                        previousManualFeeNames = settlementCommand.manualAdditionalFeeAmounts.keys,
                    ) { orderId, items, discount, previousManualFeeNames ->
                        calculateOrderChangeSettlementSummary(
                            repository = repository,
                            orderId = orderId,
                            incomingItems = items,
                            discount = discount,
                            previousManualFeeNames = previousManualFeeNames,
                        )
                    }
                }
                // A payment commit must carry its frozen commit input and neither items nor
                // settlement input. The consumer is passed to the repository, which uses it during
                // the write.
                OrderMutationType.PAYMENT_COMMIT -> {
                    require(request.items.isEmpty() && request.packageItems.isEmpty()) {
                        "支付提交命令不能夹带客户端商品快照"
                    }
                    require(request.settlementInput == null) {
                        "支付提交命令不能夹带结算输入"
                    }
                    val paymentCommitInput = requireNotNull(request.paymentCommitInput) {
                        "支付提交命令缺少冻结结算计划"
                    }
                    val consumer = requireNotNull(paymentCommitAuthorityConsumer) {
                        "主机未装配支付租约原子消费端口"
                    }
                    repository.persistCompletedPaymentAuthoritatively(
                        input = paymentCommitInput,
                        commitContext = effectiveCommitContext,
                        expectedShopToken = expectedShopToken,
                        authorityConsumer = consumer,
                    )
                }
            }
            // Completes the committed snapshot capture, then loads the receipt that this commit
            // wrote. A missing receipt is rejected with ORDER_MUTATION_RECEIPT_MISSING.
            OrderCommittedSnapshotCapture.complete(database, expectedShopToken)
            OrderMutationReceiptStore.load(
                database = repository.database,
                expectedShopToken = expectedShopToken,
                shopId = expectedShopToken.shopId,
                orderId = request.orderId,
                sourceSn = commitContext.sourceSn,
                commandId = commitContext.commandId,
                requestFingerprint = commitContext.requestFingerprint,
                type = commitContext.type,
            ) ?: throw OrderMutationRejectedException("ORDER_MUTATION_RECEIPT_MISSING", "主机事务未生成命令收据", false)
        }
    }

    /**
     * 在权威订单快照上重新校验已收款、抹零配置与手动附加费配置，然后计算结算汇总。
     */
    private fun calculateAuthoritativeSettlementSummary(
        input: OrderSettlementMutationInput,
        repository: LocalTableOrderRepository,
        request: OrderMutationRequest,
        order: OrderInfoEntity,
        authoritativeItems: List<OrderGoodsItemEntity>,
        authoritativePackages: List<OrderPackageItemEntity>,
        authoritativePayments: List<OrderSettlementPaymentLine>,
    ): OrderSettlementSummary {
        // The client's payment lines must equal the stored ones before anything else is checked.
        requireSettlementPaymentSnapshotMatches(input.receivedPayments, authoritativePayments)
        val config = ShopRuntimeConfigManager.settlementConfig()
        // A null or non-positive erase id skips this check. A positive id must still exist in the
        // current config.
        input.selectedEraseConfigId?.takeIf { it > 0L }?.let { eraseId ->
            if (config.eraseConfigs.none { it.id == eraseId }) {
                throw OrderMutationRejectedException(
                    "ORDER_SETTLEMENT_ERASE_CONFIG_CONFLICT",
                    "结算抹零配置已经变化 eraseId=$eraseId",
                )
            }
        }
        // Every manual fee id must still exist among the configured additional fees.
        val additionalFeeIds = config.additionalFees.mapTo(HashSet()) { it.id }
        if (input.manualAdditionalFeeAmounts.keys.any { it !in additionalFeeIds }) {
            throw OrderMutationRejectedException(
                "ORDER_SETTLEMENT_ADDITIONAL_CONFIG_CONFLICT",
                "结算手动附加费配置已经变化",
            )
        }
        val approvalStatuses = OrderBatchFinancialPolicy.approvalStatusesByDetailId(
            repository.loadOrderInfoDetails(request.orderId),
        )
        return OrderSettlementCalculator.calculate(
            OrderSettlementCalculationInput(
                (authoritativeItems + authoritativePackages.toSettlementGoodsItems()).filter {
                    OrderBatchFinancialPolicy.isDetailFinanciallyEffective(it.detailId, approvalStatuses, true)
                },
                input.dinerCount,
                input.discount,
                authoritativePayments,
                config,
                input.selectedEraseConfigId,
                order.orderType,
                input.manualAdditionalFeeAmounts,
            ),
            OrderMoneyCalculationContext.fromOrder(order),
        )
    }

    private fun requireSettlementPaymentSnapshotMatches(
        frozen: List<OrderSettlementPaymentLine>,
        authoritative: List<OrderSettlementPaymentLine>,
    ) {
        // 每条已收款行必须有有效 paymentId，且不得重复或为负数
        fun List<OrderSettlementPaymentLine>.amountsById(): Map<Long, BigDecimal> {
            // associate keeps the last amount for a repeated id, so the map ends up smaller than
            // the list. The size check below turns that into IDENTITY_CONFLICT, and a negative
            // amount is rejected the same way.
            val amounts = associate { line ->
                val paymentId = line.paymentId?.takeIf { it > 0L }
                    ?: throw OrderMutationRejectedException(
                        "ORDER_SETTLEMENT_PAYMENT_IDENTITY_MISSING",
                        "结算已收款行缺少 paymentId",
                    )
                paymentId to line.amount
            }
            if (amounts.size == size && amounts.values.all { it >= BigDecimal.ZERO }) {
                return amounts
            }
            throw OrderMutationRejectedException(
                "ORDER_SETTLEMENT_PAYMENT_IDENTITY_CONFLICT",
                "结算已收款行包含重复或无效事实",
            )
        }

        val frozenAmounts = frozen.amountsById()
        val authoritativeAmounts = authoritative.amountsById()
        val snapshotMatches = frozenAmounts.keys == authoritativeAmounts.keys &&
            frozenAmounts.all { (paymentId, amount) ->
                amount.compareTo(requireNotNull(authoritativeAmounts[paymentId])) == 0
            }
        if (!snapshotMatches) {
            throw OrderMutationRejectedException(
                "ORDER_SETTLEMENT_PAYMENT_SNAPSHOT_CONFLICT",
                "结算期间已收款事实发生变化",
            )
        }
    }

    /**
     * Same layout as the dish ticket, but for a package line. The time uses the shop date-time,
     * and the quantity always prints as x followed by a count of at least 1.
     */
    internal fun buildCancelPackagePrintLines(
        orderId: Long,
        item: OrderPackageItemEntity,
        quantity: Int,
        reason: String?,
    ): List<String> {
        val order = repository.loadOrderById(orderId)
        val orderNo = order?.orderSn.orEmpty().ifBlank { orderId.toString() }
        val dishName = item.name.orEmpty().ifBlank { PrintLocalizedText.resolve(R.string.print_unknown_combo) }
        return listOf(
            PrintLocalizedText.resolve(R.string.print_order_no_format, orderNo),
            orderReferencePrintLine(order, orderId),
            PrintLocalizedText.resolve(R.string.print_time_format, CoreTimeManager.currentShopDateTime()),
            "----------------",
            PrintLocalizedText.resolve(R.string.print_dish_format, dishName),
            PrintLocalizedText.resolve(R.string.print_quantity_format, "x" + quantity.coerceAtLeast(1)),
            PrintLocalizedText.resolve(R.string.print_reason_format, reason.orEmpty().ifBlank { "--" }),
            "----------------",
        )
    }

    /**
     * Advance and rollback build the same KdsMutationInput and differ only in the rollback flag.
     * Rollback reports only the success flag.
     */
    suspend fun advanceKdsItem(
        itemId: Long,
        packageItem: Boolean,
        quantity: Int,
        expectedSourceProcess: OrderGoodsKdsProcess,
        operationId: String? = null,
    ): KdsDishAdvanceResult {
        return changeKdsItem(
            KdsMutationInput(itemId, packageItem, quantity, expectedSourceProcess, false, operationId),
        )
    }

    suspend fun rollbackKdsItem(
        itemId: Long,
        packageItem: Boolean,
        quantity: Int,
        expectedSourceProcess: OrderGoodsKdsProcess,
        operationId: String? = null,
    ): Boolean {
        val input = KdsMutationInput(itemId, packageItem, quantity, expectedSourceProcess, true, operationId)
        return changeKdsItem(input).success
    }

    /**
     * The package-qualified name is required so that the call does not resolve to this member.
     */
    private suspend fun changeKdsItem(input: KdsMutationInput): KdsDishAdvanceResult =
        withContext(Dispatchers.IO) {
            com.selvero.xyxpos.core.util.changeKdsItem(input)
        }

    /**
     * The token, database and repository are captured on the calling thread, and the urge runs on
     * IO.
     */
    suspend fun urgeDish(orderId: Long, itemId: Long? = null): Boolean {
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository { database }
        return withContext(Dispatchers.IO) {
            urgeDishAction(repository, orderId, database, itemId, token)
        }
    }

    /**
     * Reads through the shared repository on IO.
     */
    suspend fun canRevokeCompletedPayment(orderId: Long, paymentId: Long): Boolean =
        withContext(Dispatchers.IO) {
            canRevokeCompletedPaymentAction(orderId, paymentId)
        }

    /**
     * The token, database and repository are captured on the calling thread, and the revoke runs
     * on IO.
     */
    suspend fun revokeCompletedPayment(
        orderId: Long,
        paymentId: Long,
        reason: String? = null,
        manualRefundConfirmed: Boolean = false,
    ): Boolean {
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository { database }
        return withContext(Dispatchers.IO) {
            revokeCompletedPaymentAction(
                orderId,
                paymentId,
                repository,
                database,
                reason,
                manualRefundConfirmed,
                token,
            )
        }
    }

    /**
     * These read helpers run the shared repository on IO and return whatever it gives.
     */
    suspend fun loadOrder(deskId: Long): OrderInfoEntity? =
        withContext(Dispatchers.IO) {
            loadOrderAction(deskId)
        }

    suspend fun loadOrderById(orderId: Long): OrderInfoEntity? =
        withContext(Dispatchers.IO) {
            loadOrderByIdAction(orderId)
        }

    /**
     * The default shopId is evaluated at the call, on the caller's thread, before the switch to
     * IO.
     */
    suspend fun loadOrdersByIds(
        orderIds: Collection<Long>,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): List<OrderInfoEntity> =
        withContext(Dispatchers.IO) {
            loadOrdersByIdsAction(orderIds, shopId)
        }

    /**
     * The read-only variant first requires that the current shop is still expectedShopId.
     */
    suspend fun loadOrdersByIdsReadOnly(
        orderIds: Collection<Long>,
        expectedShopId: Long,
    ): List<OrderInfoEntity> =
        withContext(Dispatchers.IO) {
            loadOrdersByIdsReadOnlyAction(expectedShopId, orderIds)
        }

    /**
     * Desk search summaries of the given orders, read only while the current shop is
     * expectedShopId. Orders that are missing in that shop give no summary.
     */
    suspend fun deskSearchSummariesByOrderIdsReadOnly(
        orderIds: Collection<Long>,
        expectedShopId: Long,
    ): List<OrderDeskSearchSummary> =
        withContext(Dispatchers.IO) {
            val orders = loadOrdersByIdsReadOnlyAction(expectedShopId, orderIds)
            repository.loadOrderDeskSearchSummaries(orders, expectedShopId).values.toList()
        }

    suspend fun loadActiveDeskOrders(deskId: Long): List<OrderInfoEntity> =
        withContext(Dispatchers.IO) {
            loadActiveDeskOrdersAction(deskId)
        }

    /**
     * Null entries from the repository are dropped.
     */
    suspend fun loadRelatedOrders(orderId: Long): List<OrderInfoEntity> =
        withContext(Dispatchers.IO) {
            loadRelatedOrdersAction(orderId).filterNotNull()
        }

    suspend fun loadStoreOrderEntities(
        businessStartDate: String,
        businessEndDateExclusive: String,
        storageStartDate: String,
        storageEndDateExclusive: String,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): List<OrderInfoEntity> =
        withContext(Dispatchers.IO) {
            loadStoreOrderEntitiesAction(
                businessStartDate = businessStartDate,
                businessEndDateExclusive = businessEndDateExclusive,
                storageStartDate = storageStartDate,
                storageEndDateExclusive = storageEndDateExclusive,
                shopId = shopId,
            )
        }

    suspend fun loadOrderInfoById(orderId: Long): OrderInfoEntity? =
        withContext(Dispatchers.IO) {
            loadOrderInfoByIdAction(orderId)
        }

    suspend fun loadOrderInfoForStateCheck(orderId: Long): OrderInfoEntity? =
        withContext(Dispatchers.IO) {
            loadOrderInfoForStateCheckAction(orderId)
        }

    suspend fun loadOrderGoodsItems(orderId: Long): List<OrderGoodsItemEntity> =
        withContext(Dispatchers.IO) {
            loadOrderGoodsItemsAction(orderId)
        }

    /**
     * Each distinct order is loaded separately, with the visibility rule applied.
     */
    suspend fun loadOrderGoodsItems(orderIds: Collection<Long>): List<OrderGoodsItemEntity> =
        withContext(Dispatchers.IO) {
            loadOrderGoodsItemsByIdsAction(orderIds)
        }

    /**
     * Public access to the package-to-goods conversion that settlement uses.
     */
    fun packageItemsToSettlementGoodsItems(packageItems: List<OrderPackageItemEntity>): List<OrderGoodsItemEntity> =
        packageItems.toSettlementGoodsItems()

    suspend fun loadOrderInfoDetails(orderId: Long): List<OrderInfoDetailEntity> =
        withContext(Dispatchers.IO) {
            loadOrderInfoDetailsAction(orderId)
        }

    /**
     * Same repository read as loadOrderByIdAction.
     */
    private suspend fun loadOrderInfoForStateCheckAction(orderId: Long): OrderInfoEntity? {
        return repository.loadOrderById(orderId)
    }

    private suspend fun loadOrderGoodsItemsAction(orderId: Long): List<OrderGoodsItemEntity> {
        // Goods lines are filtered, so lines of rejected or cancelled batches are hidden.
        return filterVisibleGoodsItems(orderId, repository.loadOrderGoodsItems(orderId))
    }

    /**
     * 审核被拒绝或取消的批次不再显示；待审核批次与无批次的商品照常显示。
     */
    private fun filterVisibleGoodsItems(
        orderId: Long,
        items: List<OrderGoodsItemEntity>,
    ): List<OrderGoodsItemEntity> {
        val approvalStatuses =
            OrderBatchFinancialPolicy.approvalStatusesByDetailId(repository.loadOrderInfoDetails(orderId))
        return items.filter {
            // includePending true keeps pending batches visible.
            OrderBatchFinancialPolicy.isDetailFinanciallyEffective(it.detailId, approvalStatuses, includePending = true)
        }
    }

    /**
     * Order ids are deduplicated, so [5, 5, 7] loads order 5 once and order 7 once, each with its
     * own detail lookup.
     */
    private suspend fun loadOrderGoodsItemsByIdsAction(orderIds: Collection<Long>): List<OrderGoodsItemEntity> {
        return buildList {
            orderIds.distinct().forEach { orderId -> addAll(loadOrderGoodsItemsAction(orderId)) }
        }
    }

    private suspend fun loadOrderInfoDetailsAction(orderId: Long): List<OrderInfoDetailEntity> {
        return repository.loadOrderInfoDetails(orderId)
    }

    private suspend fun loadOrdersByIdsAction(
        orderIds: Collection<Long>,
        shopId: Long,
    ): List<OrderInfoEntity> {
        return repository.loadOrdersByIdsForShop(orderIds, shopId)
    }

    private suspend fun loadOrdersByIdsReadOnlyAction(
        expectedShopId: Long,
        orderIds: Collection<Long>,
    ): List<OrderInfoEntity> {
        // The scope must match expectedShopId before the read.
        ShopDataScope.requireUnchanged(expectedShopId)
        return repository.loadOrdersByIdsForShop(orderIds, expectedShopId)
    }

    private suspend fun loadActiveDeskOrdersAction(deskId: Long): List<OrderInfoEntity> {
        return repository.loadActiveOrdersForDesk(deskId)
    }

    private suspend fun loadRelatedOrdersAction(orderId: Long): List<OrderInfoEntity?> {
        return repository.loadRelatedOrders(orderId)
    }

    private suspend fun loadStoreOrderEntitiesAction(
        businessStartDate: String,
        businessEndDateExclusive: String,
        storageStartDate: String,
        storageEndDateExclusive: String,
        shopId: Long,
    ): List<OrderInfoEntity> {
        return repository.loadOrdersByStorageRange(
            businessStartDate = businessStartDate,
            businessEndDateExclusive = businessEndDateExclusive,
            storageStartDate = storageStartDate,
            storageEndDateExclusive = storageEndDateExclusive,
            shopId = shopId,
        )
    }

    private suspend fun loadOrderInfoByIdAction(orderId: Long): OrderInfoEntity? {
        return repository.loadOrderById(orderId)
    }

    private suspend fun loadOrderAction(deskId: Long): OrderInfoEntity? {
        return repository.loadActiveOrderForDesk(deskId)
    }

    private suspend fun loadOrderByIdAction(orderId: Long): OrderInfoEntity? {
        return repository.loadOrderById(orderId)
    }

    /**
     * A null tokenInput captures the current token. The result is true when the repository returns
     * a non-null result for the urge.
     */
    private suspend fun urgeDishAction(
        repository: LocalTableOrderRepository,
        orderId: Long,
        db: CoreRoomDatabase,
        itemId: Long?,
        tokenInput: ShopDataScopeToken?,
    ): Boolean {
        val token = tokenInput ?: ShopDataScope.captureToken()
        return ShopDataScope.withUnchanged(token) {
            repository.urgeOrder(orderId, itemId) != null
        }
    }

    /**
     * 检查历史订单支付流水是否可整单撤销。
     */
    private suspend fun canRevokeCompletedPaymentAction(
        orderId: Long,
        paymentId: Long,
    ): Boolean {
        return repository.canRevokeCompletedPayment(orderId, paymentId)
    }

    private suspend fun revokeCompletedPaymentAction(
        orderId: Long,
        paymentId: Long,
        repository: LocalTableOrderRepository,
        db: CoreRoomDatabase,
        reason: String?,
        manualRefundConfirmed: Boolean,
        tokenInput: ShopDataScopeToken?,
    ): Boolean {
        // Both ids must be positive. A false repository result fails the check, so this returns
        // true or throws, never false.
        require(orderId > 0L) { "orderId 非法" }
        require(paymentId > 0L) { "paymentId 非法" }
        val token = tokenInput ?: ShopDataScope.captureToken()
        return ShopDataScope.withUnchanged(token) {
            val result = repository.revokeCompletedPayment(
                orderId = orderId,
                paymentId = paymentId,
                reason = reason,
                manualRefundConfirmed = manualRefundConfirmed,
            )
            check(result) {
                "撤销历史支付失败 orderId=$orderId paymentId=$paymentId"
            }
            true
        }
    }

    suspend fun loadOrderProcesses(orderId: Long): List<OrderProcessEntity> =
        withContext(Dispatchers.IO) { repository.loadOrderProcesses(orderId) }

    suspend fun loadOrderDeskSearchSummaries(
        orders: Collection<OrderInfoEntity>,
        shopId: Long
    ): Map<Long, OrderDeskSearchSummary> = withContext(Dispatchers.IO) {
        com.selvero.xyxpos.core.util.loadOrderDeskSearchSummaries(orders, shopId)
    }

    suspend fun loadOrderPackageItems(orderId: Long): List<OrderPackageItemEntity> =
        withContext(Dispatchers.IO) { repository.loadOrderPackageItems(orderId) }

    suspend fun loadOrderPackageItems(orderIds: Collection<Long>): List<OrderPackageItemEntity> =
        withContext(Dispatchers.IO) { repository.loadOrderPackageItems(orderIds) }

    suspend fun loadOrderTaxRecords(orderId: Long): List<OrderTaxRecordEntity> =
        withContext(Dispatchers.IO) { repository.loadOrderTaxRecords(orderId) }

    suspend fun loadOrderAdditionalRecords(orderId: Long): List<OrderAdditionalRecordEntity> =
        withContext(Dispatchers.IO) { com.selvero.xyxpos.core.util.loadOrderAdditionalRecords(orderId) }

    suspend fun loadDeskRecordByOrderId(orderId: Long): DeskRecordEntity? =
        withContext(Dispatchers.IO) { repository.loadDeskRecordByOrderId(orderId) }

    /**
     * The token, database and repository are captured on the calling thread. The update runs in
     * updateOrderDinerNumberInTransaction on IO.
     */
    suspend fun updateOrderDinerNumber(orderId: Long, dinerNumber: Int): Boolean {
        val scopeToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository(databaseProvider = { database })
        return withContext(Dispatchers.IO) {
            updateOrderDinerNumberInTransaction(
                repository,
                orderId,
                database,
                dinerNumber,
                scopeToken
            )
        }
    }

    /**
     * The package-qualified call keeps this from resolving to the member itself.
     */
    suspend fun updateQuickOrderType(
        orderId: Long,
        orderType: OrderType
    ): Boolean {
        val scopeToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository(databaseProvider = { database })
        return withContext(Dispatchers.IO) {
            com.selvero.xyxpos.core.util.updateQuickOrderType(
                orderId,
                orderType,
                repository,
                database,
                scopeToken
            )
        }
    }

    /**
     * Applies UPDATE_DINERS, UPDATE_DINING_TYPE, UPDATE_MEMBER and UPDATE_SERVICE_STAFF on the
     * device that holds local authority. Member and staff changes reprice nothing: copies of the
     * order and desk record at the next revision go to PreparedOrderUpdate.commitIdentity. Diner
     * and dining-type changes reprice the effective lines with the new value and write through the
     * repository; the check fails when the repository returns false.
     */
    private fun commitOrderContext(
        database: CoreRoomDatabase,
        request: OrderMutationRequest,
        context: OrderMutationCommitContext,
        scopeToken: ShopDataScopeToken
    ) {
        val repository = LocalTableOrderRepository(
            validateExecution = context.validateExecution,
            databaseProvider = { database }
        )
        // Requires local authority; any other mode fails the check.
        check(
            OrderSyncBridge.resolveOrderMutationAuthority(scopeToken) ==
                OrderMutationAuthorityMode.LOCAL_AUTHORITY
        )
        val order = requireNotNull(repository.loadOrderById(request.orderId))
        // The stored revision must equal the request's base revision.
        require(order.revision == request.baseOrderRevision)
        val deskRecord = repository.loadDeskRecordByOrderId(request.orderId)
        if (request.type in setOf(
                OrderMutationType.UPDATE_MEMBER,
                OrderMutationType.UPDATE_SERVICE_STAFF
            )
        ) {
            // The operator name and the storage time stamp are written to both the order and the
            // desk record.
            val processOperator = context.processOperatorName
            val processTime = nowText()
            val isMemberMutation = request.type == OrderMutationType.UPDATE_MEMBER
            PreparedOrderUpdate.commitIdentity(
                database = database,
                beforeOrder = order,
                nextOrder = if (isMemberMutation) {
                    order.copy(vipMemId = request.vipMemId)
                } else {
                    order.copy(
                        serviceStaffId = request.serviceStaffId,
                        serviceStaffName = request.serviceStaffName
                    )
                }.copy(
                    revision = nextOrderRevision(order.revision),
                    updateBy = processOperator,
                    updateTime = processTime
                ),
                beforeRecord = deskRecord,
                nextRecord = if (isMemberMutation) {
                    // Without a desk record there is nothing to update, so nextRecord is null.
                    deskRecord?.copy(
                        memberId = request.vipMemId,
                        memberText = request.memberText,
                        updateBy = processOperator,
                        updateTime = processTime
                    )
                } else {
                    deskRecord?.copy(
                        serviceStaffText = request.serviceStaffName,
                        updateBy = processOperator,
                        updateTime = processTime
                    )
                },
                expectedToken = scopeToken,
                command = context
            )
            return
        }
        // UPDATE_DINERS uses the requested count as sent. The other types use the desk record's
        // count, at least 1, or 1 when there is no record.
        val dinerNumber = if (request.type == OrderMutationType.UPDATE_DINERS) {
            request.dinerCount
        } else {
            deskRecord?.dinerNumber?.coerceAtLeast(1) ?: 1
        }
        // UPDATE_DINING_TYPE must carry an order type; the other types keep the stored one.
        val orderType = if (request.type == OrderMutationType.UPDATE_DINING_TYPE) {
            requireNotNull(request.orderType)
        } else {
            order.orderType
        }
        val summary = OrderSettlementCalculator.calculate(
            OrderSettlementCalculationInput(
                items = loadFinanciallyEffectiveOrderItems(repository, request.orderId).toSettlementItems(),
                dinerCount = dinerNumber,
                discount = repository.loadOrderDiscount(request.orderId),
                receivedPayments = repository.loadCompletedPaymentLines(request.orderId),
                config = ShopRuntimeConfigManager.settlementConfig(),
                orderType = orderType,
                manualAdditionalFeeAmounts = repository.loadManualAdditionalFeeAmounts(
                    request.orderId
                )
            ),
            money = OrderMoneyCalculationContext.fromOrder(order)
        )
        val committed = if (request.type == OrderMutationType.UPDATE_DINERS) {
            repository.updateOrderDinerNumber(
                request.orderId,
                dinerNumber,
                summary,
                context
            )
        } else {
            // A type that OrderType.fromValue does not recognise throws before anything is
            // written.
            repository.updateQuickOrderType(
                request.orderId,
                requireNotNull(OrderType.fromValue(orderType)),
                summary,
                context
            )
        }
        check(committed) { "订单上下文修改未完成 orderId=${request.orderId}" }
    }

    /**
     * The token, database and repository are captured here, and moveOrderToDeskInternal runs on
     * IO.
     */
    suspend fun moveOrderToDesk(
        orderId: Long,
        targetDeskId: Long
    ): List<OrderInfoEntity> {
        val scopeToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository(databaseProvider = { database })
        return withContext(Dispatchers.IO) {
            moveOrderToDeskInternal(
                orderId,
                scopeToken,
                repository,
                database,
                targetDeskId
            )
        }
    }

    // Returns null when the capture fails; cancellation is rethrown.
    private fun <T> captureOrderPublicationData(
        action: String,
        orderId: Long?,
        scopeToken: ShopDataScopeToken,
        capture: () -> T
    ): T? {
        // The scope is checked before the capture runs, so a changed shop fails inside runCatching
        // first.
        val result = runCatching {
            ShopDataScope.requireUnchanged(scopeToken)
            capture()
        }.onFailure { error ->
            if (error is CancellationException) {
                throw error
            }
            CoreLogger.e(
                "OrderUtil",
                "订单辅助资料读取失败 action=$action shopId=${scopeToken.shopId} orderId=$orderId",
                error
            )
            // The second check runs after logging. If the shop changed, it throws out of the
            // method instead of returning null.
            ShopDataScope.requireUnchanged(scopeToken)
        }
        return result.getOrNull()
    }

    /**
     * A false submission or a thrown error is logged as a warning only.
     */
    internal fun submitTableTransferPrint(
        orderId: Long,
        lines: List<String>,
        commandId: String
    ) {
        runCatching {
            val submitted = CorePrintCoordinatorStore.get().printTableTransferOrder(
                orderId = orderId,
                lines = lines,
                commandId = commandId
            )
            check(submitted) { "移桌单打印任务提交失败" }
        }.onFailure { error ->
            CoreLogger.w(
                "OrderUtil",
                "移桌单打印任务提交失败 orderId=$orderId error=${error.message.orEmpty()}"
            )
        }
    }

    /**
     * Ticket lines for a table transfer: order number (orderSn, or else the id), source desk name
     * ("--" when unknown), target desk name (the id when unknown), shop time, and a separator. The
     * reads run on the calling thread through the shared repository and the desk helpers.
     */
    internal fun buildTableTransferPrintLines(
        orderId: Long,
        targetDeskId: Long
    ): List<String> {
        val order = repository.loadOrderById(orderId)
        val sourceDeskId = repository.loadDeskRecordByOrderId(orderId)?.deskId
        val sourceDeskName = sourceDeskId?.let {
            DeskInfoUtil.loadDeskInfoSnapshotBlocking(it)
        }?.name.orEmpty().ifBlank { "--" }
        val targetDeskName = DeskInfoUtil.loadDeskInfoSnapshotBlocking(targetDeskId)
            ?.name
            .orEmpty()
            .ifBlank { targetDeskId.toString() }
        return listOf(
            PrintLocalizedText.resolve(R.string.print_order_no_format, order?.orderSn.orEmpty().ifBlank { orderId.toString() }),
            PrintLocalizedText.resolve(R.string.print_from_table_format, sourceDeskName),
            PrintLocalizedText.resolve(R.string.print_to_table_format, targetDeskName),
            PrintLocalizedText.resolve(R.string.print_time_format, CoreTimeManager.currentShopDateTime()),
            "----------------"
        )
    }

    /**
     * Returns the cached snapshot for the current shop when it is loaded; otherwise loads it now.
     */
    internal suspend fun loadTableSnapshot(): LocalTableOrderSnapshot {
        return getCachedSnapshot() ?: refreshTableSnapshot()
    }

    /**
     * The shop id is read on the calling thread, and the load runs on IO.
     */
    internal suspend fun refreshTableSnapshot(): LocalTableOrderSnapshot {
        val shopId = ShopDataScope.requireCurrentShopId()
        return withContext(Dispatchers.IO) {
            loadTableSnapshotForShop(shopId)
        }
    }

    /**
     * A LoadSettlementConfig is created and invoked on IO.
     */
    suspend fun loadSettlementConfig(): OrderSettlementConfig =
        withContext(Dispatchers.IO) { LoadSettlementConfig()() }

    internal suspend fun loadCurrentOrderPricing(
        order: OrderInfoEntity,
        items: List<OrderGoodsItemEntity>,
        packages: List<OrderPackageItemEntity>
    ): OrderCurrentPricingItems {
        val scopeToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        return withContext(Dispatchers.IO) {
            // The projection runs against the goods cache snapshot after confirming that the shop
            // scope is unchanged.
            ShopDataScope.requireUnchanged(scopeToken)
            com.selvero.xyxpos.core.data.order.OrderCurrentPricingPolicy.project(order, items, packages, GoodsInfoManager.cacheSnapshot)
        }
    }

    private const val orderTag = "OrderUtil"

    // ==================== 账单金额计算入口 ====================

    /**
     * 构造账单结算摘要。
     */
    suspend fun buildSettlementSummary(
        order: OrderInfoEntity,
        dinerCount: Int,
        discount: OrderSettlementDiscount,
        receivedPayments: List<OrderSettlementPaymentLine>,
        config: OrderSettlementConfig?,
        selectedEraseConfigId: Long?,
        manualAdditionalFeeAmounts: Map<Long, BigDecimal>?
    ): OrderSettlementSummary {
        val orderRepository = LocalTableOrderRepository(databaseProvider = { CoreDatabaseManager.getDatabase() })
        // An explicit config is used as given; null loads the current one.
        val settlementConfig = config ?: loadSettlementConfig()
        // An explicit map wins even when it is empty; only null loads the stored manual fees.
        // Passing emptyMap() therefore prices without any manual fees.
        val resolvedManualAdditionalFeeAmounts = manualAdditionalFeeAmounts
            ?: order.id?.let { OrderUtil.loadManualAdditionalFeeAmounts(it) }
            ?: emptyMap()
        // The lines are the order's financially effective lines; an order without an id has none.
        val effectiveItems = order.id?.let { orderId ->
            loadFinanciallyEffectiveOrderItems(orderRepository, orderId)
        } ?: FinanciallyEffectiveOrderItems(goodsItems = emptyList(), packageItems = emptyList())
        return OrderSettlementCalculator.calculate(
            OrderSettlementCalculationInput(
                items = effectiveItems.toSettlementItems(),
                dinerCount = dinerCount,
                discount = discount,
                receivedPayments = receivedPayments,
                config = settlementConfig,
                selectedEraseConfigId = selectedEraseConfigId,
                orderType = order.orderType,
                manualAdditionalFeeAmounts = resolvedManualAdditionalFeeAmounts
            ),
            OrderMoneyCalculationContext.fromOrder(order)
        )
    }

    /**
     * 发布等待审核的持久化命令。
     */
    suspend fun publishPendingApprovalCommand(
        request: OrderMutationRequest,
        receipt: OrderMutationCommitResult,
        source: CommittedOrderPublicationSource
    ) {
        // The source must be current and authoritative, and the receipt must be a pending approval
        // for this order.
        source.requireCurrent()
        val token = source.token
        check(source.isAuthoritative)
        require(receipt.pendingApproval && receipt.orderId == request.orderId)
        val detailId = requireNotNull(receipt.detailId)
        // The detail is read again from the database, and the source is checked again after the
        // read.
        val committedDetail = source.database.orderInfoDetailDao().getById(detailId, token.shopId)
        source.requireCurrent()
        checkNotNull(committedDetail) {
            "审核批次创建后无法读取 detailId=$detailId token=$token receipt=$receipt"
        }
        // A CREATE_ORDER request without an order type is presented as DINE_IN.
        val resolvedOrderType = request.orderType
            ?: if (request.type == OrderMutationType.CREATE_ORDER) OrderType.DINE_IN.apiValue else null
        // Dine-in orders show the table name; other known types show a generated take number
        // instead. A null publish result ends the method quietly.
        val publishResult = OrderApprovalRequestPublisher.publish(
            detail = committedDetail,
            goodsItemsJson = JSON.toJSONString(request.items),
            packageItemsJson = JSON.toJSONString(request.packageItems),
            presentation = OrderAuditPresentationSnapshot(
                orderType = resolvedOrderType,
                tableName = request.tableName.takeIf { resolvedOrderType == OrderType.DINE_IN.apiValue },
                takeNo = OrderType.fromValue(resolvedOrderType)
                    ?.takeIf { it != OrderType.DINE_IN }
                    ?.let { GenerateUtils.generateTakeNo(it, request.orderId) }
            ),
            source = source,
            notifyNewApproval = true
        ) ?: return
        // A partial delivery is only logged, with target and failure counts.
        if (!publishResult.isAllSuccess) {
            CoreLogger.w(
                orderTag,
                "审核请求未全部送达 detailId=$detailId " +
                    "targets=${publishResult.targetSns.size} failed=${publishResult.failedSns.size}"
            )
        }
    }

    /**
     * Package-qualified so the call reaches the top-level loader instead of this member.
     */
    suspend fun loadManualAdditionalFeeAmounts(orderId: Long): Map<Long, BigDecimal> {
        return withContext(Dispatchers.IO) {
            com.selvero.xyxpos.core.util.loadManualAdditionalFeeAmounts(orderId)
        }
    }

    /**
     * Validates before writing. The order must exist for the token, every payment line needs a
     * positive id, the discount value may not be negative, and manual fees need positive ids and
     * non-negative amounts. Any failure returns false with nothing written; for example, a
     * discount value of -1 returns false.
     */
    suspend fun saveOrderDiscount(
        orderId: Long,
        discount: OrderSettlementDiscount,
        dinerCount: Int = 0,
        receivedPayments: List<OrderSettlementPaymentLine> = emptyList(),
        selectedEraseConfigId: Long? = null,
        manualAdditionalFeeAmounts: Map<Long, BigDecimal> = emptyMap()
    ): Boolean {
        val shopId = ShopDataScope.captureToken()
        val db = CoreDatabaseManager.getDatabase()
        val orderRepository = LocalTableOrderRepository(databaseProvider = { db })
        val order = withContext(Dispatchers.IO) {
            orderRepository.getOrderById(orderId, shopId)
        } ?: return false
        // return inside the inline forEach leaves saveOrderDiscount itself, returning false.
        receivedPayments.forEach {
            if ((it.paymentId ?: 0L) <= 0L) return false
        }
        if (discount.value < BigDecimal.ZERO) return false
        if (manualAdditionalFeeAmounts.any { (configId, amount) ->
                configId <= 0L || amount < BigDecimal.ZERO
            }
        ) {
            return false
        }
        return withContext(Dispatchers.IO) {
            // Inside one Room transaction, the scope is checked again, the summary is built for
            // the log line, and saveOrderDiscountSettlement writes the discount settlement.
            db.withTransaction {
                ShopDataScope.requireUnchanged(shopId)
                val summary = buildSettlementSummary(
                    order,
                    dinerCount,
                    discount,
                    receivedPayments,
                    null,
                    selectedEraseConfigId,
                    manualAdditionalFeeAmounts
                )
                CoreLogger.i(
                    orderTag,
                    "保存账单优惠 orderId=$orderId shopId=$shopId discountType=${discount.type} inputValue=${discount.value} " +
                        "itemDiscount=${summary.itemDiscountAmount} orderDiscount=${summary.orderDiscountAmount} " +
                        "eraseAmount=${summary.eraseAmount} " +
                        "totalDiscount=${summary.discountAmount} actualAmount=${summary.totalDueAmount}"
                )
                saveOrderDiscountSettlement(
                    shopId, orderId, db, order, discount, dinerCount, receivedPayments,
                    selectedEraseConfigId, manualAdditionalFeeAmounts
                )
            }
            true
        }
    }

    /**
     * Package-qualified so the call reaches the top-level loader.
     */
    suspend fun loadOrderDiscount(orderId: Long): OrderSettlementDiscount {
        return withContext(Dispatchers.IO) {
            com.selvero.xyxpos.core.util.loadOrderDiscount(orderId)
        }
    }

    /**
     * Finds the desk's active order, returning null when there is none, and prices it with the
     * stored config and stored manual fees. A missing discount or missing payments become empty
     * ones.
     */
    suspend fun buildSettlementSummary(
        deskId: Long,
        dinerCount: Int,
        discount: OrderSettlementDiscount?,
        receivedPayments: List<OrderSettlementPaymentLine>?,
        selectedEraseConfigId: Long? = null
    ): OrderSettlementSummary? {
        val order = loadOrder(deskId) ?: return null
        return buildSettlementSummary(
            order,
            dinerCount,
            discount ?: OrderSettlementDiscount(),
            receivedPayments.orEmpty(),
            config = null,
            selectedEraseConfigId = selectedEraseConfigId,
            manualAdditionalFeeAmounts = null
        )
    }

    /**
     * Reading also refreshes this order's cache entry from the database.
     */
    suspend fun loadCompletedPaymentLines(orderId: Long): List<OrderSettlementPaymentLine> = withContext(Dispatchers.IO) {
        refreshCompletedPaymentLineCacheFromDatabase(orderId)
    }

    /**
     * Publishes a remote payment result into the cache before the database has it. The result must
     * belong to the current shop and, when it names an order, to this order. A missing or
     * non-positive id becomes null, a blank name falls back to fallbackLabel, a missing total
     * falls back to fallbackAmount, and the amount is rounded.
     */
    fun publishRemoteConfirmedPaymentLine(
        orderId: Long,
        remotePayment: RemotePaymentResult,
        fallbackLabel: String,
        fallbackAmount: BigDecimal
    ): List<OrderSettlementPaymentLine> {
        val shopId = ShopDataScope.requireCurrentShopId()
        require(remotePayment.shopId == shopId) {
            "远端成功支付不属于当前店铺，拒绝发布缓存"
        }
        remotePayment.orderId?.let { remoteOrderId ->
            require(remoteOrderId == orderId) {
                "远端成功支付不属于当前订单，拒绝发布缓存"
            }
        }
        val paymentId = remotePayment.id?.takeIf { it > 0L }
        val pendingLine = OrderSettlementPaymentLine(
            paymentId = paymentId,
            label = remotePayment.payName?.trim().orEmpty().ifBlank { fallbackLabel },
            amount = CoreMoneyFormatter.round(remotePayment.totalAmount ?: fallbackAmount),
            null,
            channelCode = remotePayment.payType
        )
        // Under the lock, the cache is first moved to the current shop if needed. The line is then
        // merged into the remote map, and the combined completed lines are rebuilt and returned.
        synchronized(cacheLock) {
            prepareCacheForShopLocked(shopId)
            // Payments already marked terminal for this order are not published again.
            if (pendingLine.paymentId in terminalPaymentIdMap[orderId].orEmpty()) {
                return completedPaymentLineMap[orderId].orEmpty()
            }
            val existingRemoteLines = remoteConfirmedPaymentLineMap[orderId].orEmpty()
            val mergedRemoteLines = mergeRemoteConfirmedPaymentLine(
                existing = existingRemoteLines,
                incoming = pendingLine
            )
            remoteConfirmedPaymentLineMap =
                remoteConfirmedPaymentLineMap + (orderId to mergedRemoteLines)
            val existingCompletedLines = completedPaymentLineMap[orderId].orEmpty()
            val mergedCompletedLines = mergeRemoteConfirmedPaymentLines(
                primary = existingCompletedLines,
                pending = mergedRemoteLines
            )
            completedPaymentLineMap =
                completedPaymentLineMap + (orderId to mergedCompletedLines)
            return mergedCompletedLines
        }
    }

    /**
     * Never loads anything. With no current shop, or with a cache that belongs to another shop, it
     * returns an empty list without resetting anything.
     */
    fun peekCompletedPaymentLines(orderId: Long): List<OrderSettlementPaymentLine> {
        val shopId = ShopDataScope.currentShopIdOrNull() ?: return emptyList()
        synchronized(cacheLock) {
            if (cachedShopId != shopId) return emptyList()
            return completedPaymentLineMap[orderId].orEmpty()
        }
    }

    suspend fun loadPaymentHistoryLines(orderId: Long): List<OrderPaymentHistoryLine> =
        withContext(Dispatchers.IO) {
            repository.loadPaymentHistoryLines(orderId)
        }

    /**
     * A LoadPaymentPresentation is built for the order and invoked on IO.
     */
    suspend fun loadPaymentPresentation(orderId: Long): OrderPaymentPresentation =
        withContext(Dispatchers.IO) {
            LoadPaymentPresentation(orderId)()
        }

    suspend fun requireDeskCleaningAllowed(
        deskId: Long,
        expectedRecordId: Long?
    ) {
        val dataScopeToken = ShopDataScope.captureToken()
        val db = CoreDatabaseManager.database
        withContext(Dispatchers.IO) {
            requireDeskCleaningAllowedBlock(
                deskId = deskId,
                expectedRecordId = expectedRecordId,
                dataScopeToken = dataScopeToken,
                db = db
            )
        }
    }

    suspend fun resetPaymentProcessing(
        handle: OrderPaymentSessionHandle?
    ) {
        // A null handle returns at once.
        if (handle == null) return
        val dataScopeToken = ShopDataScope.captureToken()
        val db = CoreDatabaseManager.database
        withContext(Dispatchers.IO) {
            com.selvero.xyxpos.core.util.resetPaymentProcessing(
                shopToken = dataScopeToken,
                handle = handle,
                paymentDatabase = db
            )
        }
    }

    suspend fun resetRemotePaymentProcessing(
        shopId: Long,
        orderId: Long,
        paymentId: Long
    ) {
        // All three ids must be positive before anything is captured.
        require(shopId > 0L && orderId > 0L && paymentId > 0L)
        val dataScopeToken = ShopDataScope.captureToken()
        val db = CoreDatabaseManager.database
        withContext(Dispatchers.IO) {
            markRemotePaymentCanceled(
                shopToken = dataScopeToken,
                shopId = shopId,
                orderId = orderId,
                paymentDatabase = db,
                paymentId = paymentId
            )
        }
    }

    /**
     * Resets every cached field and unbinds the cache from any shop, then clears the order process
     * memory outside the lock.
     */
    fun clear() {
        synchronized(cacheLock) {
            resetCacheLocked(null)
        }
        OrderProcessStore.clearMemory()
    }

    /**
     * Finishes a payment that the backend confirmed. The payment id is the confirmed one, else the
     * session's committed one, else the barrier's risk payment; without any of these the method
     * returns. The local row must exist and be committed with matching amounts. Then the creation
     * intent is finalized, the held risk is cleared, and the host session is released when the
     * barrier names this payment. The local session is released last.
     */
    internal suspend fun finishBackendConfirmedPaymentSession(
        paymentDatabase: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken,
        confirmedPaymentId: Long?
    ) {
        ShopDataScope.requireUnchanged(token)
        val localSnapshot = paymentLocalSessionRegistry.snapshot(
            database = paymentDatabase,
            token = token,
            shopId = token.shopId,
            orderId = orderId
        )
        val durableProjection = OrderPaymentMutationBarrierStore.load(paymentDatabase, token, orderId)
        val paymentId = confirmedPaymentId
            ?: localSnapshot?.commitPaymentId
            ?: durableProjection?.riskRemotePaymentId
            ?: return
        val localPayment = paymentDatabase.orderPaymentDao().getById(paymentId, token.shopId)
        ShopDataScope.requireUnchanged(token)
        if (localPayment == null) return
        val localCommitFact = OrderPaymentCommitRecoveryPolicy.localCommitFact(
            shopId = token.shopId,
            orderId = orderId,
            paymentId = paymentId,
            payment = localPayment
        )
        if (localCommitFact != OrderPaymentLocalCommitFact.MATCHING_PAYMENT_COMMITTED) return
        // When the local session is committing this payment, the stored total must match the
        // amount frozen in its request.
        if (localSnapshot?.commitPaymentId == paymentId) {
            require(
                OrderPaymentMinorUnitPolicy.amountsMatch(
                    requireNotNull(localPayment.totalAmount),
                    localSnapshot.paymentRequest
                )
            ) { "后台终态金额与等待支付的冻结金额不一致" }
        }
        // When the barrier names this payment, the stored total must equal the barrier's requested
        // amount parsed from text. For example, "12.50" against 12.5 passes, while missing or
        // unparsable text fails.
        if (durableProjection?.riskRemotePaymentId == paymentId) {
            val totalAmount = localPayment.totalAmount
            val requestedAmount = durableProjection.requestedAmount?.toBigDecimalOrNull()
            require(
                totalAmount != null && requestedAmount != null && totalAmount.compareTo(requestedAmount) == 0
            ) { "后台终态金额与原支付锁的冻结金额不一致" }
        }
        // A failure to finalize the creation intent does not stop the release, but cancellation is
        // still rethrown.
        runCatching {
            PaymentCreationIntentCoordinator.markSucceeded(
                shopId = token.shopId,
                paymentId = paymentId,
                token = token,
                database = paymentDatabase
            )
        }.onFailure { error ->
            if (error is CancellationException) throw error
            CoreLogger.e(
                "OrderUtil",
                "后台支付已确认但创建意图收尾失败 orderId=$orderId paymentId=$paymentId",
                error
            )
        }
        // Clearing the risk hold requires that the barrier holds this payment and carries a client
        // request id. The barrier's stored session is then released on the host as well.
        if (
            durableProjection != null &&
            durableProjection.riskRemotePaymentId == paymentId &&
            durableProjection.riskClientRequestId != null
        ) {
            OrderSyncBridge.clearPaymentCreationRiskHold(
                orderId = orderId,
                clearance = PaymentCreationRiskHoldClearance(
                    clientRequestId = durableProjection.riskClientRequestId,
                    reason = PaymentCreationRiskHoldClearReason.LOCAL_PAYMENT_COMMITTED,
                    remotePaymentId = paymentId
                ),
                expectedShopToken = token
            )
            durableProjection.sessionId?.let { sessionId ->
                OrderSyncBridge.releasePaymentSession(
                    orderId = orderId,
                    sessionId = sessionId,
                    expectedShopToken = token
                )
            }
        }
        // The session id is required only when the local session was committing this payment;
        // otherwise null is passed and no session id is demanded.
        releasePaymentSessionIfOwned(
            paymentDatabase = paymentDatabase,
            orderId = orderId,
            expectedShopToken = token,
            expectedPaymentId = paymentId,
            expectedSessionId = localSnapshot?.takeIf { it.commitPaymentId == paymentId }?.sessionId
        )
    }

    /**
     * Releases this device's session for the order when it still matches the given payment,
     * session and state filters. The host release runs unless localOnly is set, in which case the
     * release counts as done locally. Failures are logged. Returns whether the release went
     * through.
     */
    internal suspend fun releasePaymentSessionIfOwned(
        paymentDatabase: CoreRoomDatabase,
        orderId: Long,
        expectedShopToken: ShopDataScopeToken,
        expectedPaymentId: Long? = null,
        onlyAcquired: Boolean = false,
        expectedSessionId: String? = null,
        // A local-only release drops this device's session without asking the host to release it.
        localOnly: Boolean = false
    ): Boolean =
        releaseLocalPaymentSession(
            database = paymentDatabase,
            token = expectedShopToken,
            registry = paymentLocalSessionRegistry,
            shopId = expectedShopToken.shopId,
            orderId = orderId,
            expectedPaymentId = expectedPaymentId,
            onlyAcquired = onlyAcquired,
            expectedSessionId = expectedSessionId,
            release = { sessionId ->
                localOnly || OrderSyncBridge.releasePaymentSession(
                    orderId,
                    sessionId,
                    expectedShopToken
                )
            },
            onFailure = { failure ->
                CoreLogger.e(
                    "OrderUtil",
                    "支付会话收尾失败 shopId=${expectedShopToken.shopId} orderId=$orderId paymentId=$expectedPaymentId",
                    failure
                )
            }
        )

    /**
     * Synchronous refresh on the calling thread.
     */
    fun refreshTableSnapshotCache() {
        refreshSnapshotCache()
    }

    /**
     * Only a cache that belongs to the token's shop is emptied, inside the token's published
     * binding. A cache for another shop is left alone.
     */
    internal fun invalidateCommittedTableSnapshot(token: ShopDataScopeToken) {
        synchronized(cacheLock) {
            ShopDataScope.withPublishedBinding(token) {
                if (cachedShopId == token.shopId) {
                    cachedSnapshot = LocalTableOrderSnapshot()
                    tableSnapshotCacheInitialized = false
                }
            }
        }
    }

    // host 直接返回 true；非 host 向其他设备发送总表状态同步请求，有设备成功接收即返回 true。
    suspend fun requestLatestDeskStatusSnapshot(
        expectedShopToken: ShopDataScopeToken? = null
    ): Boolean {
        if (OrderSyncBridge.isHostProvider?.invoke() == true) return true
        val localSn = OrderSyncBridge.currentLocalSn()
        // A device without a serial cannot send a request, so it returns false.
        if (localSn.isBlank()) return false
        val token = expectedShopToken ?: ShopDataScope.captureToken()
        val payload = com.alibaba.fastjson.JSONObject()
            .fluentPut("requesterSn", localSn)
            .toJSONString()
        // The business key includes the serial and the current time, so each request becomes a new
        // message.
        val dispatchResult = OrderSyncBridge.dispatchBusinessMessage(
            type = BusinessMessageType.TABLE_STATUS_SYNC_REQUEST,
            body = payload,
            businessKey = "desk_status_request_${localSn}_${System.currentTimeMillis()}",
            expectedShopId = token.shopId,
            expectedShopToken = token
        )
        return dispatchResult.successSns.isNotEmpty()
    }

    /**
     * 本机为桌态快照权威时，生成当前门店的桌态快照并下发。
     */
    suspend fun publishLatestDeskStatusSnapshot(
        sourceBatchNo: String = "",
        // 期望的门店身份，须与当前门店一致。
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken(),
    ) {
        // 仅本端权威模式下刷新并下发桌态快照。
        if (OrderSyncBridge.resolveOrderMutationAuthority(expectedShopToken) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) return
        // Returns the shop id once the token is confirmed to be still current.
        val shopId = ShopDataScope.requireUnchanged(expectedShopToken)
        val localSn = OrderSyncBridge.currentLocalSn()
        // 仅当本机是桌态快照的 leader 时发布。
        val authoritySnapshot = OrderSyncBridge.resolveTableStatusSnapshotAuthority(expectedShopToken)?.takeIf {
            // Only the device named as leader of the current snapshot authority publishes.
            it.leaderSn == localSn
        } ?: return
        val database = CoreDatabaseManager.getDatabase()
        val snapshot = withContext(Dispatchers.IO) {
            // The snapshot is built inside one transaction, so it reflects a single database
            // state.
            database.withTransaction {
                val repository = repository
                ShopDataScope.requireUnchanged(expectedShopToken)
                repository.buildCurrentDeskStatusSnapshot(shopId, authoritySnapshot)
            }
        }
        // 生成快照期间权威可能已变化；不再一致时丢弃本次快照。
        if (OrderSyncBridge.resolveTableStatusSnapshotAuthority(expectedShopToken) != authoritySnapshot) {
            return
        }
        val snapshotCreatedAtMillis = snapshot.getLongValue("snapshotCreatedAtMillis")
        // The key uses the trimmed batch number, or else the snapshot's creation time. For
        // example, " B1 " gives desk_status_snapshot_B1, while a blank batch number uses the
        // millis.
        OrderSyncBridge.dispatchBusinessMessage(
            type = BusinessMessageType.TABLE_STATUS_CHANGED,
            body = snapshot.toJSONString(),
            businessKey = "desk_status_snapshot_${sourceBatchNo.trim().takeIf { it.isNotBlank() } ?: snapshotCreatedAtMillis}",
            expectedShopId = shopId,
            expectedShopToken = expectedShopToken,
            database = database,
        )
    }

    /**
     * 对已完成的订单退款。
     *
     * @param orderId  退款订单 ID。
     * @param reason   退款原因。
     * @param returnInventory 是否退库存。
     * @return true = 退款成功。
     */
    suspend fun refundCompletedOrder(
        orderId: Long,
        reason: String,
        returnInventory: Boolean = true,
        /**
         * 是否打印客户小票。
         */
        printGuestTicket: Boolean,
        /**
         * 是否打印制作单。
         */
        printKitchenTicket: Boolean,
    ): Boolean {
        // The token, database and repository are captured on the calling thread, and the
        // package-level refund runs on IO.
        val expectedShopToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository(databaseProvider = { database })
        return withContext(Dispatchers.IO) {
            com.selvero.xyxpos.core.util.refundCompletedOrder(repository, orderId, database, reason, returnInventory, printGuestTicket, printKitchenTicket, expectedShopToken)
        }
    }

    /**
     * A false submission or a thrown error is logged as a warning only.
     */
    internal fun submitRefundOrderPrint(orderId: Long, commandId: String) {
        runCatching {
            check(CorePrintCoordinatorStore.get().printRefundOrder(orderId, commandId)) {
                "退款单打印任务提交失败"
            }
        }.onFailure { error ->
            CoreLogger.w(
                "OrderUtil",
                "退款单打印任务提交失败 orderId=$orderId error=${error.message.orEmpty()}",
            )
        }
    }

    /**
     * 判断订单能否拆分。
     *
     * @param orderId 需要判断的订单 ID。
     * @return `true` 表示可以拆分，`false` 表示不可拆分。
     */
    suspend fun canSplitOrder(orderId: Long): Boolean = withContext(Dispatchers.IO) {
        repository.canSplitOrder(orderId)
    }

    /**
     * 判断订单能否新增菜品。
     *
     * @param orderId 需要判断的订单 ID。
     * @return `true` 表示可以添加，`false` 表示不可添加。
     */
    suspend fun canAddDishes(orderId: Long): Boolean = withContext(Dispatchers.IO) {
        repository.canAddDishes(orderId)
    }

    suspend fun canCancelOrder(orderId: Long): Boolean = withContext(Dispatchers.IO) {
        canCancelOrderBody(orderId)
    }

    suspend fun isSplitOrderCancellationBlocked(orderId: Long): Boolean = withContext(Dispatchers.IO) {
        isSplitOrderCancellationBlockedBody(orderId)
    }

    /**
     * Returns the snapshot only when the cache belongs to the current shop and has been loaded.
     * With no current shop, it returns null.
     */
    private fun getCachedSnapshot(): LocalTableOrderSnapshot? {
        val currentShopId = ShopDataScope.currentShopIdOrNull() ?: return null
        return synchronized(cacheLock) {
            if (cachedShopId != currentShopId || !tableSnapshotCacheInitialized) null else cachedSnapshot
        }
    }

    /**
     * 仅对已关闭（取消/退款）的订单刷新支付缓存：移除远端确认支付行，已完成支付行置为空。
     */
    internal fun refreshClosedOrderPaymentCache(orderId: Long) {
        val expectedShopId = ShopDataScope.requireCurrentShopId()
        // The order is read outside the lock, and only CANCEL and RETURN orders go on.
        val orderInfo = repository.loadOrderInfoById(orderId)
        if (orderInfo == null || OrderLifecycleStatus.fromStorageValue(orderInfo.orderStatus) !in setOf(
                OrderLifecycleStatus.CANCEL,
                OrderLifecycleStatus.RETURN,
            )
        ) {
            return
        }
        // The shop must be unchanged after the read.
        ShopDataScope.requireUnchanged(expectedShopId)
        synchronized(cacheLock) {
            prepareCacheForShopLocked(expectedShopId)
            remoteConfirmedPaymentLineMap = remoteConfirmedPaymentLineMap - orderId
            // Remote-confirmed lines are dropped, and the completed entry becomes an empty list.
            completedPaymentLineMap = completedPaymentLineMap + (orderId to emptyList())
        }
    }

    // 从数据库（或传入的快照）刷新订单的已完成支付行缓存，并保留尚未落库的远端确认支付行。
    internal fun refreshCompletedPaymentLineCacheFromDatabase(
        orderId: Long,
        suppliedSnapshot: OrderPaymentSettlementSnapshot? = null,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken(),
    ): List<OrderSettlementPaymentLine> {
        ShopDataScope.requireUnchanged(expectedShopToken)
        // 缓存按 token 所属门店准备，而非当前门店。
        val expectedShopId = expectedShopToken.shopId
        // A supplied snapshot avoids reading the database.
        val snapshot = suppliedSnapshot ?: repository.loadPaymentSettlementSnapshot(orderId)
        // Stored lines are deduplicated by payment id before the merge.
        val authoritativeLines = snapshot.lines.distinctByPaymentId()
        ShopDataScope.requireUnchanged(expectedShopToken)
        return synchronized(cacheLock) {
            prepareCacheForShopLocked(expectedShopId)
            // This order's terminal ids are replaced by those in the snapshot.
            terminalPaymentIdMap = terminalPaymentIdMap + (orderId to snapshot.terminalPaymentIds)
            val pendingLines = remoteConfirmedPaymentLineMap[orderId].orEmpty()
            // Pending remote lines that the snapshot still treats as uncommitted are kept. An
            // empty result removes the order's entry.
            val retainedPendingLines = snapshot.retainUncommitted(pendingLines)
            remoteConfirmedPaymentLineMap = if (retainedPendingLines.isEmpty()) {
                remoteConfirmedPaymentLineMap - orderId
            } else {
                remoteConfirmedPaymentLineMap + (orderId to retainedPendingLines)
            }
            val mergedLines = mergeRemoteConfirmedPaymentLines(authoritativeLines, retainedPendingLines)
            completedPaymentLineMap = completedPaymentLineMap + (orderId to mergedLines)
            completedPaymentLineMap[orderId].orEmpty()
        }
    }

    /**
     * Merges one remote line into the list. A line with an id replaces any line with the same id.
     * A line without an id replaces id-less lines with the same label and rounded amount. The
     * incoming line goes last. For example, existing [A with id 1, B with no id, "Cash", 10.00]
     * plus a new id-less "Cash" at 10.00 keeps A and the new line.
     */
    private fun mergeRemoteConfirmedPaymentLine(
        existing: List<OrderSettlementPaymentLine>,
        incoming: OrderSettlementPaymentLine,
    ): List<OrderSettlementPaymentLine> {
        val incomingPaymentId = incoming.paymentId
        val retained = if (incomingPaymentId != null) {
            existing.filterNot { it.paymentId == incomingPaymentId }
        } else {
            // 没有 paymentId 时，按同名同金额替换。
            existing.filterNot {
                it.paymentId == null &&
                    it.label == incoming.label &&
                    CoreMoneyFormatter.round(it.amount) == incoming.amount
            }
        }
        return retained + incoming
    }

    private fun mergeRemoteConfirmedPaymentLines(
        primary: List<OrderSettlementPaymentLine>,
        pending: List<OrderSettlementPaymentLine>,
    ): List<OrderSettlementPaymentLine> {
        // Pending lines are applied one by one onto the deduplicated primary lines. The result is
        // deduplicated again, so each payment id appears once.
        return pending.fold(primary.distinctByPaymentId()) { acc, line -> mergeRemoteConfirmedPaymentLine(acc, line) }.distinctByPaymentId()
    }

    /**
     * Keeps the first line for each payment id and every line without an id. For example, ids [1,
     * 2, 1, null, null] keep the first 1, the 2 and both nulls.
     */
    private fun List<OrderSettlementPaymentLine>.distinctByPaymentId(): List<OrderSettlementPaymentLine> {
        val seen = mutableSetOf<Long>()
        return mapNotNull { line ->
            val paymentId = line.paymentId
            when {
                paymentId == null -> line
                seen.add(paymentId) -> line
                else -> null
            }
        }
    }

    /**
     * Converts each package line to a goods line for settlement, passing every value to the
     * constructor by position. The package price fills all three price slots. Quantity, mealed
     * count and refund count become BigDecimal, with null kept as null. The last two amounts are
     * zero. Any change to the constructor's parameter order must be mirrored here.
     */
    private fun List<OrderPackageItemEntity>.toSettlementGoodsItems(): List<OrderGoodsItemEntity> {
        return map { item ->
            OrderGoodsItemEntity(
                null,
                item.detailId,
                item.packageId,
                item.name,
                item.categoryId,
                item.code,
                item.price,
                item.price,
                item.price,
                false,
                null,
                null,
                null,
                false,
                false,
                null,
                false,
                false,
                false,
                false,
                false,
                null,
                null,
                item.remark,
                null,
                null,
                null,
                null,
                null,
                false,
                false,
                1,
                1,
                "套餐",
                item.orderId,
                item.categoryName,
                null,
                item.serveMeal,
                null,
                item.mealEndTime,
                item.quantity?.toBigDecimal(),
                item.mealedCount?.toBigDecimal(),
                item.refundCount?.toBigDecimal(),
                item.deptId,
                item.createBy,
                item.createTime,
                item.updateBy,
                item.updateTime,
                item.cover,
                null,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
            )
        }
    }

    /**
     * Reads the stored discount outside the lock, checks that the shop is unchanged, and stores
     * the discount under the lock. Here requestToken holds the shop id.
     */
    internal fun refreshOrderDiscountCacheFromDatabase(
        orderId: Long,
    ): OrderSettlementDiscount {
        val requestToken = ShopDataScope.requireCurrentShopId()
        val discount = repository.loadOrderDiscount(orderId)
        ShopDataScope.requireUnchanged(requestToken)
        return synchronized(cacheLock) {
            prepareCacheForShopLocked(requestToken)
            orderDiscountMap = orderDiscountMap.toMutableMap().apply {
                this[orderId] = discount
            }
            orderDiscountMap[orderId] ?: OrderSettlementDiscount()
        }
    }

    /**
     * Key of paymentStateGate, one per shop and order.
     */
    internal data class PaymentSessionKey(
        val shopId: Long,
        val orderId: Long,
    )

    /**
     * Runs one publication step after a commit, checking the shop id first. Failures reach
     * committedPublicationStep with a logger that records the action, phase, shop, token
     * generation and order ids.
     */
    internal suspend fun publishCommittedOrderStep(
        action: String,
        phase: String,
        token: ShopDataScopeToken,
        orderIds: List<Long>,
        publish: suspend () -> Unit,
    ) {
        committedPublicationStep({ failure: Exception ->
            CoreLogger.e(
                "orderSync",
                "committed publication failed action=$action phase=$phase " +
                    "shopId=${token.shopId} generation=${token.generation} orders=$orderIds",
                failure,
            )
        }) {
            ShopDataScope.requireUnchanged(token.shopId)
            publish()
        }
    }

    /**
     * Refreshes the desk caches and then the table snapshot, each as its own step with its own
     * phase label. The snapshot refresh runs inside withUnchanged for the token.
     */
    internal suspend fun refreshCommittedTableCaches(
        action: String,
        token: ShopDataScopeToken,
        orderIds: List<Long>,
    ) {
        publishCommittedOrderStep(action, "desk_cache", token, orderIds) {
            refreshDeskCachesForCommittedTables()
        }
        publishCommittedOrderStep(action, "table_snapshot", token, orderIds) {
            ShopDataScope.withUnchanged(token) {
                refreshSnapshotCache()
            }
        }
    }

    /**
     * The snapshot is loaded outside the lock. If the shop changed in the meantime, the check
     * throws and the old cache stays; otherwise the new snapshot is installed and marked as
     * loaded.
     */
    internal fun refreshSnapshotCache() {
        val requestToken = ShopDataScope.requireCurrentShopId()
        val snapshot = repository.loadTableSnapshot()
        ShopDataScope.requireUnchanged(requestToken)
        synchronized(cacheLock) {
            prepareCacheForShopLocked(requestToken)
            cachedSnapshot = snapshot
            tableSnapshotCacheInitialized = true
        }
    }

    /**
     * Returns an empty string when the order has no desk record, the record has no desk, or the
     * desk has no snapshot.
     */
    internal fun resolveOrderTableName(orderId: Long): String {
        val desk = repository.loadDeskRecordByOrderId(orderId)
            ?: return ""
        val deskId = desk.deskId ?: return ""
        val info = DeskInfoUtil.loadDeskInfoSnapshotBlocking(deskId)
        return info?.name ?: ""
    }

    /**
     * Dine-in orders are identified by table name, and other types by their take number. The
     * resolver chooses the label resource and the value.
     */
    private fun orderReferencePrintLine(
        order: OrderInfoEntity?,
        orderId: Long,
    ): String {
        val orderType = order?.orderType
        val tableName = if (OrderType.fromValue(orderType) == OrderType.DINE_IN) {
            resolveOrderTableName(orderId = orderId)
        } else {
            ""
        }
        val takeNo = order?.takeNo
        val keyLabel = resolveKitchenOrderIdentifier(
            orderType,
            tableName,
            takeNo,
        )
        return PrintLocalizedText.resolve(
            keyLabel.labelResId,
            keyLabel.value,
        )
    }

    /**
     * Ready only when the cache belongs to this shop and holds a loaded snapshot.
     */
    private fun isCacheReadyForShop(shopId: Long): Boolean {
        return synchronized(cacheLock) {
            cachedShopId == shopId && tableSnapshotCacheInitialized
        }
    }

    /**
     * The caller must hold cacheLock. Switching shops wipes every cached field and binds the cache
     * to the new shop.
     */
    internal fun prepareCacheForShopLocked(shopId: Long) {
        if (cachedShopId != shopId) {
            resetCacheLocked(shopId = shopId)
        }
    }

    /**
     * The caller must hold cacheLock. A null shopId leaves the cache bound to no shop.
     */
    private fun resetCacheLocked(shopId: Long?) {
        cachedSnapshot = LocalTableOrderSnapshot()
        completedPaymentLineMap = emptyMap()
        remoteConfirmedPaymentLineMap = emptyMap()
        terminalPaymentIdMap = emptyMap()
        orderDiscountMap = emptyMap()
        tableSnapshotCacheInitialized = false
        cachedShopId = shopId
    }

    /**
     * Makes sure the goods cache is ready for the token's shop, then validates the submitted lines
     * against that cache while the scope is unchanged.
     */
    internal fun requireValidOrderSubmissionSnapshot(
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
        expectedShopToken: ShopDataScopeToken,
        originalDatabase: CoreRoomDatabase,
    ) {
        GoodsInfoManager.ensureCacheReady(
            expectedShopToken,
            originalDatabase,
        )
        ShopDataScope.withUnchanged(expectedShopToken) {
            OrderSubmissionSnapshotValidator.requireValid(
                items,
                packageItems,
                GoodsInfoManager.cacheSnapshot,
                expectedShopToken.shopId,
            )
        }
    }

    /**
     * Derives a stable, positive row id from the shop, source serial and command id.
     */
    internal fun stablePaymentTransactionRowId(
        shopId: Long,
        sourceSn: String,
        commandId: String,
    ): Long {
        // All three parts are required: a non-positive shop id, a blank serial or a blank command
        // id fails the require.
        require(value = shopId > 0L && sourceSn.isNotBlank() && commandId.isNotBlank()) {
            "交易流水 ID 派生缺少稳定业务身份"
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(
            "$shopId\u001f$sourceSn\u001f$commandId\u001ftxn".toByteArray(Charsets.UTF_8),
        )
        // The first 8 digest bytes are read big-endian as a long, and the sign bit is cleared. A
        // result of 0 becomes 1, so the id is always positive, and the same inputs always give the
        // same id.
        return (ByteBuffer.wrap(digest, 0, 8).long and Long.MAX_VALUE).takeIf { it > 0L } ?: 1L
    }

    /**
     * A null staff name is sent as an empty string. The package-level update runs on IO with the
     * captured token.
     */
    suspend fun updateOrderServiceStaff(
        orderId: Long?,
        deskId: Long? = null,
        staffId: Long,
        staffName: String?,
    ) {
        val commitToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository { database }
        withContext(Dispatchers.IO) {
            com.selvero.xyxpos.core.util.updateOrderServiceStaff(
                orderId = orderId,
                repository = repository,
                deskId = deskId,
                commandDatabase = database,
                staffId = staffId,
                staffName = staffName.orEmpty(),
                scopeToken = commitToken,
            )
        }
    }

    /**
     * The token, database and repository are captured here, and updateOrderMemberInternal runs on
     * IO.
     */
    suspend fun updateOrderMember(
        orderId: Long?,
        deskId: Long? = null,
        memberId: Long?,
        memberText: String?,
    ) {
        val commitToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository { database }
        withContext(Dispatchers.IO) {
            updateOrderMemberInternal(
                orderId = orderId,
                repository = repository,
                deskId = deskId,
                database = database,
                memberId = memberId,
                memberText = memberText,
                commitToken = commitToken,
            )
        }
    }

    /**
     * An order remark targets the order itself, so targetId equals orderId.
     */
    suspend fun updateOrderRemark(
        orderId: Long,
        remark: String?,
    ) {
        submitRemark(
            orderId = orderId,
            targetType = OrderRemarkTargetType.ORDER,
            targetId = orderId,
            remark = remark,
        )
    }

    /**
     * Goods and package remarks run their package-level updates on IO.
     */
    suspend fun updateOrderGoodsRemark(itemId: Long, remark: String?) {
        withContext(Dispatchers.IO) {
            updateOrderGoodsRemarkInternal(itemId = itemId, remark = remark)
        }
    }

    suspend fun updateOrderPackageRemark(packageItemId: Long, remark: String?) {
        withContext(Dispatchers.IO) {
            com.selvero.xyxpos.core.util.updateOrderPackageRemark(packageItemId = packageItemId, remark = remark)
        }
    }

    /**
     * The token, database and repository are captured on the calling thread, and
     * submitRemarkInternal runs on IO.
     */
    internal suspend fun submitRemark(
        orderId: Long,
        targetType: OrderRemarkTargetType,
        targetId: Long,
        remark: String?,
    ) {
        val commitToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository {
            database
        }
        withContext(Dispatchers.IO) {
            submitRemarkInternal(
                repository = repository,
                orderId = orderId,
                database = database,
                targetType = targetType,
                targetId = targetId,
                remark = remark,
                commitToken = commitToken,
            )
        }
    }

    /**
     * Storage-format time stamp, used for context updates and cancel-dish tickets.
     */
    private fun nowText(): String {
        return CoreTimeManager.currentStorageDateTime()
    }

    /**
     * Key of deskMutationGate, one per shop and desk.
     */
    internal data class DeskMutationKey(
        val shopId: Long,
        val deskId: Long,
    )

    /**
     * Goods and package lines of batches that count financially. They stay separate until
     * toSettlementItems merges them.
     */
    private data class FinanciallyEffectiveOrderItems(
        val goodsItems: List<OrderGoodsItemEntity>,
        val packageItems: List<OrderPackageItemEntity>,
    )
}
