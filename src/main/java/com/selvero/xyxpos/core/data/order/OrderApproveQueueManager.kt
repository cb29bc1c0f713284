package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.util.KeyedSuspendOperationGate
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

object OrderApproveQueueManager {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("OrderApproveQueueManager"))
    private const val TAG = "ApproveQueue"
    @Volatile
    private var initialized = false
    @Volatile
    private var initializedShopId: Long? = null
    private val initializeLock = Any()
    private val reconciliationLock = Mutex()
    internal val orderRefreshGate = KeyedSuspendOperationGate<Pair<Long, Long>>()
    internal val approvalRefreshGate = KeyedSuspendOperationGate<Pair<Long, Long>>()
    internal val queue = ConcurrentHashMap<Long, OrderInfoDetailEntity>()
    internal val reliableSnapshotDetailIds: MutableSet<Long> =
        Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())
    private val _current = MutableStateFlow<OrderInfoDetailEntity?>(null)
    val current: StateFlow<OrderInfoDetailEntity?> = _current.asStateFlow()
    private val _count = MutableStateFlow(0)
    val count: StateFlow<Int> = _count.asStateFlow()
    private val _contentRevision = MutableStateFlow(0L)
    val contentRevision: StateFlow<Long> = _contentRevision.asStateFlow()
    internal val autoOpenEventStore = OrderApprovalAutoOpenEventStore()
    internal val autoOpenEvent: StateFlow<OrderApprovalAutoOpenEvent?> = autoOpenEventStore.latestEvent

    private val apiService by lazy(LazyThreadSafetyMode.NONE) {
        CoreNetwork.createService(
            OrderDetailAuditApiService::class.java,
            CoreNetwork.currentBaseUrl()
        )
    }

    fun initialize() {
        val scopeToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val shopId = scopeToken.shopId
        synchronized(initializeLock) {
            // Returns early only when already initialized for the same shop. A shop switch clears
            // the queue and reloads. The flags are set under the lock before the load starts, so a
            // concurrent call for the same shop does not launch a second load.
            if (initialized && initializedShopId == shopId) return
            clearQueue()
            initialized = true
            initializedShopId = shopId
        }
        scope.launch {
            runCatching {
                val orders = loadFromDatabase(database, scopeToken)
                // The loaded rows are applied under the token captured before loading, not the
                // scope that is current when the load finishes.
                ShopDataScope.withUnchanged(scopeToken) {
                    replaceQueue(orders)
                }
            }.onFailure { CoreLogger.e(TAG, "初始化审核队列失败", it) }
        }
    }

    internal suspend fun loadFromDatabase(
        database: CoreRoomDatabase,
        expectedScope: ShopDataScopeToken,
        recoverySource: BackendOrderRecoverySource? = null
    ): List<OrderInfoDetailEntity> = withContext(Dispatchers.IO) {
        // The table owner is checked before any read. The recovery-state table is checked only
        // when a recovery source takes part.
        expectedScope.requireTableOwner(database, ShopDataTables.ORDER_INFO_DETAIL.tableName)
        if (recoverySource != null) {
            expectedScope.requireTableOwner(database, ShopDataTables.BACKEND_ORDER_RECOVERY_STATES.tableName)
        }
        val items = ShopDataScope.withIdentity(expectedScope) {
            database.orderInfoDetailDao().getAllNeedApproveIncludingDeleted(expectedScope.shopId)
        }
        // The recovery source is checked again after the read and once more before returning, so a
        // stale recovery pass fails instead of yielding rows.
        recoverySource?.requireCurrent()
        // 已逻辑删除的详情不进入审核队列。
        val activeItems = items.filterNot { it.isLogicallyDeleted }
        val activeIds = activeItems.mapNotNull { it.id }.toHashSet()
        val orderIds = activeItems.mapNotNull { it.orderId }.toHashSet()
        // The parent order table is queried only when at least one active detail carries an order
        // id.
        val liveViewOnlyOrders = if (orderIds.isEmpty()) emptySet() else database.orderInfoDao()
            .getAllIncludingDeleted(expectedScope.shopId)
            .asSequence()
            .filter { it.orderId in orderIds && it.isLogicallyDeleted }
            .mapNotNull { it.orderId }
            .toHashSet()
        val deletedIds = (items.filter { it.isLogicallyDeleted }.mapNotNull { it.id }
            .filter { it in activeIds || it in liveViewOnlyOrders }).toHashSet()
        // Collects parent order ids that have both a deleted detail and an active one.
        val settlementOrderIds = (items.filter { it.isLogicallyDeleted }.mapNotNull { it.orderId }
            .filter { it in orderIds }).toHashSet()
        // The reliable-message store is called only when there is something to mark as reconciled.
        if (deletedIds.isNotEmpty() || settlementOrderIds.isNotEmpty()) {
            RemoteReliableMessageStore.markReconciledDeletedForShop(
                shopId = expectedScope.shopId,
                approvalDetailIds = deletedIds,
                orderIds = settlementOrderIds,
            )
        }
        val alignedDetails = RemoteReliableMessageStore.alignPendingApprovalDetailsForShop(
            shopId = expectedScope.shopId,
            details = activeItems,
        )
        val result = ShopDataScope.withIdentity(expectedScope) {
            // Keeps only details whose deptId falls inside the captured shop scope.
            alignedDetails.filter { ShopDataScope.contains(it.deptId) }
        }
        recoverySource?.requireCurrent()
        result
    }

    suspend fun refreshApprovalFromBackend(
        detailId: Long,
        writeAuthority: GoodsInventoryWriteAuthority,
        pushedContent: String = ""
    ): BackendOrderProjectionResult = withContext(Dispatchers.IO) {
        require(detailId > 0) { "detailId 非法" }
        require(ShopDataScope.provider().shopId() == writeAuthority.shopId) { "商品写入权与当前分部不一致" }
        val expectedScope = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.requireDatabase()
        var result: BackendOrderProjectionResult? = null
        // Keyed by the pair (shop, detail). Refresh and cancellation of the same detail in the
        // same shop run one at a time, while different details proceed in parallel.
        approvalRefreshGate.runExclusive(expectedScope.shopId to detailId) {
            OrderWriteContext.withRepositoryContext(
                shopId = expectedScope.shopId,
                generation = expectedScope.generation,
                scope = expectedScope
            ) {
                result = loadAuthoritativeDetailContentLocked(
                    detail = null,
                    pushedContent = pushedContent,
                    expectedScope = expectedScope,
                    database = database,
                    detailId = detailId
                )?.let {
                    processRemoteApprovalDetailLocked(database, it, expectedScope, true, writeAuthority)
                } ?: BackendOrderProjectionResult.unchanged("APPROVAL_REMOTE_NOT_FOUND")
            }
        }
        // The result is assigned inside the gate lambda, so it is read back as nullable and
        // asserted here.
        checkNotNull(result)
    }

    suspend fun cancelApprovalFromBackend(
        detailId: Long,
        writeAuthority: GoodsInventoryWriteAuthority,
        expectedScope: ShopDataScopeToken = ShopDataScope.captureToken(),
        recoverySource: BackendOrderRecoverySource? = null
    ): BackendApprovalCancellationProjection = withContext(Dispatchers.IO) {
        expectedScope.requireOperable()
        require(detailId > 0) { "detailId 非法" }
        require(expectedScope.shopId == writeAuthority.shopId) { "商品写入权与当前分部不一致" }
        val database = CoreDatabaseManager.requireDatabase()
        var result: BackendApprovalCancellationProjection? = null
        approvalRefreshGate.runExclusive(expectedScope.shopId to detailId) {
            OrderWriteContext.withRepositoryContext(
                shopId = expectedScope.shopId,
                generation = expectedScope.generation,
                scope = expectedScope
            ) {
                result = loadAndProcessAuthoritativeCancelledApproval(
                    expectedScope = expectedScope,
                    detailId = detailId,
                    writeAuthority = writeAuthority,
                    recoverySource = recoverySource,
                    database = database
                )
            }
        }
        checkNotNull(result)
    }

    private suspend fun loadAndProcessAuthoritativeCancelledApproval(
        expectedScope: ShopDataScopeToken,
        detailId: Long,
        writeAuthority: GoodsInventoryWriteAuthority,
        recoverySource: BackendOrderRecoverySource?,
        database: CoreRoomDatabase
    ): BackendApprovalCancellationProjection? {
        recoverySource?.requireCurrent()
        expectedScope.requireOperable()
        val lookup = try {
            apiService.getOrderApprovalDetail(
                id = detailId,
                shopId = expectedScope.shopId,
                generation = expectedScope.generation,
                lineage = writeAuthority.requestLineage
            )
        } catch (throwable: Exception) {
            // Cancellation and known network failures propagate so the caller can retry. Any other
            // exception, such as a parse failure, ends as a logged ignore with no local write.
            if (throwable is CancellationException || throwable.isKnownNetworkFailure()) throw throwable
            return logCancelledApprovalLookupIgnored(expectedScope.shopId, null, detailId, "APPROVAL_REMOTE_PARSE_FAILED")
        }
        recoverySource?.requireCurrent()
        expectedScope.requireOperable()
        return when {
            // These two codes are taken as proof that the detail no longer exists remotely.
            lookup.code == OrderBizCode.ORDER_DETAIL_NOT_FOUND ||
                lookup.code == OrderBizCode.PARAMETER_INVALID -> processAuthoritativelyDeletedApprovalDetail(
                database = database,
                detailId = detailId,
                expectedScope = expectedScope,
                writeAuthority = writeAuthority,
                recoverySource = recoverySource
            )
            lookup.code == OrderBizCode.SUCCESS -> {
                val detail = lookup.requireData()
                // A success response is applied only when it is the same detail, not deleted, and
                // in the CANCELED stage. Anything else is logged as conflicting evidence and
                // nothing is written.
                if (detail.id != detailId || detail.isLogicallyDeleted || detail.stage != OrderApprovalStage.CANCELED) {
                    logCancelledApprovalLookupIgnored(expectedScope.shopId, null, detailId, "APPROVAL_EVIDENCE_CONFLICT")
                } else {
                    // Cancellation processing passes notifyPage as false. The refresh path passes
                    // true.
                    processRemoteApprovalDetailLocked(
                        database, detail, expectedScope, false, writeAuthority, recoverySource
                    )
                    BackendApprovalCancellationProjection(true, detail.orderId)
                }
            }
            else -> logCancelledApprovalLookupIgnored(expectedScope.shopId, null, detailId, "APPROVAL_AUTHORITY_NOT_CONFIRMED")
        }
    }

    internal suspend fun processRemoteApprovalDetailLocked(
        database: CoreRoomDatabase,
        incomingDetail: OrderInfoDetailEntity,
        expectedScope: ShopDataScopeToken,
        notifyPageAfterCommit: Boolean,
        writeAuthority: GoodsInventoryWriteAuthority,
        recoverySource: BackendOrderRecoverySource? = null
    ): BackendOrderProjectionResult {
        recoverySource?.requireCurrent()
        val createMillis = OrderApprovalTimePolicy.parseCreatedAtMillis(incomingDetail.createTime)
        val createdAt = incomingDetail.createTime
        val detailId = incomingDetail.id
            ?: throw IllegalStateException("审核详情缺少有效批次编号")
        val orderId = incomingDetail.orderId
            ?: throw IllegalStateException("审核详情缺少父订单 detailId=$detailId")
        // A detail from another department, or from outside the current scope, aborts processing
        // before anything is written.
        if (incomingDetail.deptId != expectedScope.shopId || !ShopDataScope.contains(incomingDetail.deptId)) {
            throw IllegalStateException(
                "审核详情不属于当前店铺 detailId=$detailId deptId=${incomingDetail.deptId}"
            )
        }
        val dao = database.orderInfoDetailDao()
        val local = dao.getById(detailId, expectedScope.shopId)
        // A local row with a different parent order wins. The detail is only dropped from the
        // in-memory queue.
        if (local != null && local.orderId != orderId) {
            remove(detailId)
            return logBackendProjectionIgnored(
                expectedScope.shopId, orderId, "BACKEND_PROCESS_DETAIL_PARENT_CONFLICT"
            )
        }
        // Only details still in INIT locally may be overwritten. A terminal local status is never
        // reopened.
        if (local != null && !local.approveStatus.equals("INIT", ignoreCase = true)) {
            remove(detailId)
            return BackendOrderProjectionResult.unchanged("BACKEND_PROCESS_ALREADY_TERMINAL")
        }
        val snapshotDao = database.orderAuditRequestSnapshotDao()
        val localSnapshot = snapshotDao.getIncludingDeleted(detailId, expectedScope.shopId)
        // A deleted audit snapshot marks the detail as finished, so it is not brought back into
        // the queue.
        if (localSnapshot?.isDeleted() == true) {
            remove(detailId)
            return BackendOrderProjectionResult.unchanged("BACKEND_PROCESS_ALREADY_DELETED")
        }
        ShopDataScope.requireUnchanged(expectedScope)
        // 在事务内写入详情并判定是否进入人工审核队列。
        var queueDecision: BackendProcessManualQueueDecision? = null
        database.runInTransaction(Runnable {
            expectedScope.requireOperable()
            recoverySource?.requireCurrent()
            val projected = ShopDataScope.withIdentity(expectedScope) {
                incomingDetail.copy(deptId = expectedScope.shopId)
            }
            // The committed row is checked rather than the input, because the stored row may
            // differ from what was offered. A null result means no row was committed.
            val inserted = dao.insertReturnCommittedRow(projected)
            if (inserted == null) {
                queueDecision = BackendProcessManualQueueDecision.CONFLICT
                return@Runnable
            }
            if (
                (inserted.id ?: 0L) != detailId || (inserted.orderId ?: 0L) != orderId ||
                inserted.deptId != expectedScope.shopId
            ) {
                queueDecision = BackendProcessManualQueueDecision.CONFLICT
                return@Runnable
            }
            // The committed status decides the outcome. If the stored row is already terminal,
            // nothing further is queued.
            if (!inserted.approveStatus.equals("INIT", ignoreCase = true)) {
                queueDecision = BackendProcessManualQueueDecision.TERMINAL_UNCHANGED
                return@Runnable
            }
            queueDecision = BackendProcessManualQueueDecision.UPSERT_INIT
        })

        // Every path through the transaction sets a decision. If the transaction throws, execution
        // never reaches this point.
        val committedQueueDecision = requireNotNull(queueDecision)
        when (committedQueueDecision) {
            BackendProcessManualQueueDecision.CONFLICT -> {
                remove(detailId)
                return logBackendProjectionIgnored(
                    expectedScope.shopId,
                    orderId,
                    "BACKEND_PROCESS_MANUAL_QUEUE_CONFLICT",
                )
            }
            BackendProcessManualQueueDecision.TERMINAL_UNCHANGED -> {
                remove(detailId)
                return BackendOrderProjectionResult.unchanged(
                    "BACKEND_PROCESS_MANUAL_ALREADY_TERMINAL"
                )
            }
            BackendProcessManualQueueDecision.UPSERT_INIT -> Unit
        }

        // These reads run after the commit. When automatic approval applies, the method returns
        // before any snapshot, queue entry or message is created, so auto-approved details never
        // reach manual review.
        val order = database.orderInfoDao().getByIdForShop(orderId, expectedScope.shopId)
        val flowConfig = database.orderFlowConfigDao().getById(orderId, expectedScope.shopId)
        val payments = database.orderPaymentDao().getByOrderId(orderId, expectedScope.shopId)
        if (order != null &&
            H5AutomaticApprovalPolicy.shouldApprove(order, incomingDetail, flowConfig, payments, expectedScope.shopId)
        ) {
            H5AutomaticApprovalCoordinator.schedule(database, orderId, expectedScope, writeAuthority, recoverySource)
            return BackendOrderProjectionResult.applied()
        }
        val snapshot = persistBackendManualApprovalSnapshot(
            incomingDetail, database, expectedScope, createdAt, createMillis, writeAuthority, recoverySource
        )
        // The parent is read again after the snapshot is persisted, and only for its order type.
        val parentOrderType = database.orderInfoDao()
            .getByIdForShop(orderId, expectedScope.shopId)?.orderType
        ShopDataScope.withUnchanged(expectedScope) {
            upsertApproval(
                incomingDetail,
                notifyPage = notifyPageAfterCommit,
                parentOrderType = parentOrderType,
                readSnapshotFirst = true,
            )
        }
        CoreLogger.i(TAG, "H5批次进入人工审核 detailId=$detailId orderId=$orderId")

        try {
            recoverySource?.requireCurrent()
            // The logical id depends only on the detail id, so repeated processing of one detail
            // reuses the same id.
            val message = OrderSyncBridge.dispatchBusinessMessage(
                BusinessMessageType.ORDER_AUDIT_REQUEST,
                snapshot,
                orderId,
                logicalId = "approval_$detailId",
                shopId = expectedScope.shopId,
                expectedScope = expectedScope,
            )
            recoverySource?.requireCurrent()
            // A blank message id is treated as a failed registration and goes through the same
            // log-and-rethrow path.
            check(message.messageId.isNotBlank()) {
                "H5人工审核可靠消息未装配 detailId=$detailId orderId=$orderId"
            }
            CoreLogger.i(TAG, "H5人工审核已写可靠消息 detailId=$detailId messageId=${message.messageId}")
        } catch (error: Exception) {
            logSyncFailure(
                TAG,
                "H5人工审核可靠消息登记失败 scope=$expectedScope detailId=$detailId orderId=$orderId",
                snapshot,
                error,
            )
            // The queue entry was already upserted above, so it remains even when registration
            // fails.
            throw error
        }
        return BackendOrderProjectionResult.applied()
    }

}
