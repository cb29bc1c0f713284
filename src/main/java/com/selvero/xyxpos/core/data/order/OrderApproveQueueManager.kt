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
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao
import kotlin.jvm.internal.Ref
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import kotlinx.coroutines.sync.withLock
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskViewPublicationStore
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.kds.KdsOrderNoticeProducer
import com.selvero.xyxpos.core.kds.KdsSystemWorkRegistry
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.kds.KdsNoticeAction
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.desk.DeskOrderOccupancyPolicy
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.realdata.BackendDeskProjectionPolicy
import com.selvero.xyxpos.core.kds.KdsOrderNoticeBaseline
import java.math.BigDecimal
import java.util.Locale
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.network.awaitNetworkText
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

object OrderApproveQueueManager {
    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope. Work
     * runs on the IO dispatcher, and uncaught failures go to the CoreCoroutineFailures handler
     * named after this manager. initialize, refresh, refreshReceiveSourcePreferences and the
     * speech launch in merge all use this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("OrderApproveQueueManager"))
    private const val TAG = "ApproveQueue"
    @Volatile
    private var initialized = false
    @Volatile
    private var initializedShopId: Long? = null
    /**
     * Guards the check-and-set in initialize and the reset in clearForShopChange, so a shop switch
     * cannot interleave with the flags being set for another shop.
     */
    private val initializeLock = Any()
    /**
     * A coroutine Mutex rather than a monitor, because refreshImportedLocalSnapshot suspends
     * inside it while it loads from the database.
     */
    private val reconciliationLock = Mutex()
    /**
     * Keyed by (write authority shop id, order id). fetchAndSaveOrderDetail runs projections of
     * the same order in the same shop one at a time, while different orders or shops proceed in
     * parallel.
     */
    internal val orderRefreshGate = KeyedSuspendOperationGate<Pair<Long, Long>>()
    internal val approvalRefreshGate = KeyedSuspendOperationGate<Pair<Long, Long>>()
    /**
     * Detail id to detail entity. The map can hold entries that do not pass isCurrentShopDetail,
     * so getAll and refreshCurrentAndCount filter through it rather than trusting the raw map.
     * merge uses putIfAbsent, so the first stored entity for an id is kept until it is removed.
     */
    internal val queue = ConcurrentHashMap<Long, OrderInfoDetailEntity>()
    /**
     * Ids whose approval has a persisted request snapshot. isCurrentShopDetail passes membership
     * as hasReliableSnapshot to the admission policy. remove, replaceQueue and clearQueue drop ids
     * from this set together with the queue entry, but a source-hidden branch in
     * addFromBusinessMessage keeps the id here.
     */
    internal val reliableSnapshotDetailIds: MutableSet<Long> =
        Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())
    /**
     * The detail shown as active. refreshCurrentAndCount keeps it while its id is still visible
     * and otherwise moves to the first visible entry, or null when none is visible.
     */
    private val _current = MutableStateFlow<OrderInfoDetailEntity?>(null)
    val current: StateFlow<OrderInfoDetailEntity?> = _current.asStateFlow()
    /**
     * The number of queue entries that pass isCurrentShopDetail, not the raw map size. The log
     * line in remove prints the raw size, so the two numbers can differ.
     */
    private val _count = MutableStateFlow(0)
    val count: StateFlow<Int> = _count.asStateFlow()
    /**
     * Bumped only by backfillPendingApprovalSnapshotsFromCommittedOrder when stored presentation
     * snapshots were rewritten. It lets observers reload display fields even when queue membership
     * did not change.
     */
    private val _contentRevision = MutableStateFlow(0L)
    val contentRevision: StateFlow<Long> = _contentRevision.asStateFlow()
    /**
     * Records popup events per detail id; merge asks it to publish once. It is cleared when the
     * visible queue becomes empty and reset in clearQueue.
     */
    internal val autoOpenEventStore = OrderApprovalAutoOpenEventStore()
    internal val autoOpenEvent: StateFlow<OrderApprovalAutoOpenEvent?> = autoOpenEventStore.latestEvent

    /**
     * Built lazily with SYNCHRONIZED mode, so concurrent first callers share one service instance.
     * The base URL is read once, when the service is first built.
     */
    private val apiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CoreNetwork.createService(
            OrderDetailAuditApiService::class.java,
            CoreNetwork.currentBaseUrl()
        )
    }

    /**
     * Captures the scope token and database before taking the lock, so the load later reads the
     * database of the shop it was called for. Setting the flags before the async load means a
     * second call for the same shop returns at once instead of starting another load.
     */
    fun initialize() {
        val scopeToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val shopId = scopeToken.shopId
        synchronized(initializeLock) {
            // Example: initialized for shop 7 and called again in shop 7 returns here. Called in
            // shop 8, it clears the queue and reloads.
            if (initialized && initializedShopId == shopId) return
            // Runs under the lock, so the previous shop's entries are gone before the flags name
            // the new shop.
            clearQueue()
            initialized = true
            initializedShopId = shopId
        }
        // The load runs off the caller's thread. runCatching logs a failure here instead of
        // sending it to the scope's failure handler.
        scope.launch {
            runCatching {
                val orders = loadFromDatabase(database, scopeToken)
                // replaceQueue runs inside ShopDataScope.withUnchanged with the token captured
                // before the read, which ties the replacement to the shop the rows were read for.
                ShopDataScope.withUnchanged(scopeToken) {
                    replaceQueue(orders)
                }
            }.onFailure { CoreLogger.e(TAG, "初始化审核队列失败", it) }
        }
    }

    /**
     * Callers: initialize applies the returned list through replaceQueue,
     * refreshImportedLocalSnapshot runs this under reconciliationLock and ignores the list, and
     * restoreLocalPendingForUi returns the list to the UI.
     */
    internal suspend fun loadFromDatabase(
        database: CoreRoomDatabase,
        expectedScope: ShopDataScopeToken,
        recoverySource: BackendOrderRecoverySource? = null
    ): List<OrderInfoDetailEntity> = withContext(Dispatchers.IO) {
        // The load reconciles the in-memory queue with the pending rows of the captured shop and
        // returns the details that stay visible.
        loadApprovalQueueFromDatabase(database, expectedScope, recoverySource)
    }

    /** 用数据库加载结果替换内存队列：不在结果中的条目移出，结果中的条目补入。 */
    private fun replaceQueue(orders: List<OrderInfoDetailEntity>) {
        // Rows with a null id are ignored. Example: queue {1, 2} and a load of [2, 3] leaves {2,
        // 3}. Entry 2 keeps the entity object already in the queue because putIfAbsent does not
        // replace it.
        val loadedIds = orders.mapNotNullTo(HashSet()) { it.id }
        queue.keys.retainAll(loadedIds)
        // Ids that left the queue also lose their reliable-snapshot mark, so they cannot count as
        // reliable if they come back without a snapshot.
        reliableSnapshotDetailIds.retainAll(loadedIds)
        orders.forEach { detail -> detail.id?.let { queue.putIfAbsent(it, detail) } }
        refreshCurrentAndCount()
    }

    /**
     * Validates the arguments, then runs RefreshApprovalFromBackendAction with this IO coroutine
     * scope. The action returns the projection result.
     */
    suspend fun refreshApprovalFromBackend(
        detailId: Long,
        writeAuthority: GoodsInventoryWriteAuthority,
        pushedContent: String = ""
    ): BackendOrderProjectionResult = withContext(Dispatchers.IO) {
        // Checked before any network or database work. A zero or negative id throws
        // IllegalArgumentException to the caller.
        require(detailId > 0) { "detailId 非法" }
        // The write authority must belong to the shop that is current now. Otherwise the call
        // fails before the action starts.
        require(ShopDataScope.requireCurrentShopId() == writeAuthority.shopId) { "商品写入权与当前分部不一致" }
        // Keyed by the pair (shop, detail) inside the action. Refresh and cancellation of the same
        // detail in the same shop run one at a time, while different details proceed in parallel.
        RefreshApprovalFromBackendAction(detailId, writeAuthority, pushedContent)(this)
    }

    /**
     * The expectedScope default is captured when the call is made, before withContext switches
     * threads. A caller that captured its token earlier should pass it explicitly.
     */
    suspend fun cancelApprovalFromBackend(
        detailId: Long,
        writeAuthority: GoodsInventoryWriteAuthority,
        expectedScope: ShopDataScopeToken = ShopDataScope.captureToken(),
        recoverySource: BackendOrderRecoverySource
    ): BackendApprovalCancellationProjection = withContext(Dispatchers.IO) {
        // Unlike refreshApprovalFromBackend, this compares the authority with the passed token
        // rather than with the shop that is current now.
        require(expectedScope.shopId == writeAuthority.shopId) { "商品写入权与当前分部不一致" }
        OrderApproveQueueManagerCancelApprovalFromBackend(
            expectedScope = expectedScope,
            detailId = detailId,
            writeAuthority = writeAuthority,
            recoverySource = recoverySource
        )(this)
    }

    /**
     * Validates the incoming detail, stops early when the stored row or snapshot shows it is
     * already handled, then inserts it in a transaction and reads back the committed row. After
     * that the detail is either handed to H5 automatic approval or persisted as a manual-approval
     * snapshot, merged into the queue and announced with a reliable business message. Conflicts
     * and terminal states return unchanged or ignored results, while failures of the reliable
     * message are logged and rethrown.
     */
    internal suspend fun processRemoteApprovalDetailLocked(
        database: CoreRoomDatabase,
        incomingDetail: OrderInfoDetailEntity,
        expectedScope: ShopDataScopeToken,
        notifyPageAfterCommit: Boolean,
        writeAuthority: GoodsInventoryWriteAuthority,
        recoverySource: BackendOrderRecoverySource? = null
    ): BackendOrderProjectionResult {
        // Repeated before every stage that persists something, so a recovery source that stops
        // being current ends the work at the next check.
        recoverySource?.requireCurrent()
        // The raw createTime string and the parsed millis are both kept, because
        // persistBackendManualApprovalSnapshot passes both into the encoded payload.
        val createMillis = OrderApprovalTimePolicy.parseCreatedAtMillis(incomingDetail.createTime)
        val createdAt = incomingDetail.createTime
        val detailId = incomingDetail.id
            ?: throw IllegalStateException("审核详情缺少有效批次编号")
        val orderId = incomingDetail.orderId
            ?: throw IllegalStateException("审核详情缺少父订单 detailId=$detailId")
        // This is a thrown failure, not an ignored result, so the caller sees a detail from
        // another shop as an error.
        if (incomingDetail.deptId != expectedScope.shopId || !ShopDataScope.contains(incomingDetail.deptId)) {
            throw IllegalStateException(
                "审核详情不属于当前店铺 detailId=$detailId deptId=${incomingDetail.deptId}"
            )
        }
        val dao = database.orderInfoDetailDao()
        // Looked up by id within the token's shop, so a row with the same id in another shop does
        // not count.
        val local = dao.getById(detailId, expectedScope.shopId)
        // The same detail id is stored under a different parent order. The queue entry is dropped
        // and the result is ignored, logged at error level, with nothing written.
        if (local != null && local.orderId != orderId) {
            remove(detailId)
            return logBackendProjectionIgnored(
                expectedScope.shopId, orderId, "BACKEND_PROCESS_DETAIL_PARENT_CONFLICT"
            )
        }
        // The stored row has left INIT, so its review is finished. The queue entry is removed and
        // nothing is written.
        if (local != null && !local.approveStatus.equals("INIT", ignoreCase = true)) {
            remove(detailId)
            return BackendOrderProjectionResult.unchanged("BACKEND_PROCESS_ALREADY_TERMINAL")
        }
        val snapshotDao = database.orderAuditRequestSnapshotDao()
        val localSnapshot = snapshotDao.getIncludingDeleted(detailId, expectedScope.shopId)
        // getIncludingDeleted makes a tombstoned snapshot visible, and a tombstone means this
        // approval was already closed, so it is not queued again.
        if (localSnapshot?.isDeleted == true) {
            remove(detailId)
            return BackendOrderProjectionResult.unchanged("BACKEND_PROCESS_ALREADY_DELETED")
        }
        // Checked before opening the transaction and again inside it, so a shop switch between the
        // two checks still aborts the write.
        ShopDataScope.requireUnchanged(expectedScope)
        // 在事务内写入详情并判定是否进入人工审核队列。
        var queueDecision: BackendProcessManualQueueDecision? = null
        // The lambda assigns queueDecision from inside the transaction. The decision is applied
        // only after commit, so queue changes never run for a transaction that rolled back.
        database.runInTransaction(Runnable {
            ShopDataScope.requireUnchanged(expectedScope)
            recoverySource?.requireCurrent()
            // The stored copy always carries the token's shop id. The deptId check above already
            // required it to match.
            val projected = ShopDataScope.withUnchanged(expectedScope) {
                incomingDetail.copy(deptId = expectedScope.shopId)
            }
            // The decision is made on the row that is actually committed, not on the incoming
            // object. A null return is treated as a conflict.
            val inserted = dao.insertReturnCommittedRow(projected)
            if (inserted == null) {
                queueDecision = BackendProcessManualQueueDecision.CONFLICT
                return@Runnable
            }
            // The committed row must describe the same detail, parent order and shop. Missing ids
            // count as 0 and so never match.
            if (
                (inserted.id ?: 0L) != detailId || (inserted.orderId ?: 0L) != orderId ||
                inserted.deptId != expectedScope.shopId
            ) {
                queueDecision = BackendProcessManualQueueDecision.CONFLICT
                return@Runnable
            }
            // The committed row can differ from the incoming one. If it is no longer INIT, the
            // detail is treated as already finished.
            if (!inserted.approveStatus.equals("INIT", ignoreCase = true)) {
                queueDecision = BackendProcessManualQueueDecision.TERMINAL_UNCHANGED
                return@Runnable
            }
            queueDecision = BackendProcessManualQueueDecision.UPSERT_INIT
        })

        // Each path through the transaction body assigns a decision, so requireNotNull only fails
        // if the body did not run to the end.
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

        // These reads happen after the commit and feed the automatic approval policy. A missing
        // parent order always leads to the manual path.
        val order = database.orderInfoDao().getByIdForShop(orderId, expectedScope.shopId)
        val flowConfig = database.orderFlowConfigDao().getById(orderId, expectedScope.shopId)
        val payments = database.orderPaymentDao().getByOrderId(orderId, expectedScope.shopId)
        if (order != null &&
            H5AutomaticApprovalPolicy.shouldApprove(order, incomingDetail, flowConfig, payments, expectedScope.shopId)
        ) {
            // The automatic path schedules the coordinator and returns applied. It persists no
            // snapshot, makes no queue entry and sends no business message.
            H5AutomaticApprovalCoordinator.schedule(database, orderId, expectedScope, writeAuthority, recoverySource)
            return BackendOrderProjectionResult.applied()
        }
        // The snapshot is written before the queue merge, and the returned JSON becomes the
        // payload of the reliable message below.
        val snapshot = persistBackendManualApprovalSnapshot(
            incomingDetail, database, expectedScope, createdAt, createMillis, writeAuthority, recoverySource
        )
        // The parent order is read again after the snapshot write to get its type. merge still
        // loads the order itself, because no ordersById map is passed.
        val parentOrderType = database.orderInfoDao()
            .getByIdForShop(orderId, expectedScope.shopId)?.orderType
        // The popup is published only when the caller asked to notify the page, and only when
        // merge actually queues an INIT detail.
        ShopDataScope.withUnchanged(expectedScope) {
            merge(
                d = incomingDetail,
                publishPopupEvent = notifyPageAfterCommit,
                explicitOrderType = parentOrderType,
            )
        }
        CoreLogger.i(TAG, "H5批次进入人工审核 detailId=$detailId orderId=$orderId")

        try {
            recoverySource?.requireCurrent()
            // The business key ties the message to this detail. The shop id and the token limit
            // dispatch to the captured shop.
            val message = OrderSyncBridge.dispatchBusinessMessage(
                BusinessMessageType.ORDER_AUDIT_REQUEST,
                snapshot,
                orderId,
                businessKey = "approval_$detailId",
                expectedShopId = expectedScope.shopId,
                expectedShopToken = expectedScope,
            )
            recoverySource?.requireCurrent()
            // A blank message id counts as a failure: check throws IllegalStateException, which
            // the catch below logs with the snapshot and rethrows.
            check(message.messageId.isNotBlank()) {
                "H5人工审核可靠消息未装配 detailId=$detailId orderId=$orderId"
            }
            CoreLogger.i(TAG, "H5人工审核已写可靠消息 detailId=$detailId messageId=${message.messageId}")
        } catch (error: Exception) {
            // Kotlin's CancellationException is an Exception, so cancellation is also logged here
            // before being rethrown. By this point the snapshot row and the queue entry already
            // exist.
            logSyncFailure(
                TAG,
                "H5人工审核可靠消息登记失败 scope=$expectedScope detailId=$detailId orderId=$orderId",
                snapshot,
                error,
            )
            // Rethrown unchanged, so the caller decides whether to retry. Nothing written earlier
            // is undone here.
            throw error
        }
        return BackendOrderProjectionResult.applied()
    }

    // 事务内按后端当前明细状态决定人工审核队列处理方式，需要时写入明细
    private fun commitRemoteApprovalDetail(
        expectedScope: ShopDataScopeToken,
        recoverySource: BackendOrderRecoverySource?,
        detailDao: OrderInfoDetailDao,
        detailId: Long,
        manualQueueDecision: Ref.ObjectRef<BackendProcessManualQueueDecision?>,
        orderId: Long,
        detail: OrderInfoDetailEntity,
        writeAuthority: GoodsInventoryWriteAuthority
    ) {
        // Decides from the detail row as it is stored now, read inside the same transaction as the
        // write: BackendProcessFinalStatePolicy compares existence, parent order and status with
        // the expected order. Only UPSERT_INIT writes the detail. The fence check after the insert
        // throws BackendProjectionIgnoredException when lost, which rolls back the insert when
        // this runs inside runInTransaction.
        ShopDataScope.requireUnchanged(expectedScope)
        recoverySource?.requireCurrent()
        val currentBackendDetail = detailDao.getById(detailId, expectedScope.shopId)
        manualQueueDecision.element = BackendProcessFinalStatePolicy.decideManualQueue(
            currentExists = currentBackendDetail != null,
            currentOrderId = currentBackendDetail?.orderId,
            currentStatus = currentBackendDetail?.approveStatus,
            expectedOrderId = orderId
        )
        if (manualQueueDecision.element == BackendProcessManualQueueDecision.UPSERT_INIT) {
            detailDao.insert(detail)
        }
        requireBackendProjectionFenceInCurrentTransaction(
            writeAuthority = writeAuthority,
            recoverySource = recoverySource
        )
        ShopDataScope.requireUnchanged(expectedScope)
    }

    // 提交后合并到内存队列并通知订单变更
    private fun finishRemoteApprovalImport(
        recoverySource: BackendOrderRecoverySource?,
        detail: OrderInfoDetailEntity,
        notifyPageAfterCommit: Boolean,
        projectedOrderType: String?,
        database: CoreRoomDatabase,
        expectedScope: ShopDataScopeToken,
        orderId: Long
    ): Boolean {
        // Runs after commit. If the recovery source is no longer current, the queue merge and both
        // notifications are skipped together. The returned Boolean is whatever
        // notifyRemoteOrderImportedListenersOnly reports.
        recoverySource?.requireCurrent()
        merge(
            d = detail,
            publishPopupEvent = notifyPageAfterCommit,
            explicitOrderType = projectedOrderType
        )
        OrderSyncBridge.notifyOrderChanged(database, expectedScope, orderId)
        return OrderSyncBridge.notifyRemoteOrderImportedListenersOnly(orderId)
    }

    /**
     * Captures the detail's goods and package rows as JSON, refuses to continue when both are
     * empty, resolves the display fields, and upserts the snapshot row inside a fenced
     * transaction. Returns the encoded detail used as the reliable message payload.
     */
    private fun persistBackendManualApprovalSnapshot(
        detail: OrderInfoDetailEntity,
        database: CoreRoomDatabase,
        expectedScope: ShopDataScopeToken,
        originalCreateTime: String?,
        approvalCreatedAtMillis: Long?,
        writeAuthority: GoodsInventoryWriteAuthority,
        recoverySource: BackendOrderRecoverySource?
    ): String {
        // The detail must have both ids. Callers reach this only after the id and order checks in
        // processRemoteApprovalDetailLocked.
        val detailId = requireNotNull(detail.id)
        val orderId = requireNotNull(detail.orderId)
        // getByOrderId returns rows for every batch of the order, and the filter keeps only this
        // detail's rows. Example: rows for details 11 and 12 give a snapshot for detail 11 that
        // holds only its own rows.
        val goodsJson = JSON.toJSONString(
            database.orderGoodsItemDao()
                .getByOrderId(orderId, expectedScope.shopId)
                .filter { it.detailId == detailId }
        )
        val packageJson = JSON.toJSONString(
            database.orderPackageItemDao()
                .getByOrderId(orderId, expectedScope.shopId)
                .filter { it.detailId == detailId }
        )
        // The JSON is parsed back only to test emptiness. A detail with neither goods nor packages
        // fails with IllegalStateException, and no snapshot is written.
        val goodsItems = JSON.parseArray(goodsJson)
        if (goodsItems.isEmpty() && JSON.parseArray(packageJson).isEmpty()) {
            throw IllegalStateException("H5人工审核缺少可信菜品 detailId=$detailId")
        }
        // Passing null as the previous presentation makes the resolver work from the database
        // alone. A null result stops the method before any write.
        val auditPresentation = requireNotNull(
            resolveOrderAuditPresentation(database, orderId, detailId, expectedScope.shopId, null)
        ) { "H5人工审核缺少完整父订单展示信息 detailId=$detailId" }
        database.runInTransaction {
            ShopDataScope.requireUnchanged(expectedScope)
            recoverySource?.requireCurrent()
            // The snapshot is upserted, so a repeated delivery for the same detail and shop
            // overwrites the earlier row. The last argument stamps the write time in epoch millis.
            database.orderAuditRequestSnapshotDao().upsert(
                OrderAuditRequestSnapshotEntity(
                    detailId,
                    expectedScope.shopId,
                    orderId,
                    null,
                    goodsJson,
                    packageJson,
                    auditPresentation.orderType,
                    auditPresentation.tableName,
                    auditPresentation.takeNo,
                    System.currentTimeMillis()
                )
            )
            requireBackendProjectionFenceInCurrentTransaction(
                writeAuthority = writeAuthority,
                recoverySource = recoverySource
            )
            ShopDataScope.requireUnchanged(expectedScope)
        }
        // The encoded payload uses the same goods and package JSON strings that were stored in the
        // snapshot, so the message and the stored row agree.
        return OrderApprovalManager.encodeDetailToJson(
            detail = detail,
            goodsItemsJson = goodsJson,
            packageItemsJson = packageJson,
            originalCreateTime = originalCreateTime,
            approvalCreatedAtMillis = approvalCreatedAtMillis,
            presentationSnapshot = auditPresentation
        )
    }

    /**
     * 已审核后端订单的收敛入口：校验店铺作用域后重新拉取并保存订单详情。
     */
    internal suspend fun reconcileApprovedBackendOrder(
        database: CoreRoomDatabase,
        orderId: Long,
        expectedScope: ShopDataScopeToken,
        notifyPageAfterCommit: Boolean,
        writeAuthority: GoodsInventoryWriteAuthority,
        recoverySource: BackendOrderRecoverySource? = null
    ): BackendOrderProjectionResult {
        // Always asks for inventory projection and passes no pushed content.
        // toCompleteOrderObjectOrNull then finds no object, and the order is read through
        // fetchRemoteOrderData.
        ShopDataScope.requireUnchanged(expectedScope)
        return fetchAndSaveOrderDetail(
            database = database,
            orderId = orderId,
            pushedContent = "",
            writeAuthority = writeAuthority,
            requiresInventoryProjection = true,
            notifyPageAfterCommit = notifyPageAfterCommit,
            recoverySource = recoverySource
        )
    }

    /**
     * 在 IO 线程上根据后端推送刷新订单。
     *
     * @param orderId 订单 ID
     * @param pushedContent 推送内容
     */
    suspend fun refreshOrderFromBackendPush(
        orderId: Long,
        pushedContent: String = "",
        writeAuthority: GoodsInventoryWriteAuthority,
        recoverySource: BackendOrderRecoverySource? = null
    ): BackendOrderProjectionResult =
        withContext(Dispatchers.IO) {
            // Switches to the IO dispatcher and delegates to refreshOrderFromBackendPushIo with
            // the same arguments.
            refreshOrderFromBackendPushIo(
                orderId = orderId,
                pushedContent = pushedContent,
                writeAuthority = writeAuthority,
                recoverySource = recoverySource
            )
        }

    suspend fun refreshOrderFinancialStateFromBackendPush(
        orderId: Long,
        pushedContent: String = "",
        writeAuthority: GoodsInventoryWriteAuthority
    ): BackendOrderProjectionResult = withContext(Dispatchers.IO) {
        // This variant takes no recovery source and delegates to
        // refreshOrderFinancialStateFromBackendPushIo on the IO dispatcher.
        refreshOrderFinancialStateFromBackendPushIo(
            orderId = orderId,
            pushedContent = pushedContent,
            writeAuthority = writeAuthority
        )
    }

    suspend fun refreshUnclassifiedOrderFromBackendPush(
        orderId: Long,
        pushedContent: String = "",
        writeAuthority: GoodsInventoryWriteAuthority,
        deferredApprovalDetailId: Long? = null,
        recoverySource: BackendOrderRecoverySource? = null
    ): BackendOrderProjectionResult = withContext(Dispatchers.IO) {
        // deferredApprovalDetailId is passed through. In fetchAndSaveOrderDetailLocked a non-null
        // value needs a positive id and a recovery source, or the projection fails.
        refreshUnclassifiedOrderFromBackendPushIo(
            orderId = orderId,
            pushedContent = pushedContent,
            writeAuthority = writeAuthority,
            recoverySource = recoverySource,
            deferredApprovalDetailId = deferredApprovalDetailId
        )
    }

    internal suspend fun ensureKnownBackendOrder(
        database: CoreRoomDatabase,
        orderId: Long,
        recoverySource: BackendOrderRecoverySource
    ): BackendOrderProjectionResult = withContext(Dispatchers.IO) {
        // Builds the action with the recovery source, order id and database, and runs it with this
        // IO coroutine scope.
        OrderApproveQueueManagerEnsureKnownBackendOrder(recoverySource, orderId, database)(this)
    }

    internal suspend fun recoverKnownBackendOrder(
        database: CoreRoomDatabase,
        orderId: Long,
        recoverySource: BackendOrderRecoverySource
    ): BackendOrderRecoveryResult = withContext(Dispatchers.IO) {
        // A fresh KnownBackendOrderRecovery handles each call, so no recovery state is kept on
        // this manager between calls.
        KnownBackendOrderRecovery(database, orderId, recoverySource).recover()
    }

    /**
     * Same as refreshBackendOrderFacts with recoverOpenH5Facts set to false. The IO switch happens
     * inside refreshBackendOrderFacts.
     */
    suspend fun refreshClosedOrderFromBackend(
        database: CoreRoomDatabase,
        orderId: Long,
        recoverySource: BackendOrderRecoverySource,
        knownBackendOrder: Boolean = false
    ): BackendOrderProjectionResult =
        refreshBackendOrderFacts(
            database = database,
            orderId = orderId,
            recoverySource = recoverySource,
            knownBackendOrder = knownBackendOrder,
            recoverOpenH5Facts = false
        )

    internal suspend fun refreshKnownOrderFromBackend(
        database: CoreRoomDatabase,
        orderId: Long,
        recoverySource: BackendOrderRecoverySource
    ): BackendOrderProjectionResult = withContext(Dispatchers.IO) {
        // Delegates to refreshKnownOrderFromBackendIo on the IO dispatcher.
        refreshKnownOrderFromBackendIo(database, orderId, recoverySource)
    }

    internal suspend fun refreshBackendOrderFacts(
        database: CoreRoomDatabase,
        orderId: Long,
        recoverySource: BackendOrderRecoverySource,
        knownBackendOrder: Boolean,
        recoverOpenH5Facts: Boolean
    ): BackendOrderProjectionResult = withContext(Dispatchers.IO) {
        // All arguments are forwarded by name, so the two Boolean flags cannot swap places.
        refreshBackendOrderFactsIo(
            database = database,
            orderId = orderId,
            recoverySource = recoverySource,
            knownBackendOrder = knownBackendOrder,
            recoverOpenH5Facts = recoverOpenH5Facts
        )
    }

    suspend fun refreshOrderFromBackendForPaymentReconciliation(
        orderId: Long,
        pushedContent: String = ""
    ): BackendOrderProjectionResult = withContext(Dispatchers.IO) {
        // The payment reconciliation refresh takes neither a write authority nor a recovery source
        // here and leaves both to refreshOrderFromBackendForPaymentReconciliationIo.
        refreshOrderFromBackendForPaymentReconciliationIo(
            orderId = orderId,
            pushedContent = pushedContent
        )
    }

    /**
     * 处理业务消息中的审核明细：校验来源与店铺后，按接收来源决定合并入队或隐藏。
     */
    fun addFromBusinessMessage(
        database: CoreRoomDatabase,
        detail: OrderInfoDetailEntity,
        expectedScope: ShopDataScopeToken,
        notifyNewApproval: Boolean,
        orderType: String?,
        validateOrigin: () -> Unit
    ) {
        // Database reads happen before entering ShopDataScope.withUnchanged. validateOrigin runs
        // at the start, after the reads and again inside the scoped block, so a message whose
        // origin becomes invalid at any stage stops before the queue changes.
        ShopDataScope.requirePublishedBinding(expectedScope)
        validateOrigin()
        // The snapshot lookup includes deleted rows, so a tombstone left by an earlier removal is
        // found.
        val existingRootOrder = detail.id?.let { detailId ->
            database.orderAuditRequestSnapshotDao().getIncludingDeleted(
                detailId = detailId,
                shopId = expectedScope.shopId
            )
        }
        // True only when a snapshot exists and is tombstoned. A missing snapshot leaves this
        // false.
        val isRecordedAcrossAllStatuses = existingRootOrder?.isDeleted == true
        // The parent order is read for the message's shop. It supplies the fallback order type and
        // the area visibility input, and is passed to merge as a one-entry map.
        val closedOrder = detail.orderId?.let {
            database.orderInfoDao().getByIdForShop(it, expectedScope.shopId)
        }
        // Read once here and passed to merge, so merge does not read the preferences again.
        val configuredReceiveSources = readConfiguredReceiveSources(expectedScope.shopId)
        // The message's explicit order type wins, and the stored parent order's type fills in when
        // the message carries none.
        val effectiveOrderType = orderType ?: closedOrder?.orderType
        // Computed outside the scoped block and passed to merge as shouldEnterQueue, so merge
        // skips its own area check.
        val areaVisibility = isApprovalAreaVisible(
            detail = detail,
            order = closedOrder,
            orderType = effectiveOrderType
        )
        validateOrigin()
        // The block's Boolean result is the merge result: true only when the detail was newly put
        // into the queue.
        val inserted = ShopDataScope.withUnchanged(expectedScope) {
            validateOrigin()
            // hasReliableSnapshot is fixed to true, and parentOrderExists always answers false.
            // Admission then depends on the shop, the ids and sourceSn.
            val admissionDecision = OrderApprovalQueueAdmissionPolicy.allows(
                currentShopId = expectedScope.shopId,
                detailShopId = detail.deptId,
                detailId = detail.id,
                orderId = detail.orderId,
                hasReliableSnapshot = true,
                sourceSn = detail.sourceSn,
                parentOrderExists = { false }
            )
            if (!admissionDecision) {
                CoreLogger.w(
                    "ApproveQueue",
                    "忽略审核消息入队 reason=invalid_identity_or_shop detailId=${detail.id} orderId=${detail.orderId} deptId=${detail.deptId} expectedShopId=${expectedScope.shopId}"
                )
                return@withUnchanged false
            }
            val detailId = requireNotNull(detail.id)
            // A tombstoned snapshot means this approval was already closed, so the message is
            // ignored after passing admission.
            if (isRecordedAcrossAllStatuses) {
                return@withUnchanged false
            }
            // The mark is set before the source check, so a detail hidden by source still counts
            // as reliable if it is merged later.
            reliableSnapshotDetailIds += detailId
            if (
                !OrderReceiveSourcePolicy.isVisible(
                    configuredSources = configuredReceiveSources,
                    sourceValue = detail.source,
                    orderTypeValue = orderType
                )
            ) {
                // The detail is removed from the queue here, while its reliable mark and popup
                // event are kept.
                queue.remove(detailId)
                refreshCurrentAndCount()
                CoreLogger.i(
                    "ApproveQueue",
                    "审核消息已落库但按来源隐藏 detailId=$detailId source=${detail.source.orEmpty()} orderType=${orderType.orEmpty()}"
                )
                return@withUnchanged false
            }
            // The parent order goes in as a one-entry map, so merge does not query it again.
            // requireNotNull throws if the loaded order has a null id.
            merge(
                d = detail,
                publishPopupEvent = notifyNewApproval,
                explicitOrderType = orderType,
                configuredSources = configuredReceiveSources,
                ordersById = closedOrder?.let { mapOf(requireNotNull(it.id) to it) }.orEmpty(),
                shouldEnterQueue = areaVisibility
            )
        }
        // Logs only when a new queue entry was created for a notifying message. Repeated messages
        // for an already queued detail stay quiet here.
        if (notifyNewApproval && inserted) {
            CoreLogger.i("ApproveQueue", "新审核到达 detailId=${detail.id} orderId=${detail.orderId}")
        }
    }

    /**
     * Removes the entry together with its reliable mark and popup event, then refreshes the flows.
     * It is safe to call for an id that is not queued.
     */
    fun remove(detailId: Long) {
        queue.remove(detailId)
        reliableSnapshotDetailIds.remove(detailId)
        autoOpenEventStore.remove(detailId)
        refreshCurrentAndCount()
        CoreLogger.i("ApproveQueue", "移除审核批次 detailId=$detailId 剩余=${queue.size}")
    }

    /** 切换店铺时重置初始化状态并清空内存队列。 */
    fun clearForShopChange() {
        // Resets the flags under the same lock initialize uses, so the next initialize or refresh
        // loads the queue for the new shop.
        synchronized(initializeLock) {
            initialized = false
            initializedShopId = null
            clearQueue()
        }
    }

    /**
     * Reads the flags without the lock. When they do not match the current shop, it falls through
     * to initialize, which does the full load.
     */
    fun refresh() {
        val captureScope = ShopDataScope.captureToken()
        val expectedDatabase = CoreDatabaseManager.getDatabase()
        val shopId = captureScope.shopId
        if (!initialized || initializedShopId != shopId) {
            initialize()
            return
        }
        // The database and token captured before the launch are handed to ApprovalQueueRefresh, so
        // the refresh stays tied to the shop that was current when it was requested.
        scope.launch {
            ApprovalQueueRefresh(expectedDatabase, captureScope).refresh()
        }
    }

    /**
     * Calls are serialised through reconciliationLock. Scope checks before and after the load
     * throw when the shop changes around it, and the loaded list itself is dropped.
     */
    suspend fun refreshImportedLocalSnapshot(expectedScope: ShopDataScopeToken) {
        val expectedDatabase = CoreDatabaseManager.getDatabase()
        reconciliationLock.withLock {
            ShopDataScope.requireUnchanged(expectedScope)
            loadFromDatabase(expectedDatabase, expectedScope)
            ShopDataScope.requireUnchanged(expectedScope)
        }
    }

    /**
     * The token and database are captured before the launch, so the reload applies to the shop
     * that was current when it was requested.
     */
    fun refreshReceiveSourcePreferences() {
        val scopeToken = ShopDataScope.captureToken()
        val expectedDatabase = CoreDatabaseManager.getDatabase()
        scope.launch {
            reloadReceiveSourcePreferences(scopeToken, expectedDatabase)
        }
    }

    /**
     * Returns the loaded list to the caller. Calling it also reconciles the in-memory queue
     * through loadFromDatabase.
     */
    suspend fun restoreLocalPendingForUi(
        expectedScope: ShopDataScopeToken = ShopDataScope.captureToken()
    ): List<OrderInfoDetailEntity> {
        return loadFromDatabase(CoreDatabaseManager.getDatabase(), expectedScope)
    }

    /**
     * Returns a new list of only the entries that pass isCurrentShopDetail. That check can query
     * the database, so each call may do a database read per entry.
     */
    fun getAll(): List<OrderInfoDetailEntity> {
        return queue.values.filter { isCurrentShopDetail(it) }
    }

    fun backfillPendingApprovalSnapshotsFromCommittedOrder(
        database: CoreRoomDatabase,
        orderId: Long,
        expectedScope: ShopDataScopeToken,
        validateOrigin: () -> Unit
    ): Boolean {
        // Checks the published shop binding and then the caller's origin. It is repeated before
        // the transaction and before the queue changes so that a late invalidation stops the work.
        fun validate() {
            ShopDataScope.requirePublishedBinding(expectedScope)
            validateOrigin()
        }

        validate()
        // A plain copy of the queue taken before any reads. The stale removals and the merges
        // below compare against it and skip entries that changed in between.
        val queuedBeforeSync = queue.toMap()
        // The stale-detail policy receives only ids, parent orders and shops, not the full
        // entities.
        val queuedBeforeSyncIdentities = queuedBeforeSync.map { (detailId, queued) ->
            QueuedOrderApprovalIdentity(
                detailId = detailId,
                orderId = queued.orderId,
                shopId = queued.deptId
            )
        }
        // All details of the committed order in this shop. Only INIT rows count as still pending
        // for the stale check.
        val backendDetails = database.orderInfoDetailDao().getByOrderId(orderId, expectedScope.shopId)
        val validBackendInitDetailIds = backendDetails.asSequence()
            .filter { detail -> detail.approveStatus.equals("INIT", ignoreCase = true) }
            .mapNotNull { detail -> detail.id }
            .toHashSet()
        // The queued details that the policy reports as no longer pending for this committed
        // order. They are removed below only if their queue entry is still unchanged.
        val staleDetailIds =
            OrderApprovalQueueDatabaseReconciliationPolicy.findStaleDetailIdsForCommittedOrder(
                queuedDetails = queuedBeforeSyncIdentities,
                currentShopId = expectedScope.shopId,
                committedOrderId = orderId,
                pendingDetailIds = validBackendInitDetailIds
            )
        val snapshotDao = database.orderAuditRequestSnapshotDao()
        // The parent order is loaded only when snapshots exist, because without snapshots no
        // detail can be merged below.
        val persistedSnapshots = snapshotDao.getByOrderId(orderId, expectedScope.shopId)
        val order = if (persistedSnapshots.isEmpty()) {
            null
        } else {
            database.orderInfoDao().getByIdForShop(orderId, expectedScope.shopId)
        }
        val knownOrders = order?.let { mapOf(orderId to it) } ?: emptyMap()
        // pendingDetails are the stored INIT details of this order that have a persisted snapshot.
        val snapshotDetailIds = persistedSnapshots.map(OrderAuditRequestSnapshotEntity::detailId).toHashSet()
        val pendingDetails = backendDetails.filter { detail ->
            detail.id in snapshotDetailIds && detail.approveStatus == "INIT"
        }
        // Receive sources are read only when something may be merged.
        val configuredSources: Set<OrderReceiveSource> =
            if (pendingDetails.isEmpty()) emptySet() else readConfiguredReceiveSources(expectedScope.shopId)
        // Keyed by the same nullable id that the merge loop uses with getValue, so each pending
        // detail has an entry.
        val knownAreaVisibility: Map<Long?, Boolean> = pendingDetails.associate { detail ->
            detail.id to isApprovalAreaVisible(detail, order)
        }
        val snapshotUpdates = mutableListOf<
            Pair<OrderAuditRequestSnapshotEntity, OrderAuditRequestSnapshotEntity>
            >()
        // Re-resolves each stored snapshot's display fields from the committed order. Snapshots
        // that resolve to null keep their stored values.
        persistedSnapshots.forEach { snapshot ->
            val presentation = snapshot.toPresentationSnapshot()
            val resolved = resolveOrderAuditPresentation(
                database,
                orderId,
                snapshot.detailId,
                expectedScope.shopId,
                presentation
            ) ?: return@forEach
            val refreshed = snapshot.copy(
                displayOrderType = resolved.orderType,
                displayTableName = resolved.tableName,
                displayTakeNo = resolved.takeNo
            )
            // Only snapshots whose display fields actually changed are collected, each paired with
            // the row as it was read.
            if (refreshed != snapshot) {
                snapshotUpdates += snapshot to refreshed
            }
        }
        // The origin and binding are checked again before any write, since the reads above took
        // time.
        validate()
        val projectionChanged = if (snapshotUpdates.isEmpty()) {
            false
        } else {
            // Rows are overwritten only where the stored row still equals the one read earlier, a
            // compare-and-set that leaves concurrent edits in place. The result is true when at
            // least one row was written.
            ShopScopedDatabaseTransaction.run(
                database = database,
                token = expectedScope,
                validateOrigin = { validate() }
            ) {
                var changed = false
                snapshotUpdates.forEach { (expectedCurrent, refreshed) ->
                    val currentRow = snapshotDao.getIncludingDeleted(
                        expectedCurrent.detailId,
                        expectedCurrent.shopId
                    )
                    // Only overwrite rows that still match what was read before the transaction.
                    if (currentRow == expectedCurrent) {
                        snapshotDao.upsert(refreshed)
                        changed = true
                    }
                }
                changed
            }
        }
        val removedDetailIds = mutableListOf<Long>()
        // Queue changes and the revision bump run inside ShopDataScope.withUnchanged, with
        // validateOrigin checked once more at the start.
        val result = ShopDataScope.withUnchanged(expectedScope) {
            validateOrigin()
            staleDetailIds.forEach { detailId ->
                val queuedBeforeSync = queuedBeforeSync[detailId] ?: return@forEach
                // ConcurrentHashMap.remove(key, value) removes only if the entry still equals the
                // one copied before the sync, so an entry replaced in between stays queued.
                if (queue.remove(detailId, queuedBeforeSync)) {
                    removedDetailIds += detailId
                    reliableSnapshotDetailIds.remove(detailId)
                    autoOpenEventStore.remove(detailId)
                }
            }
            if (removedDetailIds.isNotEmpty()) {
                refreshCurrentAndCount()
            }

            var presentationChanged = false
            pendingDetails.forEach { detail ->
                val detailId = detail.id
                val queuedBeforeSync = queuedBeforeSync[detailId]
                // Skips details whose queue state changed since the copy. Example: not queued
                // before and still absent means null equals null, so the merge goes ahead.
                if (queue[detailId] != queuedBeforeSync) {
                    return@forEach
                }
                // presentationChanged records whether the merge added or removed the detail, not
                // whether its content changed.
                val wasQueued = queue.containsKey(detailId)
                merge(
                    d = detail,
                    publishPopupEvent = false,
                    explicitOrderType = order?.orderType,
                    configuredSources = configuredSources,
                    ordersById = knownOrders,
                    shouldEnterQueue = knownAreaVisibility.getValue(detailId)
                )
                // Example: a detail absent before the merge and queued after sets
                // presentationChanged to true.
                presentationChanged = presentationChanged || wasQueued != queue.containsKey(detailId)
            }
            if (projectionChanged) {
                // Bumped only when snapshot rows were rewritten, so observers reload display text
                // even when queue membership is unchanged.
                _contentRevision.value += 1L
            }
            // True when any stale entry was removed, any snapshot was rewritten or any merge
            // changed membership.
            removedDetailIds.isNotEmpty() || projectionChanged || presentationChanged
        }
        if (removedDetailIds.isNotEmpty()) {
            CoreLogger.i(
                "ApproveQueue",
                "完整订单终态清理审核队列 orderId=$orderId count=${removedDetailIds.size} " +
                    "detailIds=${removedDetailIds.joinToString()}"
            )
        }
        if (projectionChanged) {
            CoreLogger.i(
                "ApproveQueue",
                "完整订单已回写审核展示 orderId=$orderId count=${persistedSnapshots.size}"
            )
        }
        return result
    }

    /**
     * Applies one detail to the queue. The detail must have an id, pass isCurrentShopDetail and
     * have a shop id. A detail hidden by area or receive source is removed. A detail that is not
     * INIT is removed together with its reliable mark and popup event, and an INIT detail is added
     * only if absent. Returns true only when a new entry was created.
     */
    internal fun merge(
        d: OrderInfoDetailEntity,
        publishPopupEvent: Boolean,
        explicitOrderType: String? = null,
        configuredSources: Set<OrderReceiveSource>? = null,
        ordersById: Map<Long, OrderInfoEntity>? = null,
        shouldEnterQueue: Boolean? = null,
    ): Boolean {
        val detailId = d.id ?: return false
        if (!isCurrentShopDetail(d)) return false
        val shopId = d.deptId ?: return false
        // Callers that merge many details pass preloaded sources and orders to avoid a read per
        // detail. Otherwise both are read here for the detail's shop.
        val sources = configuredSources ?: readConfiguredReceiveSources(shopId)
        // When a map is given, the order comes only from it. Example: a map without this order
        // gives a null order, and no database read follows.
        val order = if (ordersById != null) {
            ordersById[d.orderId]
        } else {
            d.orderId?.let { orderId ->
                CoreDatabaseManager.database.orderInfoDao().getByIdForShop(orderId, shopId)
            }
        }
        // An explicit order type overrides the order's stored type for both the area check and the
        // source check.
        val orderType = explicitOrderType ?: order?.orderType
        val inCurrentArea = shouldEnterQueue ?: isApprovalAreaVisible(
            detail = d,
            order = order,
            orderType = orderType,
        )
        // A hidden detail is removed, but its reliable mark and popup event remain. The flows
        // refresh only if something was actually removed.
        if (!inCurrentArea || !OrderReceiveSourcePolicy.isVisible(sources, d.source, orderType)) {
            if (queue.remove(detailId) != null) {
                refreshCurrentAndCount()
            }
            return false
        }
        // The comparison is exact and case-sensitive, so a status of "init" is treated as not
        // pending and removed.
        if (d.approveStatus != "INIT") {
            val removed = queue.remove(detailId) != null
            reliableSnapshotDetailIds.remove(detailId)
            autoOpenEventStore.remove(detailId)
            if (removed) {
                refreshCurrentAndCount()
            }
            return false
        }
        // An already queued entity is never replaced, so newer field values in this detail do not
        // reach the queue while the old entry stays.
        val inserted = (queue.putIfAbsent(detailId, d) == null)
        if (inserted) refreshCurrentAndCount()
        // The popup can be published even when the detail was already queued. publishOnce decides
        // whether this is the first publication.
        if (publishPopupEvent) {
            // A non-null result is taken as the first publication for this id. Later calls for the
            // same id log nothing and start no speech.
            val firstPublish = autoOpenEventStore.publishOnce(detailId)
            if (firstPublish != null) {
                CoreLogger.i(
                    "ApproveQueue",
                    "发布审核自动弹框 detailId=$detailId orderId=${d.orderId} insertedIntoQueue=$inserted"
                )
                // The token is captured now, before the speech runs on the background scope.
                val token = ShopDataScope.captureToken()
                scope.launch {
                    mergeApproveSpeech(token, d)
                }
            }
        }
        return inserted
    }

    internal fun isApprovalAreaVisible(
        detail: OrderInfoDetailEntity,
        order: OrderInfoEntity?,
        orderType: String? = order?.orderType,
    ): Boolean {
        // 已处于终态的订单不再进入审核队列
        if (OrderLifecycleStatus.terminalStatuses.any { status -> status.storageValue == order?.orderStatus }) {
            // A parent order in any terminal lifecycle status hides the detail whatever the area
            // settings say.
            return false
        }
        // The area settings are read from the store on every call. Batch callers compute
        // visibility once per detail to limit these reads.
        val settings = TableDisplayAreaSettingsStore.read(CoreDatabaseManager.applicationContext)
        // Example: detail source "SELF" with an order source of another value uses "SELF". With no
        // order, the detail's own source is used.
        val effectiveSource = if (detail.source == "SELF" || order == null) {
            detail.source
        } else {
            order.orderSource ?: detail.source
        }
        // The area policy gets the settings, the chosen source, the order type and the order's
        // desk area, which is null when there is no order.
        return OrderReceiveAreaPolicy.isVisible(
            settings,
            effectiveSource,
            orderType,
            order?.deskAreaId,
        )
    }

    /**
     * Reads the stored receive-source preferences for the given shop and returns only their source
     * set.
     */
    internal fun readConfiguredReceiveSources(shopId: Long): Set<OrderReceiveSource> {
        return OrderReceiveSourcePreferenceStore.read(
            CoreDatabaseManager.applicationContext,
            shopId,
        ).sources
    }

    /**
     * 批量读取队列过滤所需的订单与审核请求快照；
     * 订单类型缺失或为空时以快照的显示订单类型补齐。
     */
    internal fun loadApprovalSourceContext(
        database: CoreRoomDatabase,
        details: List<OrderInfoDetailEntity>,
        shopId: Long,
    ): ApprovalQueueSourceContext {
        // An empty input returns the default context without touching the database.
        if (details.isEmpty()) return ApprovalQueueSourceContext()
        // Ids of zero or less are left out of the snapshot query. Details carrying them get no
        // snapshot entry.
        val detailIds = details.mapNotNull { detail -> detail.id?.takeIf { it > 0L } }
        // One query loads all snapshots for the batch, avoiding a query per detail.
        val exactRequestSnapshotsByDetailId = if (detailIds.isEmpty()) {
            emptyMap()
        } else {
            database.orderAuditRequestSnapshotDao().getByDetailIds(detailIds, shopId)
                .associateBy { record -> record.detailId }
        }
        // Parent order ids are deduplicated and limited to positive values before the batch query.
        val orderIds = details.mapNotNull { detail ->
            detail.orderId?.takeIf { id -> id > 0L }
        }.distinct()
        // Orders that come back with a null id are dropped from the map.
        val ordersById = if (orderIds.isEmpty()) {
            emptyMap()
        } else {
            database.orderInfoDao()
                .getByIdsForShop(orderIds, shopId)
                .mapNotNull { order -> order.id?.let { orderId -> orderId to order } }
                .toMap()
        }
        // Details with a null id get no entry, and the value can be null when neither source has a
        // type.
        val persistedOrderTypeByDetailId = details.mapNotNull { detail ->
            val detailId = detail.id ?: return@mapNotNull null
            // Example: a parent order with a blank type and a snapshot typed "DINE_IN" gives
            // "DINE_IN". A parent order with a non-blank type uses its own type.
            val fallbackOrderType = ordersById[detail.orderId]
                ?.orderType
                ?.takeIf { orderType -> orderType.isNotBlank() }
                ?: exactRequestSnapshotsByDetailId[detailId]?.displayOrderType
            detailId to fallbackOrderType
        }.toMap()
        // The context carries the loaded orders, the ids that have an exact snapshot, and the
        // fallback order type per detail.
        return ApprovalQueueSourceContext(
            ordersById,
            exactRequestSnapshotsByDetailId.keys,
            persistedOrderTypeByDetailId,
        )
    }

    private fun clearQueue() {
        queue.clear()
        reliableSnapshotDetailIds.clear()
        // Uses reset on the event store, while refreshCurrentAndCount below calls clear when the
        // queue becomes empty.
        autoOpenEventStore.reset()
        refreshCurrentAndCount()
    }

    /**
     * Keeps _count, _current and the event store in line with the visible part of the queue. It
     * must run after every queue change.
     */
    internal fun refreshCurrentAndCount() {
        // 只统计当前门店的明细
        val visibleDetails = queue.values.filter(::isCurrentShopDetail)
        // The count covers only entries that pass isCurrentShopDetail, so entries of another shop
        // never count.
        _count.value = visibleDetails.size
        // With nothing visible, pending popup events are dropped as well.
        if (visibleDetails.isEmpty()) {
            autoOpenEventStore.clear()
        }
        // 保持当前激活项不变（如果仍在队列中），否则取第一条
        val id = _current.value?.id
        // Example: visible {5, 7} with current 7 keeps 7. After 7 is removed, current becomes
        // whichever visible entry comes first.
        if (id != null && visibleDetails.any { it.id == id }) return
        // ConcurrentHashMap iteration has no defined order, so the first visible entry is not
        // necessarily the oldest one.
        _current.value = visibleDetails.firstOrNull()
    }

    /**
     * Maps the stored display fields to the presentation type used by
     * resolveOrderAuditPresentation.
     */
    private fun OrderAuditRequestSnapshotEntity.toPresentationSnapshot(): OrderAuditPresentationSnapshot =
        OrderAuditPresentationSnapshot(displayOrderType, displayTableName, displayTakeNo)

    /**
     * Serialises projection per (authority shop, order), then schedules H5 automatic approval
     * outside the gate. Only applied or unchanged results schedule it, never retry or ignored.
     */
    internal suspend fun fetchAndSaveOrderDetail(
        database: CoreRoomDatabase,
        orderId: Long,
        pushedContent: String = "",
        notifyPageAfterCommit: Boolean = false,
        writeAuthority: GoodsInventoryWriteAuthority,
        requiresInventoryProjection: Boolean,
        confirmedBackendRead: Boolean = false,
        reconcileAuditConflict: Boolean = false,
        generateKdsNotice: Boolean = false,
        recoverySource: BackendOrderRecoverySource? = null,
        deferredApprovalDetailId: Long? = null,
    ): BackendOrderProjectionResult {
        // A recovery source that is no longer current fails the call before the gate is entered.
        recoverySource?.requireCurrent()
        // The token comes from the recovery source when one is given, otherwise from the current
        // scope. The same token is then used to schedule automatic approval.
        val token = recoverySource?.identity?.token ?: ShopDataScope.captureToken()
        // The key uses the write authority's shop, so the same order id in two shops is projected
        // in parallel.
        val gateKey = writeAuthority.shopId to orderId
        // A second call for the same key waits here until the first one finishes.
        val result = orderRefreshGate.runExclusive(gateKey) {
            fetchAndSaveOrderDetailResult(
                database = database,
                orderId = orderId,
                pushedContent = pushedContent,
                notifyPageAfterCommit = notifyPageAfterCommit,
                writeAuthority = writeAuthority,
                requiresInventoryProjection = requiresInventoryProjection,
                confirmedBackendRead = confirmedBackendRead,
                reconcileAuditConflict = reconcileAuditConflict,
                generateKdsNotice = generateKdsNotice,
                recoverySource = recoverySource,
                deferredApprovalDetailId = deferredApprovalDetailId,
            )
        }
        // Example: an identical replay returns unchanged and still schedules automatic approval. A
        // lost fence returns ignored and schedules nothing.
        if (result.disposition == BackendOrderProjectionDisposition.APPLIED ||
            result.disposition == BackendOrderProjectionDisposition.UNCHANGED
        ) {
            H5AutomaticApprovalCoordinator.schedule(
                database,
                orderId,
                token,
                writeAuthority,
                recoverySource,
            )
        }
        return result
    }

    /**
     * 从后台获取完整订单数据并落库。
     *
     * @param pushedContent 如果 MQTT 推送中包含完整订单JSON，优先使用，避免HTTP请求
     */
    suspend fun fetchAndSaveOrderDetailLocked(
        database: CoreRoomDatabase,
        orderId: Long,
        pushedContent: String,
        notifyPageAfterCommit: Boolean,
        writeAuthority: GoodsInventoryWriteAuthority,
        requiresInventoryProjection: Boolean,
        confirmedBackendRead: Boolean,
        reconcileAuditConflict: Boolean,
        generateKdsNotice: Boolean,
        recoverySource: BackendOrderRecoverySource?,
        deferredApprovalDetailId: Long?
    ): BackendOrderProjectionResult {
        // Every exception except cancellation becomes Result.failure and is classified below, so
        // the caller gets a result value instead of an exception.
        val outcome = try {
            // The projection label allows early returns of a result from deep inside the block.
            Result.success(run projection@{
                recoverySource?.requireCurrent()
                val sourceIdentity = recoverySource?.identity
                // Later checks and writes in this block reuse this token, so a shop switch during
                // the work is detected against it.
                val token = sourceIdentity?.token ?: ShopDataScope.captureToken()
                val shopId = token.shopId
                // 延后发布必须带有真实批次与原来源
                if (deferredApprovalDetailId != null && (deferredApprovalDetailId <= 0L || recoverySource == null)) {
                    // Example: a deferred detail id of 0, or one given without a recovery source,
                    // throws before any network call.
                    throw IllegalArgumentException(
                        "审核取消的延后发布必须保留真实批次与原来源 orderId=$orderId detailId=$deferredApprovalDetailId"
                    )
                }
                // Write authority is checked before any network call, so a device without
                // projection authority does no remote reads.
                requireBackendProjectionAuthorityCurrent(token, writeAuthority, recoverySource)

                // ---- 尝试直接使用 MQTT 推送的完整订单内容（非确认读取时不使用终态推送） ----
                val pushedOrder = when {
                    // A confirmed read parses the pushed text as-is. Otherwise
                    // toCompleteOrderObjectOrNull unwraps it and checks that it is a complete
                    // order. Pushed orders in a terminal status are then dropped unless the read
                    // is confirmed, which makes the order load from the backend instead.
                    confirmedBackendRead && pushedContent.isNotBlank() -> JSONObject.parseObject(pushedContent)
                    else -> pushedContent.toCompleteOrderObjectOrNull(orderId)
                }?.takeIf { json ->
                    confirmedBackendRead ||
                        !OrderLifecycleStatus.requireFromStorageValue(json.getString("orderStatus")).isTerminal()
                }

                // remoteOrder is the single snapshot used for every later decision in this block.
                val remoteOrder: JSONObject
                if (pushedOrder != null) {
                    CoreLogger.i("ApproveQueue", "使用MQTT完整订单内容落库 orderId=$orderId")
                    remoteOrder = pushedOrder
                } else {
                    // The fetch checks the scope and authority again after the network call.
                    remoteOrder = fetchRemoteOrderData(orderId, token, writeAuthority, recoverySource)
                }
                // The recovery source is checked again after a fetch that may have taken time.
                recoverySource?.requireCurrent()
                // Applies to pushed and fetched orders alike: the snapshot's id and deptId must
                // equal the requested order and shop.
                requireOrderSnapshotIdentity(remoteOrder, orderId, shopId)

                // 快照是否带有菜品、套餐或已支付/已退款的支付记录
                val hasSnapshotContent = !remoteOrder.getJSONArray("orderGoodsItems").isNullOrEmpty() ||
                    !remoteOrder.getJSONArray("orderPackageItems").isNullOrEmpty() ||
                    (remoteOrder.getJSONArray("orderPayments") ?: emptyList<Any>()).any { payment ->
                        (payment as? JSONObject)?.getString("payStatus") in setOf("PAID", "REFUND")
                    }
                // Only a remote status equal to VOID's storage value makes this true.
                val isVoid = remoteOrder.getString("orderStatus") == OrderLifecycleStatus.VOID.storageValue
                // A void order is kept as data instead of going down the delete path when it was
                // last changed through the API, is already recorded as retained, or still has
                // goods, packages or paid or refunded payments.
                val retainedVoid = isVoid && (
                    remoteOrder.getString("lastModifySource") == "API" ||
                        RetainedOrderVoidStore.contains(database, shopId, orderId) ||
                        hasSnapshotContent
                    )
                // The local void tombstone already exists and the order is not retained, so there
                // is nothing to apply.
                if (!retainedVoid && OrderVoidStore.isDeleted(database, shopId, orderId)) {
                    return@projection BackendOrderProjectionResult.unchanged("BACKEND_ORDER_ALREADY_VOID")
                }
                // Void orders that are not retained only update the void store and never reach the
                // item, payment or desk projection below.
                if (!retainedVoid && remoteOrder.getString("orderStatus") == OrderLifecycleStatus.VOID.storageValue) {
                    // Runs as a serialized backend mutation. The manager passes itself so the
                    // helper can reach the fence check.
                    ConfirmedLocalMutation.serializeBackend {
                        applyVoidOrderInTransaction(
                            database, generateKdsNotice, orderId, token, shopId, remoteOrder,
                            deferredApprovalDetailId, this, writeAuthority, recoverySource
                        )
                    }
                    // The KDS replay is requested after the transaction commits.
                    if (generateKdsNotice) {
                        KdsOrderNoticeProducer.requestPendingReplay()
                    }
                    // A deferred approval only advances the order revision. The change
                    // notification and the page notification are skipped for it.
                    if (deferredApprovalDetailId != null) {
                        OrderSyncBridge.advanceOrderRevision(listOf(orderId), shopId)
                    } else {
                        OrderSyncBridge.notifyOrderChanged(database, token, orderId)
                        if (notifyPageAfterCommit) {
                            OrderSyncBridge.notifyRemoteOrderImportedListenersOnly(orderId)
                        }
                    }
                    return@projection BackendOrderProjectionResult.applied()
                }

                // A retained void order may exist only as a deleted row, so the lookup includes
                // deleted rows.
                val localOrder = if (retainedVoid) {
                    database.orderInfoDao().getIncludingDeleted(orderId, shopId)
                } else {
                    database.orderInfoDao().getByIdForShop(orderId, shopId)
                }
                require(remoteOrder.getLong("id") == orderId && remoteOrder.getLong("deptId") == shopId) {
                    "H5审核订单不属于当前父订单或店铺"
                }
                // The fee projection is parsed once and later both checked for repair and applied
                // inside the write transaction.
                val feeProjection = BackendOrderFeeProjection.parse(remoteOrder, orderId, shopId)
                val feeProjectionNeedsRepair = feeProjection.needsRepair(database)
                // The canonical digest identifies the snapshot's content. It is compared with the
                // digest stored for the last applied snapshot to spot identical replays.
                val snapshotDigest = BackendOrderProjectionPolicy.canonicalDigest(remoteOrder)
                // Stored under backendSnapshotDigestKey. The write transaction replaces it at its
                // end.
                val storedDigest = database.coreKeyValueDao().getByKey(backendSnapshotDigestKey(shopId, orderId))?.value
                val changePolicy = BackendOrderLocalChangePolicy
                val localRevision = localOrder?.revision
                // Any status change or needed repair marks the projection as changed, and this
                // feeds the local change sequence.
                val projectionChanged = localOrder?.orderStatus != remoteOrder.getString("orderStatus") ||
                    paymentProjectionNeedsRepair(database, orderId, shopId, localOrder) ||
                    deskProjectionNeedsRepair(retainedVoid, database, shopId, localOrder) ||
                    feeProjectionNeedsRepair
                // The local change sequence comes from the local revision, both digests and the
                // change flag, and becomes the revision of the new order row.
                val localChangeSeq = changePolicy.nextSequence(localRevision, storedDigest, snapshotDigest, projectionChanged)
                // Never true for a retained void. The third argument is true when the snapshot
                // came from a fetch or a confirmed read, not from an unconfirmed push.
                val confirmedPosClosure = !retainedVoid && BackendOrderLifecycleRecoveryPolicy.isConfirmedPosClosure(
                    remoteOrder.getString("lastModifySource"),
                    remoteOrder.getString("orderStatus"),
                    pushedOrder == null || confirmedBackendRead
                )
                CoreLogger.i(
                    "ApproveQueue",
                    "后台快照生成本地变更序号 orderId=$orderId backendRevision=${remoteOrder.getInteger("revision")} localChangeSeq=$localChangeSeq"
                )
                // The financial fields are read through a helper and passed into the order row
                // below.
                val financialFields = OrderRemoteSnapshotItems.financialFields(remoteOrder)
                val remoteStatus = remoteOrder.getString("orderStatus")
                // An unrecognised order type fails the projection.
                val orderType = requireNotNull(OrderType.fromValue(remoteOrder.getString("orderType"))) {
                    "完整订单缺少可识别的 orderType orderId=$orderId"
                }

                // A Ref, because the transaction helpers receive this holder and read its current
                // element. The element is replaced through copy below.
                val orderEntityRef = Ref.ObjectRef<OrderInfoEntity>()
                // Positional constructor call, so the argument order must match OrderInfoEntity's
                // declaration. A blank service staff name falls back to the local one.
                // currencyPoint is clamped to 0..3, so a backend 5 becomes 3, and a missing value
                // falls back to the local order and then the formatter default.
                orderEntityRef.element = OrderInfoEntity(
                    remoteOrder.getLong("id"),
                    remoteOrder.getString("orderSn"),
                    remoteOrder.getString("takeNo"),
                    remoteOrder.getString("orderType"),
                    remoteOrder.getString("orderMethod") ?: orderType.toOrderMethod().apiValue,
                    remoteOrder.getString("diningType") ?: orderType.toDiningType().apiValue,
                    OrderRemoteSnapshotItems.localOrderStatus(remoteStatus),
                    remoteOrder.getString("orderSource"),
                    remoteOrder.getLong("vipMemId"),
                    remoteOrder.getString("phone"),
                    remoteOrder.getBigDecimal("totalAmount"),
                    remoteOrder.getBigDecimal("couponAmount"),
                    remoteOrder.getBigDecimal("discountAmount"),
                    remoteOrder.getBigDecimal("payAmount"),
                    remoteOrder.getBigDecimal("eraseAmount"),
                    remoteOrder.getBigDecimal("changeAmount"),
                    remoteOrder.getBigDecimal("actualAmount"),
                    remoteOrder.getString("discountType"),
                    remoteOrder.getBigDecimal("discountValue"),
                    remoteOrder.getBigDecimal("discountDiffAmount"),
                    remoteOrder.getBigDecimal("serviceRate"),
                    remoteOrder.getBigDecimal("serviceFee"),
                    CoreTimeManager.utcDateTimeToStorage(remoteOrder.getString("mealEndTime")),
                    remoteOrder.getString("remark"),
                    remoteOrder.getString("payType"),
                    remoteOrder.getLong("deskRecordId"),
                    remoteOrder.getLong("deskId"),
                    remoteOrder.getLong("deskAreaId"),
                    remoteOrder.getString("taxNo"),
                    remoteOrder.getLong("serviceStaffId"),
                    remoteOrder.getString("serviceStaffName")?.takeUnless { it.isBlank() }
                        ?: localOrder?.serviceStaffName,
                    remoteOrder.getString("additionalFeeItem"),
                    remoteOrder.getString("reason"),
                    remoteOrder.getBigDecimal("settleAmount"),
                    CoreTimeManager.utcDateTimeToStorage(remoteOrder.getString("settleTime")),
                    shopId,
                    localChangeSeq,
                    remoteOrder.getString("createBy"),
                    CoreTimeManager.utcDateTimeToStorage(remoteOrder.getString("createTime")),
                    remoteOrder.getString("updateBy"),
                    CoreTimeManager.utcDateTimeToStorage(remoteOrder.getString("updateTime")),
                    financialFields.orderMode,
                    financialFields.additionalFee,
                    financialFields.taxAmount,
                    financialFields.goodsIncome,
                    financialFields.calculate,
                    remoteOrder.getInteger("currencyPoint")?.coerceIn(0, 3)
                        ?: localOrder?.currencyPoint
                        ?: CoreMoneyFormatter.decimalPlaces(),
                    remoteOrder.getString("currencyCalculation")?.let { ShopCurrencyCalculation.resolve(it).value }
                        ?: if (localOrder != null) {
                            // An existing local order keeps its currency calculation when the
                            // snapshot carries none.
                            localOrder.currencyCalculation
                        } else {
                            // A new order without a backend value takes the formatter's current
                            // calculation.
                            CoreMoneyFormatter.currencyCalculation().value
                        },
                    financialFields.receptionPay,
                    financialFields.billingDate,
                    localOrder?.handoverId,
                    true,
                    remoteOrder.getString("deviceSn"),
                    remoteOrder.getBoolean("autoSettle"),
                    remoteOrder.getLong("settleUserId"),
                    remoteOrder.getString("settleSource"),
                    remoteOrder.getBoolean("locked")
                )
                // A flow config must carry positive ids equal to this order and shop, or the whole
                // projection fails.
                val flowConfig = remoteOrder.getJSONObject("orderFlowConfig")?.let { config ->
                    val configOrderId = requireNotNull(config.getLong("id")?.takeIf { it > 0L }) {
                        "H5审核订单流程配置缺少父订单主键"
                    }
                    val configShopId = requireNotNull(config.getLong("deptId")?.takeIf { it > 0L }) {
                        "H5审核订单流程配置缺少店铺主键"
                    }
                    // The config row is keyed by the parent order id.
                    require(configOrderId == orderId && configShopId == shopId) {
                        "H5审核订单流程配置不属于当前店铺或父订单"
                    }
                    OrderFlowConfigEntity(
                        configOrderId,
                        config.getString("orderType"),
                        config.getString("payModel"),
                        config.getBoolean("autoSettle"),
                        config.getInteger("payTimeoutMin"),
                        config.getString("createBy"),
                        CoreTimeManager.utcDateTimeToStorage(config.getString("createTime")),
                        config.getBoolean("autoReceiving"),
                        configShopId
                    )
                }
                // The detail rows are parsed with the order and shop checked.
                val details = OrderRemoteSnapshotItems.details(remoteOrder, orderId, shopId)

                // The backend's detail ids. Goods and package rows must point at one of them, as
                // checked in requireBackendSnapshotChildStructure and in the write block.
                val remoteDetailIds = details.mapNotNull { it.id }.toSet()
                // Local details keyed by id are compared with the backend's to find changed
                // terminal approvals.
                val localDetails = database.orderInfoDetailDao().getByOrderId(orderId, shopId).associateBy { it.id }
                // 本地与后台都已是终态、但审核结果不同的明细
                val terminalApprovalChanges = details.filter { remote ->
                    val local = localDetails[remote.id]
                    (pushedOrder == null || confirmedBackendRead) &&
                        OrderApprovalStatus.fromValue(remote.approveStatus)?.isTerminal == true &&
                        OrderApprovalStatus.fromValue(local?.approveStatus)?.isTerminal == true &&
                        local?.approveStatus != remote.approveStatus
                }
                // A terminal approval that changed, such as PASS becoming REFUSE, forces the full
                // lifecycle guard. This makes the decision ignore the stored digest.
                val auditConflict = reconcileAuditConflict || terminalApprovalChanges.isNotEmpty()
                // REFUSE to PASS is handled apart: it is passed on so the local REFUSE status is
                // hidden from the revision decision.
                val refusedNowPassed = terminalApprovalChanges.any { remote ->
                    localDetails[remote.id]?.approveStatus == "REFUSE" && remote.approveStatus == "PASS"
                }

                val deskRecordId = orderEntityRef.element.deskRecordId
                // A desk record id that is present must be positive. Zero or negative ids fail the
                // projection.
                require(deskRecordId == null || deskRecordId > 0L) {
                    "完整订单包含无效开桌记录主键 orderId=$orderId"
                }
                // Fetched only for orders that are not retained voids. The request is keyed by
                // order id and blocks this IO thread, so the scope and authority are checked again
                // afterwards.
                val deskRecord: DeskRecordEntity? = deskRecordId?.takeIf { !retainedVoid && it > 0L }?.let { recordId ->
                    val body = apiService.fetchDeskRecord(orderId).blockingGet().string()
                    ShopDataScope.requireUnchanged(token)
                    requireBackendProjectionAuthorityCurrent(token, writeAuthority, recoverySource)
                    val recordJson = requireNotNull(CoreResponseBodyParser.requireSuccess(body).body.getJSONObject("data")) {
                        "完整订单响应缺少开桌记录 orderId=$orderId recordId=$recordId"
                    }
                    val record = OrderRemoteSnapshotItems.deskRecord(
                        recordJson, recordId, shopId, orderEntityRef.element.orderType
                    )
                    // A desk id of zero or less is treated as no parent desk.
                    val parentDeskId = record.deskId?.takeIf { it > 0L }
                    // A dine-in order must have a parent desk on its desk record.
                    require(!(orderType == OrderType.DINE_IN && parentDeskId == null)) {
                        "完整订单开桌记录缺少父桌台 recordId=$recordId"
                    }
                    // When both the order and the record name a desk, they must name the same one.
                    require(
                        !(parentDeskId != null && orderEntityRef.element.deskId != null &&
                            orderEntityRef.element.deskId != parentDeskId)
                    ) {
                        "完整订单主表与开桌记录父桌台冲突 orderId=$orderId recordId=$recordId"
                    }
                    record
                }
                // Dine-in orders without a desk record fail, except for retained voids, which
                // never fetch one.
                require(retainedVoid || orderType != OrderType.DINE_IN || deskRecord != null) {
                    "堂食完整订单缺少开桌记录 orderId=$orderId"
                }
                orderEntityRef.element = orderEntityRef.element.copy(
                    orderStatus = OrderRemoteSnapshotItems.localOrderStatus(remoteStatus)
                )
                // Missing goods or package arrays fail the projection. An empty array is accepted.
                val goodsArray = requireNotNull(OrderRemoteSnapshotItems.goods(remoteOrder)) {
                    "完整订单响应缺少菜品子表 orderId=$orderId"
                }
                val packageArray = requireNotNull(OrderRemoteSnapshotItems.packages(remoteOrder)) {
                    "完整订单响应缺少套餐子表 orderId=$orderId"
                }
                // The payments array may arrive under either key, and a snapshot without either
                // fails.
                val paymentArray = remoteOrder.getJSONArray("orderPayments")
                    ?: remoteOrder.getJSONArray("payments")
                    ?: error("完整订单响应缺少支付子表 orderId=$orderId")
                // All child rows are validated before any payment parsing or database write.
                requireBackendSnapshotChildStructure(orderId, shopId, remoteDetailIds, goodsArray, packageArray, paymentArray)
                // Payments become entities keyed to this order and shop.
                val payments = parseBackendPayments(paymentArray, orderId, shopId)
                // The local status came from OrderRemoteSnapshotItems.localOrderStatus, and !!
                // fails the projection if it does not map to a lifecycle status.
                val remoteLifecycleStatus = OrderLifecycleStatus.fromStorageValue(orderEntityRef.element.orderStatus)!!

                // Retained voids and confirmed POS closures never project inventory. Otherwise the
                // caller's flag is used, and when it is false the policy decides.
                val inventoryProjectionRequired = if (retainedVoid || confirmedPosClosure) {
                    false
                } else if (!requiresInventoryProjection) {
                    // Local goods and packages are read only for the policy path.
                    val localGoods = database.orderGoodsItemDao().getByOrderId(orderId, shopId)
                    val localPackages = database.orderPackageItemDao().getByOrderId(orderId, shopId)
                    // Frozen item snapshots, local or incoming, or a stock shape equal to the
                    // stored one, count as items that did not change.
                    val itemsFrozenOrUnchanged = OrderItemSnapshotFreezePolicy.isFrozen(localOrder) ||
                        OrderItemSnapshotFreezePolicy.isFrozen(orderEntityRef.element) ||
                        BackendOrderProjectionPolicy.isPaymentReconciliationStockShapeUnchanged(
                            localGoods, localPackages, goodsArray, packageArray
                        )
                    // The policy compares the local and remote lifecycles. A new order uses the
                    // remote status for both.
                    BackendOrderProjectionPolicy.requiresInventoryForUnclassifiedUpdate(
                        localOrder != null,
                        localOrder?.let { OrderLifecycleStatus.fromStorageValue(it.orderStatus) } ?: remoteLifecycleStatus,
                        remoteLifecycleStatus,
                        itemsFrozenOrUnchanged
                    )
                } else {
                    // The caller asked for inventory projection, so it is done.
                    requiresInventoryProjection
                }

                // The order's pay type is rebuilt from the parsed payments, not taken from the
                // snapshot field.
                orderEntityRef.element = orderEntityRef.element.copy(
                    payType = OrderPaymentSummaryPolicy.aggregatePayTypes(payments)
                )
                // Read once outside the transactions. It sets the KDS process of items that have
                // no local state yet.
                val initialKdsProcess = OrderInitialKdsProcessPolicy.resolve(
                    KdsSystemWorkRegistry.readSummary(CoreDatabaseManager.applicationContext).responsibilities
                )

                // 事务内只判定同版本快照的处理方式
                val sameRevisionDecision = Ref.ObjectRef<BackendSameRevisionDecision?>()
                // The first transaction only decides, so replays and stale snapshots are turned
                // away before any order data is written.
                database.runInTransaction(Runnable {
                    preflightRevisionDecisionInTransaction(
                        token, retainedVoid, database, orderId, shopId, this, sameRevisionDecision,
                        snapshotDigest, orderEntityRef, payments, writeAuthority, recoverySource,
                        auditConflict, feeProjection, refusedNowPassed
                    )
                })
                // The second transaction decides again on fresh data. This first decision only
                // stops work early.
                when (requireNotNull(sameRevisionDecision.element)) {
                    BackendSameRevisionDecision.IGNORE_STALE ->
                        return@projection BackendOrderProjectionResult.unchanged("BACKEND_ORDER_STALE_REVISION")
                    // An identical replay still asks for desk view and desk mutation publication.
                    BackendSameRevisionDecision.UNCHANGED -> {
                        DeskViewPublicationStore.request(database, token)
                        DeskMutationPublicationStore.request(database, token)
                        return@projection BackendOrderProjectionResult.unchanged("BACKEND_ORDER_IDENTICAL_REPLAY")
                    }
                    // Every apply decision checks the authority again before the write
                    // transaction.
                    BackendSameRevisionDecision.APPLY_NEW,
                    BackendSameRevisionDecision.APPLY_NEWER,
                    BackendSameRevisionDecision.APPLY_REFRESH ->
                        requireBackendProjectionAuthorityCurrent(token, writeAuthority, recoverySource)
                }
                // The order's shop must be in the current scope. A mismatch throws instead of
                // returning ignored.
                if (!ShopDataScope.contains(orderEntityRef.element.deptId)) {
                    CoreLogger.w(
                        "ApproveQueue",
                        "拒绝跨店审核订单 orderId=$orderId currentShopId=${ShopDataScope.currentShopIdOrNull()} remoteShopId=${orderEntityRef.element.deptId}"
                    )
                    throw IllegalArgumentException(
                        "后台订单店铺不匹配 orderId=$orderId remoteShopId=${orderEntityRef.element.deptId}"
                    )
                }
                ShopDataScope.requireUnchanged(token)

                // Out flags that the write transaction fills in, read after commit to choose
                // follow-up work.
                val projectionCommitted = Ref.BooleanRef()
                val settlementReached = Ref.BooleanRef()
                // Only a terminal snapshot that was fetched or confirmed is treated as a backend
                // closure repair.
                val terminalSnapshot = (pushedOrder == null || confirmedBackendRead) && remoteLifecycleStatus.isTerminal()
                // Set to a desk id when the write block frees a desk during closure repair. When
                // it is set, the post-settlement auto clear below is skipped.
                val autoClearBlocker = Ref.ObjectRef<Long?>()
                val deskViewChanged = Ref.BooleanRef()
                val committedDecision = Ref.ObjectRef<BackendSameRevisionDecision?>()
                ConfirmedLocalMutation.serializeBackend {
                    // Arguments are passed by position. localChangeSeq arrives as
                    // authoritativeRevision and remoteDetailIds as incomingGoodsIds, so the
                    // parameter names do not follow the values they carry.
                    runOrderDetailTransaction(
                        database, token, generateKdsNotice, orderId, confirmedPosClosure, shopId,
                        retainedVoid, localOrder, this, committedDecision, snapshotDigest, orderEntityRef,
                        localChangeSeq, writeAuthority, recoverySource, payments, inventoryProjectionRequired,
                        goodsArray, packageArray, deskRecord, projectionCommitted, settlementReached,
                        feeProjection, flowConfig, details, pushedOrder, confirmedBackendRead,
                        remoteLifecycleStatus, terminalSnapshot, auditConflict, deferredApprovalDetailId,
                        refusedNowPassed, orderType, deskViewChanged, autoClearBlocker, remoteDetailIds,
                        initialKdsProcess
                    )
                }
                // A shop switch during the transaction throws here, before any post-commit work.
                ShopDataScope.requireUnchanged(token)
                // The flag is set only after the write block passes its decision. False means it
                // returned early as stale or identical.
                if (!projectionCommitted.element) {
                    return@projection when (committedDecision.element) {
                        BackendSameRevisionDecision.IGNORE_STALE ->
                            BackendOrderProjectionResult.unchanged("BACKEND_ORDER_STALE_REVISION")
                        BackendSameRevisionDecision.UNCHANGED ->
                            BackendOrderProjectionResult.unchanged("BACKEND_ORDER_IDENTICAL_REPLAY")
                        else -> error("后台事务没有可提交的投影结果 orderId=$orderId decision=${committedDecision.element}")
                    }
                }
                // The KDS notices staged in the transaction are replayed only after commit.
                if (generateKdsNotice) {
                    KdsOrderNoticeProducer.requestPendingReplay()
                }
                // Publication is requested only when the transaction recorded a desk change.
                if (deskViewChanged.element) {
                    DeskViewPublicationStore.request(database, token)
                    DeskMutationPublicationStore.request(database, token)
                }

                // 回写审核展示失败只记录日志，不影响已提交的投影
                try {
                    // The snapshot backfill runs after commit, with the recovery source check as
                    // its origin validation.
                    backfillPendingApprovalSnapshotsFromCommittedOrder(database, orderId, token) {
                        recoverySource?.requireCurrent()
                    }
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    CoreLogger.e("ApproveQueue", "后台完整订单回写审核展示失败 orderId=$orderId", e)
                }
                // Post-settlement table clearing runs only when the order reached SETTLE and no
                // desk was already freed by closure repair.
                if (settlementReached.element && autoClearBlocker.element == null) {
                    AutoTableClearCoordinator.applyPostSettlementPolicyAsync(
                        CoreDatabaseManager.applicationContext, database, orderId, token
                    )
                }
                // A deferred approval only advances the revision, and the page notification at the
                // end is also skipped for it.
                if (deferredApprovalDetailId != null) {
                    OrderSyncBridge.advanceOrderRevision(listOf(orderId), token.shopId)
                } else {
                    OrderSyncBridge.notifyOrderChanged(database, token, orderId)
                }
                // Inventory is reported for every applied projection except a retained void.
                if (!retainedVoid) {
                    GoodsInventoryReportManager.dispatchAndReportInventoryChangedAsync(
                        database, "backend_order_projection", token
                    )
                }
                if (notifyPageAfterCommit && deferredApprovalDetailId == null) {
                    OrderSyncBridge.notifyRemoteOrderImportedListenersOnly(orderId)
                }
                CoreLogger.i("ApproveQueue", "后台订单数据落库完成 orderId=$orderId")
                BackendOrderProjectionResult.applied()
            })
        } catch (e: Throwable) {
            // Cancellation always propagates instead of becoming a failure result.
            if (e is CancellationException) throw e
            Result.failure(e)
        }
        // Failures are logged here once and classified by type.
        return outcome.getOrElse { e ->
            if (e is CancellationException) throw e
            // A retry exception is logged as a warning with its code. Any other failure is logged
            // at error level.
            if (e is BackendProjectionRetryException) {
                CoreLogger.w("ApproveQueue", "后台订单投影等待重试 orderId=$orderId code=${e.code}")
            } else {
                CoreLogger.e("ApproveQueue", "后台订单数据投影失败 orderId=$orderId", e)
            }
            // The caller gets retry or ignored instead of an exception.
            classifyBackendProjectionFailure(e)
        }
    }

    /**
     * Writes a void order as a single transaction with empty items and payments. The stored
     * revision never goes backwards, KDS differences are staged with CANCEL_ORDER, and the pending
     * rows and the fence are checked before commit.
     */
    private fun applyVoidOrderInTransaction(
        db: CoreRoomDatabase,
        generateKdsNotice: Boolean,
        id: Long,
        shopToken: ShopDataScopeToken,
        shopId: Long,
        original: JSONObject,
        operationTail: Long?,
        manager: OrderApproveQueueManager,
        writeAuthority: GoodsInventoryWriteAuthority,
        recoverySource: BackendOrderRecoverySource?
    ) {
        // Exceptions thrown inside runInTransaction roll back every write in this block.
        db.runInTransaction {
            // The KDS baseline is captured before any write so that stageBackendDifference can
            // compare the state before and after.
            val baseline = if (generateKdsNotice) {
                KdsOrderNoticeProducer.captureBackendBaseline(db, id, shopToken)
            } else {
                null
            }
            // The pending local projection rows are captured first and checked near the end. If
            // they changed in between, the whole transaction fails.
            val pending = ConfirmedLocalMutation.captureOrderProjectionPendingRows(db, shopToken)
            val persisted = db.orderInfoDao().getByIdForShop(
                id = id,
                shopId = shopId
            )
            // The void bundle is built from the backend JSON, not from the stored row.
            val authoritativeInfo = OrderInfoJsonCodec.decode(original)
            // Never move the stored revision backwards.
            val protectedRevision = maxOf(
                authoritativeInfo.revision ?: 0,
                persisted?.revision ?: 0
            )
            // Example: backend revision 4 with a local revision of 6 stores 6, and the
            // acknowledgement records 6.
            OrderVoidStore.applyRemoteInCurrentTransaction(
                database = db,
                bundle = OrderSyncBundle(
                    order = authoritativeInfo.copy(revision = protectedRevision),
                    items = emptyList(),
                    payments = emptyList(),
                    processPersistence = OrderProcessPersistenceSnapshot(
                        backendAcknowledgements = listOf(
                            OrderBackendAcknowledgementEntity(
                                deptId = shopId,
                                orderId = id,
                                revision = protectedRevision.toLong(),
                                confirmedAtMillis = System.currentTimeMillis()
                            )
                        )
                    )
                ),
                token = shopToken
            )
            if (generateKdsNotice) {
                KdsOrderNoticeProducer.stageBackendDifference(
                    db = db,
                    before = baseline,
                    orderId = id,
                    eventId = "h5_kds_void_$id",
                    token = shopToken,
                    removalAction = KdsNoticeAction.CANCEL_ORDER
                )
            }
            // The check comes after all writes, so a concurrent change to the pending rows rolls
            // them back.
            pending.requireUnchanged()
            // Only for a deferred approval: its detail's approval-terminal-published flag is
            // cleared in the same transaction.
            operationTail?.let { detailId ->
                db.orderInfoDetailDao().clearApprovalTerminalPublished(
                    id = detailId,
                    shopId = shopId
                )
            }
            // The fence is checked last, inside the transaction, so a lost fence discards the void
            // write.
            manager.requireBackendProjectionFenceInCurrentTransaction(
                writeAuthority = writeAuthority,
                recoverySource = recoverySource
            )
            ShopDataScope.requireUnchanged(shopToken)
        }
    }

    /**
     * Reports whether a terminal local order's stored actual amount disagrees with the amount
     * projected from its stored payments.
     */
    private fun paymentProjectionNeedsRepair(
        db: CoreRoomDatabase,
        id: Long,
        shopId: Long,
        persisted: OrderInfoEntity?
    ): Boolean {
        // With no local order there is nothing to repair.
        persisted ?: return false
        // Open orders are never repaired this way.
        if (!OrderLifecycleStatus.fromStorageValue(persisted.orderStatus).isTerminal()) return false
        // A null projection means the payments give no amount, so no repair is needed.
        val projection = OrderPaymentSummaryPolicy.projectedActualAmount(
            storedActual = persisted.actualAmount,
            payments = db.orderPaymentDao().getByOrderId(id, shopId)
        ) ?: return false
        // compareTo ignores scale: 10.0 and 10.00 count as equal, while a stored null always needs
        // repair.
        return persisted.actualAmount == null ||
            projection.compareTo(persisted.actualAmount) != 0
    }

    /**
     * Reports whether merging the stored desk record with itself, given the current related
     * orders, would change it. Such a change means the stored desk projection is behind.
     */
    private fun deskProjectionNeedsRepair(
        existingVoid: Boolean,
        db: CoreRoomDatabase,
        shopId: Long,
        persisted: OrderInfoEntity?
    ): Boolean {
        // Retained void orders never trigger a desk repair.
        if (existingVoid) {
            return false
        }
        // Orders without a desk record, or whose record is missing in this shop, need no repair.
        val deskId = persisted?.deskRecordId ?: return false
        val desk = db.deskRecordDao().getById(deskId, shopId) ?: return false
        // Desks already released, or marked EMPTY or TO_BE_CLEANED, are left alone.
        if (desk.status == false || desk.deskFlowStatus in setOf("EMPTY", "TO_BE_CLEANED")) {
            return false
        }
        // The settlement state is judged over every order on the same desk record.
        val orders = db.orderInfoDao().getByDeskRecordId(deskId, shopId)
        // Example: every related order is settled but the stored record is still occupied. The
        // merge changes the record, so this returns true.
        val repaired = OrderRemoteSnapshotItems.mergeDeskRecord(
            existing = desk,
            incoming = desk,
            allDeskOrdersSettled = OrderSettlementProgressPolicy.canEnterPostSettlementCleanup(
                orders.map(OrderInfoEntity::orderStatus)
            ),
            settledAt = persisted.settleTime,
            relatedOrders = orders
        )
        // Data-class equality, so any changed field counts.
        return repaired != desk
    }

    /**
     * Runs inside the first transaction and only sets the revision decision. For apply decisions
     * it also validates the payments. Nothing is written here.
     */
    private fun preflightRevisionDecisionInTransaction(
        shopToken: ShopDataScopeToken,
        existingVoid: Boolean,
        db: CoreRoomDatabase,
        id: Long,
        shopId: Long,
        manager: OrderApproveQueueManager,
        backendDecision: Ref.ObjectRef<BackendSameRevisionDecision?>,
        digest: String,
        incomingInfo: Ref.ObjectRef<OrderInfoEntity>,
        payments: List<OrderPaymentEntity>,
        writeAuthority: GoodsInventoryWriteAuthority,
        recoverySource: BackendOrderRecoverySource?,
        requireFullLifecycleGuard: Boolean,
        backendFees: BackendOrderFeeProjection,
        repairRejectedLifecycle: Boolean
    ) {
        // The shop is checked both at the start and at the end of the transaction.
        ShopDataScope.requireUnchanged(shopToken)
        // A retained void may exist only as a deleted row, so the lookup includes deleted rows.
        val persisted = if (existingVoid) {
            db.orderInfoDao().getIncludingDeleted(
                id = id,
                shopId = shopId
            )
        } else {
            db.orderInfoDao().getByIdForShop(
                id = id,
                shopId = shopId
            )
        }
        // The stored digest of the last applied snapshot for this order and shop.
        val recordedDigest = db.coreKeyValueDao().getByKey(
            manager.backendSnapshotDigestKey(shopId, id)
        )?.value
        // A projection that needs repair ignores the recorded digest so the snapshot is applied again.
        backendDecision.element = BackendOrderProjectionPolicy.decideSnapshot(
            storedDigest = if (requireFullLifecycleGuard ||
                paymentProjectionNeedsRepair(db, id, shopId, persisted) ||
                deskProjectionNeedsRepair(existingVoid, db, shopId, persisted) ||
                backendFees.needsRepair(db)
            ) {
                null
            } else {
                recordedDigest
            },
            incomingDigest = digest,
            localOrderExists = persisted != null,
            localStatus = persisted?.orderStatus.takeUnless {
                repairRejectedLifecycle &&
                    it == OrderLifecycleStatus.REFUSE.storageValue
            },
            incomingStatus = incomingInfo.element!!.orderStatus
        )
        // Only decisions that will write run the payment validation.
        if (
            BackendOrderProjectionPolicy.requiresApplicationGuards(
                requireNotNull(backendDecision.element)
            )
        ) {
            // Its return value is not used here. The call fails for payments without a positive id
            // or with an unknown status, which rejects the snapshot in the first transaction.
            manager.normalizeBackendPaymentAuditFactsInCurrentTransaction(
                db,
                payments,
                shopId,
                id
            )
        }
        // The fence is checked inside this transaction too, so a lost fence ends the projection
        // before the write transaction.
        manager.requireBackendProjectionFenceInCurrentTransaction(
            writeAuthority = writeAuthority,
            recoverySource = recoverySource
        )
        ShopDataScope.requireUnchanged(shopToken)
    }

    /**
     * Runs the whole projection block in one Room transaction, so an exception anywhere rolls back
     * every write. The arguments are forwarded unchanged by position, under the block's own
     * parameter names.
     */
    private fun runOrderDetailTransaction(
        db: CoreRoomDatabase,
        shopToken: ShopDataScopeToken,
        generateKdsNotice: Boolean,
        id: Long,
        terminalConfirmedPosWaiter: Boolean,
        shopId: Long,
        existingVoid: Boolean,
        persisted: OrderInfoEntity?,
        manager: OrderApproveQueueManager,
        backendDecision: Ref.ObjectRef<BackendSameRevisionDecision?>,
        digest: String,
        incomingInfo: Ref.ObjectRef<OrderInfoEntity>,
        authoritativeRevision: Int,
        writeAuthority: GoodsInventoryWriteAuthority,
        recoverySource: BackendOrderRecoverySource?,
        incomingPayments: List<OrderPaymentEntity>,
        addOrderDetail: Boolean,
        merchandises: JSONArray,
        packageArr: JSONArray,
        persistedDeskRecord: DeskRecordEntity?,
        revisionApplied: Ref.BooleanRef,
        successTipApproved: Ref.BooleanRef,
        backendFees: BackendOrderFeeProjection,
        releasedFlow: OrderFlowConfigEntity?,
        incomingDetails: List<OrderInfoDetailEntity>,
        originObject: JSONObject?,
        usedReceiptEvidence: Boolean,
        incomingLifecycle: OrderLifecycleStatus,
        pinnedWaitingPoster: Boolean,
        requireFullLifecycleGuard: Boolean,
        terminalReceiptTailCapability: Long?,
        repairRejectedLifecycle: Boolean,
        incomingOrderType: OrderType,
        deskOccupancyApplied: Ref.BooleanRef,
        deskIdForFlowState: Ref.ObjectRef<Long?>,
        incomingGoodsIds: Set<Long>,
        capturedGoodsProcess: OrderGoodsKdsProcess
    ) {
        db.runInTransaction {
            // The parameter names change again here. For example terminalConfirmedPosWaiter
            // becomes confirmedSettlementSource and deskIdForFlowState becomes
            // recoveredIdleDeskId, so follow positions rather than names when tracing a value.
            fetchAndSaveOrderDetailLockedBlock(
                shopToken,
                generateKdsNotice,
                db,
                id,
                terminalConfirmedPosWaiter,
                shopId,
                existingVoid,
                persisted,
                backendDecision,
                digest,
                incomingInfo,
                authoritativeRevision,
                writeAuthority,
                recoverySource,
                incomingPayments,
                addOrderDetail,
                merchandises,
                packageArr,
                persistedDeskRecord,
                revisionApplied,
                successTipApproved,
                backendFees,
                releasedFlow,
                incomingDetails,
                originObject,
                usedReceiptEvidence,
                incomingLifecycle,
                pinnedWaitingPoster,
                requireFullLifecycleGuard,
                terminalReceiptTailCapability,
                repairRejectedLifecycle,
                incomingOrderType,
                deskOccupancyApplied,
                deskIdForFlowState,
                incomingGoodsIds,
                capturedGoodsProcess
            )
        }
    }

    /**
     * 在当前事务内把后台订单快照投影到本地订单、明细、商品、套餐、支付、餐台和通知记录。
     */
    private fun fetchAndSaveOrderDetailLockedBlock(
        shopToken: ShopDataScopeToken,
        generateKdsNotice: Boolean,
        db: CoreRoomDatabase,
        parentOrderId: Long,
        confirmedSettlementSource: Boolean,
        currentShopId: Long,
        retainedVoidSource: Boolean,
        localOrderSnapshot: OrderInfoEntity?,
        sameRevisionDecision: Ref.ObjectRef<BackendSameRevisionDecision?>,
        remoteSnapshotDigest: String,
        remoteOrderSnapshot: Ref.ObjectRef<OrderInfoEntity>,
        remoteProjectionRevision: Int,
        projectionFenceWriteAuthority: GoodsInventoryWriteAuthority,
        projectionFenceRecoverySource: BackendOrderRecoverySource?,
        remotePayments: List<OrderPaymentEntity>,
        affectsGoodsInventory: Boolean,
        requestedGoodsItems: JSONArray,
        requestedPackageItems: JSONArray,
        answeredCurrentDesk: DeskRecordEntity?,
        projectionPublication: Ref.BooleanRef,
        settledOrderApplied: Ref.BooleanRef,
        remoteFees: BackendOrderFeeProjection,
        fetchedConfig: OrderFlowConfigEntity?,
        remoteDetails: List<OrderInfoDetailEntity>,
        orderPushedNews: JSONObject?,
        backendIncludedAllDetails: Boolean,
        requestedLifecycle: OrderLifecycleStatus,
        repairingBackendClosureProjection: Boolean,
        repairingAuditSnapshot: Boolean,
        settlementApprovalDetailId: Long?,
        updateFailedLifecycle: Boolean,
        remoteOrderType: OrderType,
        deskPublicationRecorded: Ref.BooleanRef,
        recoveredIdleDeskId: Ref.ObjectRef<Long?>,
        backendConfirmedDetailIds: Set<Long>,
        initialGoodsKdsProcess: OrderGoodsKdsProcess
    ) {
        // The shop scope is checked before any read or write in this transaction.
        ShopDataScope.requireUnchanged(shopToken)
        // Captured before any write so that the KDS difference staged at the end compares the
        // order before and after.
        val kdsNoticeBaseline: KdsOrderNoticeBaseline? = if (generateKdsNotice) {
            KdsOrderNoticeProducer.captureBackendBaseline(db, parentOrderId, shopToken)
        } else {
            null
        }
        // A confirmed POS closure must not run while a local order report is still pending for
        // this order.
        if (confirmedSettlementSource) {
            ConfirmedLocalMutation.requireNoPendingOrderReport(db, currentShopId, parentOrderId)
        }
        // Read again inside the transaction. Retained voids include deleted rows, as in the read
        // outside.
        val currentOrderSnapshot = if (retainedVoidSource) {
            db.orderInfoDao().getIncludingDeleted(parentOrderId, currentShopId)
        } else {
            db.orderInfoDao().getByIdForShop(parentOrderId, currentShopId)
        }
        // Optimistic check against the row read before the network call. Example: local revision 5
        // read earlier but 6 now throws a retry exception, and nothing is written.
        if (currentOrderSnapshot?.revision != localOrderSnapshot?.revision ||
            currentOrderSnapshot?.orderStatus != localOrderSnapshot?.orderStatus
        ) {
            throw BackendProjectionRetryException("BACKEND_ORDER_LOCAL_CHANGED_DURING_FETCH")
        }
        // The stored digest is read again here, so the decision uses data inside this transaction.
        val localSnapshotDigest = db
            .coreKeyValueDao()
            .getByKey(backendSnapshotDigestKey(currentShopId, parentOrderId))
            ?.value
        // 本地投影需要修复时不信任已存摘要，强制重新落库。
        val digestKnownForProjection =
            if (
                repairingAuditSnapshot ||
                paymentProjectionNeedsRepair(
                    db,
                    parentOrderId,
                    currentShopId,
                    currentOrderSnapshot
                ) ||
                deskProjectionNeedsRepair(
                    retainedVoidSource,
                    db,
                    currentShopId,
                    currentOrderSnapshot
                ) ||
                remoteFees.needsRepair(db)
            ) {
                null
            } else {
                localSnapshotDigest
            }
        // Only whether a local row exists is passed on. Its revision number is not.
        val localRevisionKnownForProjection = currentOrderSnapshot != null
        // When a REFUSE is turning into PASS, the local REFUSE status is hidden from the decision.
        val currentLifecycleForProjection = if (
            updateFailedLifecycle &&
            currentOrderSnapshot?.orderStatus == OrderLifecycleStatus.REFUSE.storageValue
        ) {
            null
        } else {
            currentOrderSnapshot?.orderStatus
        }

        // This is the binding decision. It can differ from the preflight if the data changed
        // between the two transactions.
        sameRevisionDecision.element = BackendOrderProjectionPolicy.decideSnapshot(
            storedDigest = digestKnownForProjection,
            incomingDigest = remoteSnapshotDigest,
            localOrderExists = localRevisionKnownForProjection,
            localStatus = currentLifecycleForProjection,
            incomingStatus = remoteOrderSnapshot.element.orderStatus
        )
        // A missing decision is a programming error, not a retry. IGNORE_STALE and
        // UNCHANGED write no order data, but the projection fence is still checked inside this
        // transaction.
        when (sameRevisionDecision.element) {
            // error throws IllegalStateException, which the caller classifies like any other
            // failure rather than as a retry exception.
            null -> error("后台订单最终 revision 裁决缺失")
            BackendSameRevisionDecision.IGNORE_STALE -> {
                CoreLogger.i(
                    "ApproveQueue",
                    "忽略重开已结束订单的后台快照 orderId=$parentOrderId " +
                        "incomingProjectionRevision=$remoteProjectionRevision " +
                        "localRevision=${currentOrderSnapshot?.revision}"
                )
                requireBackendProjectionFenceInCurrentTransaction(
                    projectionFenceWriteAuthority,
                    projectionFenceRecoverySource
                )
                return
            }
            BackendSameRevisionDecision.UNCHANGED -> {
                requireBackendProjectionFenceInCurrentTransaction(
                    projectionFenceWriteAuthority,
                    projectionFenceRecoverySource
                )
                return
            }
            else -> Unit
        }

        // The current payments are read before the new ones are normalised, for the regression
        // guard below.
        val currentPayments = db.orderPaymentDao().getByOrderId(parentOrderId, currentShopId)
        // The normalised incoming payments carry over local fields and any durable collection
        // identity.
        val normalizedPayments = normalizeBackendPaymentAuditFactsInCurrentTransaction(
            database = db,
            payments = remotePayments,
            shopId = currentShopId,
            orderId = parentOrderId
        )
        // The transaction records are loaded only when local payments exist.
        val currentPaymentIds = currentPayments.mapNotNull { it.id }
        val currentPaymentTransactions = if (currentPaymentIds.isEmpty()) {
            emptyList()
        } else {
            db.orderPaymentTransactionDao().getByPaymentIds(currentPaymentIds, currentShopId)
        }
        val currentGoods = db.orderGoodsItemDao().getByOrderId(parentOrderId, currentShopId)
        val currentPackages = db.orderPackageItemDao().getByOrderId(parentOrderId, currentShopId)
        // Retained voids skip inventory. For other orders, a missing consumption record is built
        // from the current state and saved, so one exists before the projection is applied.
        val existingInventoryProjection =
            if (retainedVoidSource) {
                null
            } else {
                OrderInventoryConsumptionStore.read(db, currentShopId, parentOrderId)
            }
        // This runs before the order rows are replaced, so the saved consumption reflects the
        // state before the projection.
        if (!retainedVoidSource && existingInventoryProjection == null) {
            OrderInventoryConsumptionStore.saveInTransaction(
                database = db,
                shopId = currentShopId,
                orderId = parentOrderId,
                consumption = BackendOrderInventoryConsumption.calculate(
                    database = db,
                    order = currentOrderSnapshot,
                    details = db
                        .orderInfoDetailDao()
                        .getByOrderId(parentOrderId, currentShopId)
                        .associate { requireNotNull(it.id) to it.approveStatus },
                    goods = currentGoods,
                    packages = currentPackages,
                    token = shopToken
                )
            )
        }
        // Frozen local items, or frozen incoming items on an order that is not a retained void,
        // mean only changed item rows are written and no rows are deleted.
        val externalPropertyItemOwnership = OrderItemSnapshotFreezePolicy.isFrozen(currentOrderSnapshot) ||
            (!retainedVoidSource && OrderItemSnapshotFreezePolicy.isFrozen(remoteOrderSnapshot.element))
        // Without inventory projection, frozen items or a confirmed settlement, the goods and
        // package shape must match the stored one, or the projection fails.
        if (
            !retainedVoidSource &&
            !affectsGoodsInventory &&
            !externalPropertyItemOwnership &&
            !confirmedSettlementSource
        ) {
            BackendOrderProjectionPolicy.requirePaymentReconciliationStockShapeUnchanged(
                localGoods = currentGoods,
                localPackages = currentPackages,
                incomingGoods = requestedGoodsItems,
                incomingPackages = requestedPackageItems
            )
        }
        // The local lifecycle falls back to the incoming one when no local row exists or when a
        // local REFUSE is hidden.
        val currentLifecycle = currentOrderSnapshot
            ?.takeUnless {
                updateFailedLifecycle && it.orderStatus == OrderLifecycleStatus.REFUSE.storageValue
            }
            ?.let { OrderLifecycleStatus.fromStorageValue(it.orderStatus) }
            ?: OrderLifecycleStatus.fromStorageValue(remoteOrderSnapshot.element.orderStatus)
        // The guard blocks snapshots that would move the lifecycle or the payment facts backwards.
        OrderFinancialSnapshotGuard.requireNoRegression(
            localLifecycle = currentLifecycle,
            incomingLifecycle = OrderLifecycleStatus.fromStorageValue(remoteOrderSnapshot.element.orderStatus),
            localPayments = currentPayments.map { it.toSyncFact() },
            incomingPayments = normalizedPayments.map { it.toSyncFact() },
            localTransactions = currentPaymentTransactions.map { it.toSyncFact() },
            incomingTransactions = currentPaymentTransactions.map { it.toSyncFact() }
        )
        // Local-only fields are kept over the incoming order. The desk id comes from the fetched
        // desk record when one exists.
        val mergedOrder = OrderRemoteSnapshotItems.mergeOrderLocalFields(
            incoming = remoteOrderSnapshot.element,
            existing = currentOrderSnapshot,
            officialDeskId = answeredCurrentDesk?.deskId
        )
        // Incoming payments are matched to stored ones by id to keep their local fields.
        val currentPaymentsById = currentPayments.associateBy { it.id }
        // Amount facts are projected against the merged order.
        val mergedPayments = OrderPaymentAmountFacts.projectBackendChange(
            order = mergedOrder,
            payments = normalizedPayments.map { payment ->
                OrderRemoteSnapshotItems.mergePaymentLocalFields(payment, currentPaymentsById[payment.id])
            }
        )
        // From here on the block writes order data, so the caller treats the projection as
        // committed once the transaction ends.
        projectionPublication.element = true
        val payTypes = OrderPaymentSummaryPolicy.aggregatePayTypes(mergedPayments)
        // A second merge sets the actual amount projected from the merged payments and the
        // aggregated pay type.
        val settledOrder = OrderRemoteSnapshotItems.mergeOrderLocalFields(
            incoming = mergedOrder.copy(
                actualAmount = OrderPaymentSummaryPolicy.projectedActualAmount(
                    storedActual = mergedOrder.actualAmount,
                    payments = mergedPayments
                ),
                payType = payTypes
            ),
            existing = currentOrderSnapshot,
            officialDeskId = answeredCurrentDesk?.deskId
        )
        // Settlement counts only when the final status is exactly SETTLE. It triggers the
        // post-commit table clear.
        settledOrderApplied.element = settledOrder.orderStatus == OrderLifecycleStatus.SETTLE.storageValue
        // A retained void removes the replicated deletion and marks the order retained before it
        // is written.
        if (retainedVoidSource) {
            OrderVoidStore.clearReplicatedDeletionInCurrentTransaction(db, shopToken, parentOrderId)
            RetainedOrderVoidStore.saveInCurrentTransaction(db, shopToken, parentOrderId, true)
        }
        // This first insert stores the order before its children. It is written again below with
        // the resolved meal end time.
        db.orderInfoDao().insert(settledOrder)
        // The fee projection is written in the same transaction as the order.
        remoteFees.applyInCurrentTransaction(db)
        fetchedConfig?.let { db.orderFlowConfigDao().insert(it) }

        // Existing details are read before they are replaced, to decide which ones stay.
        val currentDetails = db.orderInfoDetailDao().getByOrderId(parentOrderId, currentShopId)
        val currentGoodsByItemId = currentGoods.associateBy { it.id }
        val currentPackagesByItemId = currentPackages.associateBy { it.id }
        // 保留后台已知、或审批续作已提交/已完成、或仍待处理且已有本地商品的批次明细。
        val retainedPreviousDetailIds = currentDetails.mapNotNull { detail ->
            val detailId = detail.id ?: return@mapNotNull null
            // The continuation state is read for each detail, one query per detail.
            val continuationState = db.orderApprovalContinuationDao()
                .getByDetailId(detailId, currentShopId)
                ?.state
            // A pending continuation is kept only if the detail already has local goods or
            // packages.
            val hasLocalItems = currentGoods.any { it.detailId == detailId } ||
                currentPackages.any { it.detailId == detailId }
            // Example: " pass " becomes PASS after trim and uppercase.
            val approveStatus = detail.approveStatus?.trim()?.uppercase(Locale.ROOT)
            // Details that carry a sourceSn, or whose status is PASS, REFUSE or CANCEL, count as
            // known to the backend.
            val backendKnown = !detail.sourceSn.isNullOrBlank() ||
                approveStatus in setOf("PASS", "REFUSE", "CANCEL")
            // Example: a local detail with no sourceSn, status INIT and a PENDING continuation
            // without items is not kept.
            detailId.takeIf {
                backendKnown ||
                    continuationState == "COMMITTED" ||
                    continuationState == "COMPLETED" ||
                    (continuationState == "PENDING" && hasLocalItems)
            }
        }.toSet()
        // Local details absent from the remote list are kept only for the protected ids.
        val mergedDetails = OrderRemoteSnapshotItems.mergeDetails(
            incoming = remoteDetails,
            existing = currentDetails,
            protectedDetailIds = retainedPreviousDetailIds
        )
        // All details of the order are deleted and the merged set inserted. Details outside
        // mergedDetails are gone after commit.
        db.orderInfoDetailDao().deleteByOrderId(parentOrderId, currentShopId)
        if (mergedDetails.isNotEmpty()) {
            db.orderInfoDetailDao().insertAll(mergedDetails)
        }

        // Desk handling runs only when a desk record was fetched.
        answeredCurrentDesk?.let { remoteRecord ->
            val protectedCurrentDesk =
                remoteRecord.id?.let { id -> db.deskRecordDao().getById(id, currentShopId) }
            // The desk row is read before any update, for the change test at the end.
            val protectedDesk =
                remoteRecord.deskId?.let { id -> db.deskInfoDao().getById(id, currentShopId) }
            // The desk counts as published only when the stored record exists and the occupancy
            // policy still names it as the desk's current record.
            val published = protectedCurrentDesk != null &&
                DeskOrderOccupancyPolicy.currentDesk(db, protectedCurrentDesk, currentShopId) != null
            // The incoming record must not move to a different parent record or desk than the
            // stored one.
            BackendDeskProjectionPolicy.requireStableParent(
                existingRecordId = protectedCurrentDesk?.id,
                existingDeskId = protectedCurrentDesk?.deskId,
                incomingRecordId = remoteRecord.id,
                incomingDeskId = remoteRecord.deskId,
                orderType = remoteOrderType
            )
            // The related orders are read after the new order row was written, so they include
            // this order's new status.
            val relatedOrdersSnapshot = remoteRecord.id
                ?.let { db.orderInfoDao().getByDeskRecordId(it, currentShopId) }
                .orEmpty()
            // The incoming record is merged with the stored one and the settlement state of all
            // related orders.
            val syncedDesk =
                OrderRemoteSnapshotItems.mergeDeskRecord(
                    incoming = remoteRecord,
                    existing = protectedCurrentDesk,
                    allDeskOrdersSettled =
                        OrderSettlementProgressPolicy.canEnterPostSettlementCleanup(
                            relatedOrdersSnapshot.map { it.orderStatus }
                        ),
                    settledAt = settledOrder.settleTime,
                    relatedOrders = relatedOrdersSnapshot
                )
            // When closure repair shows every related order can be released and the backend record
            // is already released, the record is closed locally too.
            val backendAllRelatedReleasable = BackendOrderLifecycleRecoveryPolicy.shouldCloseRecoveredDesk(
                recoveringBackendClosure = repairingBackendClosureProjection,
                relatedStatuses = relatedOrdersSnapshot.map { it.orderStatus },
                backendDeskReleased = remoteRecord.status == false
            )
            // The record is forced closed: diners go to 0, an existing close time is kept or now
            // is used, and the desk becomes EMPTY.
            val mergedDesk = if (backendAllRelatedReleasable) {
                syncedDesk.copy(
                    dinerNumber = 0,
                    closeTime = syncedDesk.closeTime?.takeIf { it.isNotBlank() }
                        ?: CoreTimeManager.currentStorageDateTime(),
                    status = false,
                    orderFlowStatus = settledOrder.orderStatus,
                    deskFlowStatus = "EMPTY"
                )
            } else {
                syncedDesk
            }
            // The merged record always replaces the stored one.
            db.deskRecordDao().insert(mergedDesk)

            // The desk is marked to be cleaned only when its active record is this one, so another
            // active record on the same desk is left alone.
            mergedDesk.deskId
                ?.takeIf {
                    published &&
                        settledOrderApplied.element &&
                        mergedDesk.deskFlowStatus == "TO_BE_CLEANED"
                }
                ?.let { deskId ->
                    val active = db.deskRecordDao().getActiveByDeskId(deskId, currentShopId)
                    // Compares record ids, so a newer session on the same desk keeps its status.
                    if (active?.id == mergedDesk.id) {
                        db.deskInfoDao().getById(deskId, currentShopId)?.let { desk ->
                            db.deskInfoDao().update(desk.copy(useStatus = "TO_BE_CLEANED"))
                        }
                    }
                }

            // The desk becomes EMPTY only when no active record remains for it.
            mergedDesk.deskId
                ?.takeIf {
                    published &&
                        (confirmedSettlementSource || backendAllRelatedReleasable) &&
                        mergedDesk.status == false
                }
                ?.let { deskId ->
                    val active = db.deskRecordDao().getActiveByDeskId(deskId, currentShopId)
                    if (active == null) {
                        db.deskInfoDao().getById(deskId, currentShopId)?.let { desk ->
                            db.deskInfoDao().update(
                                desk.copy(useStatus = DeskStatusEnum.EMPTY.remoteValue)
                            )
                            // The freed desk id is reported out, which stops the post-commit auto
                            // clear for this order.
                            if (backendAllRelatedReleasable) {
                                recoveredIdleDeskId.element = deskId
                            }
                        }
                    }
                }

            // The desk is read again after the updates above, so this change test includes them.
            mergedDesk.deskId?.takeIf { it > 0L }?.let { deskId ->
                val localDesk = protectedDesk
                val remoteDesk = db.deskInfoDao().getById(deskId, currentShopId)
                // Data-class equality against the row read before any update.
                val deskInfoChanged = localDesk != remoteDesk
                val deskRecordChanged = protectedCurrentDesk != mergedDesk
                // A publication is recorded only when the record or the desk row changed, and the
                // caller requests the view refresh after commit.
                if (deskRecordChanged || deskInfoChanged) {
                    DeskViewPublicationStore.recordInTransaction(db, shopToken)
                    DeskMutationPublicationStore.recordInTransaction(
                        database = db,
                        token = shopToken,
                        deskId = deskId,
                        recordId = mergedDesk.id,
                        hasExplicitDeskStatus = deskInfoChanged && remoteDesk != null
                    )
                    deskPublicationRecorded.element = true
                }
            }
        }

        // JSON entries that are null are skipped. Every other item must belong to this shop, this
        // order and a detail returned by the backend.
        val syncedGoods = (0 until requestedGoodsItems.size).mapNotNull { index ->
            val obj = requestedGoodsItems.getJSONObject(index) ?: return@mapNotNull null
            // The ownership checks run again inside the transaction, and a failure rolls back
            // everything written so far.
            require(
                obj.getLong("deptId") == currentShopId &&
                    obj.getLong("orderId") == parentOrderId
            ) { "H5审核订单菜品不属于当前店铺或父订单" }
            // backendConfirmedDetailIds holds the backend's detail ids from this snapshot.
            require(obj.getLong("detailId") in backendConfirmedDetailIds) {
                "H5审核订单菜品不属于已返回批次 itemId=${obj.getLong("id")} detailId=${obj.getLong("detailId")}"
            }
            val itemId = obj.getLong("id")
            val local = currentGoodsByItemId[itemId]
            val serveMeal = obj.getBoolean("serveMeal")
            // The KDS process comes from the backend's serveMeal flag, the local process and the
            // initial process.
            val kdsProcess = OrderRemoteSnapshotItems.kdsProcess(
                serveMeal,
                local?.kdsProcess,
                initialGoodsKdsProcess
            )
            // The quantity is a BigDecimal for goods, while packages below use integer counts.
            val quantity = obj.getBigDecimal("quantity")
            val explicitMealedCount = obj.getBigDecimal("mealedCount")
            // Named arguments, so the field order here does not matter.
            val projectedGoods = OrderGoodsItemEntity(
                id = itemId,
                detailId = obj.getLong("detailId"),
                goodsId = obj.getLong("goodsId"),
                name = obj.getString("name"),
                categoryId = obj.getLong("categoryId"),
                code = obj.getString("code"),
                price = obj.getBigDecimal("price"),
                discountPrice = obj.getBigDecimal("discountPrice"),
                vipPrice = obj.getBigDecimal("vipPrice"),
                discountStatus = obj.getBoolean("discountStatus"),
                discountRate = obj.getInteger("discountRate"),
                unitId = obj.getLong("unitId"),
                stallId = obj.getLong("stallId"),
                hasSpecification = obj.getBoolean("hasSpecification"),
                hasIngredient = obj.getBoolean("hasIngredient"),
                ingredientLimit = obj.getBoolean("ingredientLimit"),
                hasPractice = obj.getBoolean("hasPractice"),
                requiredPractice = obj.getBoolean("requiredPractice"),
                practiceMultiple = obj.getBoolean("practiceMultiple"),
                weightDishes = obj.getBoolean("weightDishes"),
                exclusive = obj.getBoolean("exclusive"),
                ingredientItems = obj.getString("ingredientItems"),
                practiceItems = obj.getString("practiceItems"),
                remark = obj.getString("remark"),
                makeTime = obj.getInteger("makeTime"),
                maxCount = obj.getInteger("maxCount"),
                dateRange = obj.getString("dateRange"),
                weekRange = obj.getString("weekRange"),
                timeRange = obj.getString("timeRange"),
                tempPriceChange = obj.getBoolean("tempPriceChange"),
                usedDiscount = obj.getBoolean("usedDiscount"),
                minCount = obj.getInteger("minCount"),
                incrementCount = obj.getInteger("incrementCount"),
                description = obj.getString("description"),
                orderId = obj.getLong("orderId"),
                categoryName = obj.getString("categoryName"),
                unitName = obj.getString("unitName"),
                serveMeal = if (kdsProcess == OrderGoodsKdsProcess.COMPLETED) true else serveMeal,
                kdsProcess = kdsProcess.storageValue,
                mealEndTime = if (kdsProcess == OrderGoodsKdsProcess.COMPLETED) {
                    // A completed item keeps its local meal end time when the backend sends none.
                    CoreTimeManager.utcDateTimeToStorage(obj.getString("mealEndTime")) ?: local?.mealEndTime
                } else {
                    CoreTimeManager.utcDateTimeToStorage(obj.getString("mealEndTime"))
                },
                quantity = quantity,
                mealedCount = if (kdsProcess == OrderGoodsKdsProcess.COMPLETED) {
                    (
                        explicitMealedCount
                            ?: BigDecimal.ZERO
                        ).max(local?.mealedCount ?: BigDecimal.ZERO)
                        .max(quantity ?: BigDecimal.ZERO)
                } else {
                    // Until completed, the backend's served count is used as it is, null included.
                    explicitMealedCount
                },
                refundCount = obj.getBigDecimal("refundCount"),
                specName = obj.getString("specName"),
                deptId = currentShopId,
                createBy = obj.getString("createBy"),
                createTime = CoreTimeManager.utcDateTimeToStorage(obj.getString("createTime")),
                updateBy = obj.getString("updateBy") ?: local?.updateBy,
                updateTime = CoreTimeManager.utcDateTimeToStorage(obj.getString("updateTime")) ?: local?.updateTime,
                cover = obj.getString("cover"),
                specId = obj.getLong("specId"),
                practiceAmount = obj.getBigDecimal("practiceAmount"),
                ingredientAmount = obj.getBigDecimal("ingredientAmount")
            )
            // The local times are merged, honouring item ownership when the snapshot is frozen.
            OrderRemoteSnapshotItems.mergeGoodsLocalTimes(
                projectedGoods,
                local,
                externalPropertyItemOwnership
            ).let { merged ->
                if (retainedVoidSource) {
                    merged.copy(
                        // 重开已结束订单时保留本地出餐与催菜状态。
                        serveMeal = if (local != null) local.serveMeal else serveMeal,
                        kdsProcess = local?.kdsProcess,
                        mealEndTime = if (local != null) {
                            local.mealEndTime
                        } else {
                            CoreTimeManager.utcDateTimeToStorage(obj.getString("mealEndTime"))
                        },
                        mealedCount = if (local != null) local.mealedCount else obj.getBigDecimal("mealedCount"),
                        rushStatus = local?.rushStatus,
                        rushTime = local?.rushTime
                    )
                } else {
                    merged
                }
            }
        }
        // The ids written from the backend. Local rows with these ids are replaced.
        val syncedGoodsIds = syncedGoods.mapNotNull { it.id }.toSet()
        // Local goods missing from the backend stay when the items are frozen or their detail was
        // kept.
        val retainedLocalGoods = currentGoods.filter { local ->
            local.id !in syncedGoodsIds &&
                (externalPropertyItemOwnership || local.detailId in retainedPreviousDetailIds)
        }
        // Example: backend goods {1, 2} and local goods {2, 3}, with 3 on a kept detail, persist
        // {1, 2, 3}, and row 2 comes from the backend.
        val goodsToPersist = syncedGoods + retainedLocalGoods
        if (externalPropertyItemOwnership) {
            // 冻结快照只写入有变化的商品行，不清空子表。
            goodsToPersist.filter { local -> local != currentGoodsByItemId[local.id] }
                .takeIf { it.isNotEmpty() }
                ?.let { db.orderGoodsItemDao().insertAll(it) }
        } else {
            // Unfrozen orders replace all goods rows of the order.
            db.orderGoodsItemDao().deleteByOrderId(parentOrderId, currentShopId)
            db.orderGoodsItemDao().insertAll(goodsToPersist)
        }
        // Packages follow the same checks and merge rules as goods, with integer quantities.
        val syncedPackages = (0 until requestedPackageItems.size).mapNotNull { index ->
            val obj = requestedPackageItems.getJSONObject(index) ?: return@mapNotNull null
            require(
                obj.getLong("deptId") == currentShopId &&
                    obj.getLong("orderId") == parentOrderId
            ) { "H5审核套餐不属于当前店铺或父订单" }
            require(obj.getLong("detailId") in backendConfirmedDetailIds) {
                "H5审核套餐不属于已返回批次 itemId=${obj.getLong("id")} detailId=${obj.getLong("detailId")}"
            }
            val itemId = obj.getLong("id")
            val local = currentPackagesByItemId[itemId]
            val serveMeal = obj.getBoolean("serveMeal")
            val kdsProcess = OrderRemoteSnapshotItems.kdsProcess(
                serveMeal,
                local?.kdsProcess,
                initialGoodsKdsProcess
            )
            // Package quantity is an Integer and may be null.
            val quantity = obj.getInteger("quantity")
            // The codec builds the base row, and the id, code and projected fields are then
            // overridden. code is always cleared.
            val projectedPackage = OrderItemSnapshotJsonCodec.decodePackageItem(obj).copy(
                id = itemId,
                code = null,
                serveMeal = if (kdsProcess == OrderGoodsKdsProcess.COMPLETED) true else serveMeal,
                mealEndTime = if (kdsProcess == OrderGoodsKdsProcess.COMPLETED) {
                    CoreTimeManager.utcDateTimeToStorage(obj.getString("mealEndTime")) ?: local?.mealEndTime
                } else {
                    CoreTimeManager.utcDateTimeToStorage(obj.getString("mealEndTime"))
                },
                quantity = quantity,
                mealedCount = if (kdsProcess == OrderGoodsKdsProcess.COMPLETED) {
                    (obj.getInteger("mealedCount") ?: 0)
                        .coerceAtLeast(local?.mealedCount ?: 0)
                        .coerceAtLeast(quantity ?: 0)
                } else {
                    // Example for completed packages: served 1, local 2 and quantity 3 store 3.
                    // Uncompleted packages keep the backend value.
                    obj.getInteger("mealedCount")
                },
                deptId = currentShopId,
                createTime = CoreTimeManager.utcDateTimeToStorage(obj.getString("createTime")),
                updateBy = obj.getString("updateBy") ?: local?.updateBy,
                updateTime = CoreTimeManager.utcDateTimeToStorage(obj.getString("updateTime")) ?: local?.updateTime,
                kdsProcess = kdsProcess.storageValue
            )
            // Retained voids keep local meal state, as for goods.
            OrderRemoteSnapshotItems.mergePackageLocalTimes(
                projectedPackage,
                local,
                externalPropertyItemOwnership
            ).let { merged ->
                if (retainedVoidSource) {
                    merged.copy(
                        serveMeal = if (local != null) local.serveMeal else serveMeal,
                        mealEndTime = if (local != null) {
                            local.mealEndTime
                        } else {
                            CoreTimeManager.utcDateTimeToStorage(obj.getString("mealEndTime"))
                        },
                        mealedCount = if (local != null) local.mealedCount else obj.getInteger("mealedCount"),
                        kdsProcess = local?.kdsProcess
                    )
                } else {
                    merged
                }
            }
        }
        // Local packages stay under the same rules as goods.
        val syncedPackageIds = syncedPackages.mapNotNull { it.id }.toSet()
        val persistedPackages = syncedPackages + currentPackages.filter { local ->
            local.id !in syncedPackageIds &&
                (externalPropertyItemOwnership || local.detailId in retainedPreviousDetailIds)
        }
        // Frozen orders write only changed package rows. Otherwise the packages are fully
        // replaced.
        if (externalPropertyItemOwnership) {
            persistedPackages.filter { local -> local != currentPackagesByItemId[local.id] }
                .takeIf { it.isNotEmpty() }
                ?.let { db.orderPackageItemDao().insertAll(it) }
        } else {
            db.orderPackageItemDao().deleteByOrderId(parentOrderId, currentShopId)
            db.orderPackageItemDao().insertAll(persistedPackages)
        }
        // The meal end time is resolved over every persisted goods and package row, using the
        // order's update time or now as fallback.
        val resolvedMealEndTime = OrderMealCompletionPolicy.resolveMealEndTime(
            goodsToPersist.map {
                OrderMealCompletionPolicy.ItemSnapshot(
                    it.getOperationCount(),
                    it.kdsProcess,
                    it.mealEndTime
                )
            } + persistedPackages.map {
                OrderMealCompletionPolicy.ItemSnapshot(
                    it.quantity,
                    it.kdsProcess,
                    it.mealEndTime
                )
            },
            settledOrder.updateTime ?: CoreTimeManager.currentStorageDateTime()
        )
        // The second insert writes the order with the resolved meal end time. Retained voids keep
        // the merged value.
        db.orderInfoDao().insert(
            settledOrder.copy(
                mealEndTime = if (retainedVoidSource) {
                    settledOrder.mealEndTime
                } else {
                    resolvedMealEndTime
                }
            )
        )
        // Payments are fully replaced by the merged list. An empty list leaves the order with no
        // payments.
        db.orderPaymentDao().deleteByOrderId(parentOrderId, currentShopId)
        if (mergedPayments.isNotEmpty()) {
            db.orderPaymentDao().insertAll(mergedPayments)
        }
        // Inventory is applied except for retained voids, confirmed settlements and RETURN, CANCEL
        // or REFUSE lifecycles.
        if (
            !retainedVoidSource &&
            !confirmedSettlementSource &&
            requestedLifecycle !in setOf(
                OrderLifecycleStatus.RETURN,
                OrderLifecycleStatus.CANCEL,
                OrderLifecycleStatus.REFUSE
            )
        ) {
            // Detail statuses are read after the details were rewritten, so the consumption
            // reflects the new approval states.
            val projectionDetailStatuses = db.orderInfoDetailDao()
                .getByOrderId(parentOrderId, currentShopId)
                .associate { detail -> requireNotNull(detail.id) to detail.approveStatus }
            // The consumption is calculated from the rows just persisted and applied under the
            // projection write authority.
            BackendOrderInventoryConsumption.applyInTransaction(
                database = db,
                orderId = parentOrderId,
                consumption = BackendOrderInventoryConsumption.calculate(
                    database = db,
                    order = settledOrder,
                    details = projectionDetailStatuses,
                    goods = goodsToPersist,
                    packages = persistedPackages,
                    token = shopToken
                ),
                token = shopToken,
                authority = projectionFenceWriteAuthority
            )
        }
        // The digest is written only on this apply path, so the next identical snapshot is judged
        // UNCHANGED.
        db.coreKeyValueDao().insertOrReplace(
            CoreKeyValueEntity(
                key = backendSnapshotDigestKey(currentShopId, parentOrderId),
                value = remoteSnapshotDigest
            )
        )
        // A backend confirmation of this revision is recorded for confirmed settlements, closure
        // repairs and audit repairs.
        if (confirmedSettlementSource || repairingBackendClosureProjection || repairingAuditSnapshot) {
            OrderProcessStore.recordBackendConfirmation(
                database = db,
                orderId = parentOrderId,
                revision = remoteProjectionRevision,
                expectedShopToken = shopToken
            )
        }
        // The event id combines the order id and the snapshot digest, so each distinct snapshot
        // stages its own notice.
        if (generateKdsNotice) {
            KdsOrderNoticeProducer.stageBackendDifference(
                db,
                kdsNoticeBaseline,
                parentOrderId,
                "h5_kds_${parentOrderId}_$remoteSnapshotDigest",
                shopToken
            )
        }
        // A deferred approval detail has its approval-terminal-published flag cleared in the same
        // transaction.
        settlementApprovalDetailId?.let { detailId ->
            db.orderInfoDetailDao().clearApprovalTerminalPublished(detailId, currentShopId)
        }
        // The final fence check comes after every write, so a lost fence rolls back the entire
        // projection.
        requireBackendProjectionFenceInCurrentTransaction(
            writeAuthority = projectionFenceWriteAuthority,
            recoverySource = projectionFenceRecoverySource
        )
        ShopDataScope.requireUnchanged(shopToken)
    }

    // 通过后台批次把推送的 detailId 映射到父订单 id
    internal fun fetchRemoteApprovalOrderId(
        detailId: Long,
        expectedScope: ShopDataScopeToken,
        writeAuthority: GoodsInventoryWriteAuthority
    ): Long? {
        // A blocking network call, so callers must be on a background thread. Scope and authority
        // are checked only after it returns.
        val body = apiService.fetchApprovalBatch(detailId)
            .blockingGet()
            .string()
        // Checked after the call, so a shop switch during the request discards the response.
        ShopDataScope.requireUnchanged(expectedScope)
        requireBackendProjectionAuthorityCurrent(expectedScope, writeAuthority)

        // A response that is not a success throws through CoreResponseBodyParser.
        val response = CoreResponseBodyParser.requireSuccess(body)
        // A success with no data returns null instead of failing.
        val data = response.body.getJSONObject("data") ?: return null
        // The returned batch must be the requested detail in this shop.
        require(data.getLong("id") == detailId && data.getLong("deptId") == expectedScope.shopId) {
            "后台批次不属于当前通知或店铺 detailId=$detailId shopId=${expectedScope.shopId} data=$data"
        }
        // A batch without a positive parent order fails the call instead of returning null.
        val orderId = data.getLong("orderId")?.takeIf { it > 0L }
            ?: throw IllegalArgumentException(
                "后台批次缺少父订单 detailId=$detailId shopId=${expectedScope.shopId} data=$data"
            )
        CoreLogger.i(TAG, "按后台批次定位父订单 detailId=$detailId orderId=$orderId shopId=${expectedScope.shopId}")
        return orderId
    }

    internal suspend fun fetchRemoteOrderData(
        orderId: Long,
        expectedScope: ShopDataScopeToken,
        writeAuthority: GoodsInventoryWriteAuthority,
        recoverySource: BackendOrderRecoverySource? = null
    ): JSONObject {
        // Suspends on the request instead of blocking. ensureActive then stops the work if the
        // coroutine was cancelled during the request.
        val respBody = apiService.fetchOrderDetail(orderId).awaitNetworkText()
        coroutineContext.ensureActive()
        recoverySource?.requireCurrent()
        ShopDataScope.requireUnchanged(expectedScope)
        // The fence is rechecked after the network call, because authority may have moved during
        // it.
        requireBackendProjectionAuthorityCurrent(expectedScope, writeAuthority)

        // The success wrapper must hold a data object, or the call fails.
        val response = CoreResponseBodyParser.requireSuccess(respBody)
        val orderDataJson = response.body.getJSONObject("data")
            ?: throw IllegalArgumentException("后台成功响应没有订单数据 orderId=$orderId")
        // H5 审核 detailId 还会有批次 data；订单详情 data 里的 id 才是父订单真实身份。
        requireOrderSnapshotIdentity(orderDataJson, orderId, expectedScope.shopId)
        return orderDataJson
    }

    private fun requireOrderSnapshotIdentity(data: JSONObject, orderId: Long, shopId: Long) {
        // getLong returns null for a missing field, and null never equals the expected id, so a
        // missing id or deptId fails.
        require(data.getLong("id") == orderId && data.getLong("deptId") == shopId) {
            "H5审核订单不属于当前父订单或店铺"
        }
    }

    /** 只有当前店铺服务中的 Master 才返回写入权限，否则返回 null。 */
    internal fun currentBackendProjectionAuthorityOrNull(
        expectedScope: ShopDataScopeToken
    ): GoodsInventoryWriteAuthority? {
        // A scope check failure returns null, while cancellation is rethrown.
        try {
            ShopDataScope.requireUnchanged(expectedScope)
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            return null
        }
        // Only local authority mode can hold a projection authority.
        if (OrderSyncBridge.resolveOrderMutationAuthority(expectedScope) !=
            OrderMutationAuthorityMode.LOCAL_AUTHORITY
        ) {
            return null
        }
        return try {
            // A registry failure also returns null. The authority must be for this shop and be a
            // ServingMaster.
            GoodsInventoryWriteAuthorityRegistry.currentAuthority(expectedScope.shopId)
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            null
        }?.takeIf { authority ->
            authority.shopId == expectedScope.shopId &&
                (authority is GoodsInventoryWriteAuthority.ServingMaster)
        }
    }

    internal fun requireBackendProjectionAuthorityCurrent(
        expectedScope: ShopDataScopeToken,
        writeAuthority: GoodsInventoryWriteAuthority,
        recoverySource: BackendOrderRecoverySource? = null
    ) {
        // The recovery check sits outside the try, so its exceptions propagate unwrapped.
        recoverySource?.requireCurrent()
        try {
            requireCurrentBackendProjectionAuthority(expectedScope, writeAuthority)
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            // Any fence failure becomes an ignored exception with this code, which
            // classifyBackendProjectionFailure maps to an ignored result.
            throw BackendProjectionIgnoredException("BACKEND_PROJECTION_LEADER_FENCE_LOST", error)
        }
    }

    internal fun requireBackendProjectionFenceInCurrentTransaction(
        writeAuthority: GoodsInventoryWriteAuthority,
        recoverySource: BackendOrderRecoverySource? = null
    ) {
        // As in the method above, the recovery check is not wrapped.
        recoverySource?.requireCurrent()
        try {
            requireExactBackendProjectionFenceInCurrentTransaction(writeAuthority)
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            // The code differs from the pre-transaction check, so logs show which fence check was
            // lost.
            throw BackendProjectionIgnoredException("BACKEND_PROJECTION_FINAL_FENCE_LOST", error)
        }
    }

    private fun requireBackendSnapshotChildStructure(
        orderId: Long,
        shopId: Long,
        detailIds: Set<Long>,
        goodsArray: JSONArray,
        packageArray: JSONArray,
        paymentArray: JSONArray
    ) {
        // Each goods item must belong to this order, shop and a returned detail, have a positive
        // goods id and valid quantities, and have a positive base count.
        val goodsIds = (0 until goodsArray.size).map { index ->
            val item = goodsArray.getJSONObject(index)
                ?: throw IllegalArgumentException("后台完整订单菜品结构无效 index=$index")
            val itemId = item.getLong("id")
            val quantity = item.getBigDecimal("quantity")
            val weightDish = item.getBoolean("weightDishes")
            val refundCount = item.getBigDecimal("refundCount")
            // Example: quantity 0 with refund count 0 gives base 0 and is rejected. Quantity 0
            // with refund count 1 is accepted.
            val baseQuantity = OrderGoodsQuantity.operationCount(quantity, weightDish) +
                OrderGoodsQuantity.operationCount(refundCount, weightDish)
            val shared = item.getLong("orderId") == orderId &&
                item.getLong("deptId") == shopId &&
                item.getLong("detailId") in detailIds &&
                item.getLong("goodsId")?.let { it > 0L } == true &&
                OrderGoodsQuantity.isValidStoredQuantity(quantity, weightDish) &&
                (refundCount == null || OrderGoodsQuantity.isValidStoredQuantity(refundCount, weightDish)) &&
                baseQuantity > 0
            require(shared) {
                "后台完整订单菜品父子或店铺归属不完整 itemId=$itemId"
            }
            // An item that declares a specification must carry a positive spec id.
            val hasSpecification = item.getBoolean("hasSpecification") == true
            val specId = item.getLong("specId") ?: 0L
            require(!hasSpecification || specId > 0L) {
                "后台完整订单规格菜品缺少规格主键 itemId=$itemId"
            }
            itemId
        }
        // Duplicate or non-positive ids fail the projection before any write.
        BackendOrderProjectionPolicy.requireUniquePositiveIds(goodsIds, "菜品")

        val packageIds = (0 until packageArray.size).map { index ->
            val item = packageArray.getJSONObject(index)
                ?: throw IllegalArgumentException("后台完整订单套餐结构无效 index=$index")
            val itemId = item.getLong("id")
            val quantity = item.getInteger("quantity")
            val refundCount = item.getInteger("refundCount") ?: 0
            // Example: quantity 0 with refund count 2 gives base 2 and is accepted as fully
            // refunded. A null refund count counts as 0.
            val baseQuantity = (quantity ?: 0).toLong() + refundCount
            // The package quantity must be present and not negative, and the package id must be
            // positive.
            val shared = item.getLong("orderId") == orderId &&
                item.getLong("deptId") == shopId &&
                item.getLong("detailId") in detailIds &&
                item.getLong("packageId")?.let { it > 0L } == true &&
                quantity != null &&
                quantity >= 0 &&
                refundCount >= 0 &&
                baseQuantity > 0L
            require(shared) {
                "后台完整订单套餐父子或店铺归属不完整 itemId=$itemId"
            }
            itemId
        }
        BackendOrderProjectionPolicy.requireUniquePositiveIds(packageIds, "套餐")

        val paymentIds = (0 until paymentArray.size).map { index ->
            val item = paymentArray.getJSONObject(index)
                ?: throw IllegalArgumentException("后台完整订单支付结构无效 index=$index")
            val itemId = item.getLong("id")
            // Only payment statuses that PayStatus recognises are accepted.
            val paymentStatus = PayStatus.fromValue(item.getString("payStatus"))
            val shared = item.getLong("orderId") == orderId &&
                item.getLong("deptId") == shopId &&
                paymentStatus != null
            require(shared) {
                "后台完整订单支付父子或店铺归属不完整 paymentId=$itemId"
            }
            itemId
        }
        BackendOrderProjectionPolicy.requireUniquePositiveIds(paymentIds, "支付")
    }

    private fun parseBackendPayments(
        paymentArray: JSONArray,
        orderId: Long,
        shopId: Long
    ): List<OrderPaymentEntity> = (0 until paymentArray.size).map { index ->
        val item = paymentArray.getJSONObject(index)
            ?: throw IllegalArgumentException("后台完整订单支付结构无效 index=$index")
        // Unlike the structure check, this also requires each payment id to be positive.
        val paymentId = item.getLong("id")?.takeIf { it > 0L }
            ?: throw IllegalArgumentException("后台完整订单支付缺少有效主键 index=$index")
        // Payments belonging to another order or shop fail the parse.
        require(item.getLong("orderId") == orderId && item.getLong("deptId") == shopId) {
            "后台完整订单支付父子或店铺归属不完整 paymentId=$paymentId"
        }
        OrderPaymentEntity(
            id = paymentId,
            orderId = orderId,
            payNo = item.getString("payNo"),
            payStatus = item.getString("payStatus"),
            totalAmount = item.getBigDecimal("totalAmount"),
            payType = item.getString("payType"),
            channelType = item.getString("channelType"),
            qrCode = item.getString("qrCode"),
            payTime = CoreTimeManager.utcDateTimeToStorage(item.getString("payTime")),
            expireTime = CoreTimeManager.utcDateTimeToStorage(item.getString("expireTime")),
            remark = item.getString("remark"),
            deptId = shopId,
            createBy = item.getString("createBy"),
            createTime = CoreTimeManager.utcDateTimeToStorage(item.getString("createTime")),
            updateBy = item.getString("updateBy"),
            updateTime = CoreTimeManager.utcDateTimeToStorage(item.getString("updateTime")),
            payTypeName = item.getString("payTypeName"),
            paySource = item.getString("paySource"),
            vipMemId = item.getLong("vipMemId"),
            source = item.getString("source"),
            feeRate = item.getBigDecimal("feeRate"),
            feeAmount = item.getBigDecimal("feeAmount"),
            routingType = item.getString("routingType"),
            targetId = item.getLong("targetId"),
            handoverId = item.getLong("handoverId")
        )
    }

    /**
     * Prefix of the per-order digest key. The key format follows at backendSnapshotDigestKey.
     */
    private const val BACKEND_SNAPSHOT_DIGEST_KEY_PREFIX = "backend_order_snapshot_digest"

    private fun normalizeBackendPaymentAuditFactsInCurrentTransaction(
        database: CoreRoomDatabase,
        payments: List<OrderPaymentEntity>,
        shopId: Long,
        orderId: Long,
    ): List<OrderPaymentEntity> {
        // Must run inside a Core Room transaction, or check throws.
        check(database.inTransaction()) {
            "后台支付首次确认裁决必须在 Core Room 事务内"
        }
        // Existing payments are loaded in one batch query.
        val paymentIds = payments.mapNotNull { it.id }.distinct()
        val existingById = if (paymentIds.isEmpty()) {
            emptyMap()
        } else {
            // Rows are keyed by id for the per-payment lookup.
            database.orderPaymentDao().getByIds(paymentIds, shopId).associateBy { it.id }
        }
        return payments.map { incoming ->
            val paymentId = incoming.id?.takeIf { it > 0L }
                ?: throw IllegalArgumentException("后台支付缺少有效主键")
            require(PayStatus.fromValue(incoming.payStatus) != null) {
                "后台支付状态无效 paymentId=$paymentId"
            }
            val current = existingById[paymentId]
            // A stored terminal payment can override the incoming one. A null result keeps the
            // incoming payment.
            val terminalProjection = BackendTerminalPaymentProjectionPolicy.reconcilePersistedTerminal(
                incoming = incoming,
                persisted = current,
                expectedShopId = shopId,
                expectedOrderId = orderId,
            ) ?: incoming
            // A durable local confirmation counts only when it belongs to this order.
            val durableIntent = CompletedPaymentLocalConfirmationStore.load(database, shopId, paymentId)
                ?.takeIf { it.orderId == orderId }
            // Local fields are merged first, and the durable intent's actor then sets the
            // collection identity.
            var next = OrderRemoteSnapshotItems.mergePaymentLocalFields(terminalProjection, current)
            if (durableIntent != null) {
                next = next.withCollectionIdentity(durableIntent.actor)
            }
            next
        }
    }

    /**
     * Explicit retry and ignored exceptions keep their codes. Other errors become a transient
     * retry or an invalid-snapshot ignore.
     */
    internal fun classifyBackendProjectionFailure(error: Throwable): BackendOrderProjectionResult =
        when (error) {
            is BackendProjectionRetryException -> BackendOrderProjectionResult.retry(error.code)
            is BackendProjectionIgnoredException -> BackendOrderProjectionResult.ignored(error.code)
            else -> if (canRetryBackendProjectionFailure(error)) {
                BackendOrderProjectionResult.retry("BACKEND_ORDER_TRANSIENT_FAILURE")
            } else {
                BackendOrderProjectionResult.ignored("BACKEND_ORDER_SNAPSHOT_INVALID")
            }
        }

    internal fun logBackendProjectionIgnored(
        shopId: Long,
        orderId: Long,
        code: String,
    ): BackendOrderProjectionResult {
        // Logged at error level even though the result is ignored rather than failed.
        CoreLogger.e(
            "ApproveQueue",
            "后台数据未写入，保留已有事实 shopId=$shopId orderId=$orderId reason=$code",
        )
        return BackendOrderProjectionResult.ignored(code)
    }

    /**
     * Example: shop 3 and order 42 give "backend_order_snapshot_digest:v1:3:42".
     */
    private fun backendSnapshotDigestKey(
        shopId: Long,
        orderId: Long,
    ): String = "$BACKEND_SNAPSHOT_DIGEST_KEY_PREFIX:v1:$shopId:$orderId"

    private fun String.toCompleteOrderObjectOrNull(orderId: Long): JSONObject? {
        // Text that does not start with an object brace after trimming returns null without
        // parsing.
        val trimmed = trim().takeIf { it.startsWith("{") } ?: return null
        // Cancellation propagates; any other parse failure means "no object".
        val root = try {
            JSONObject.parseObject(trimmed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        } ?: return null
        // The order is the first of data, body, content or result that holds an object or a JSON
        // string. If none does, the root object itself is used.
        val order = listOf("data", "body", "content", "result").firstNotNullOfOrNull { key ->
            when (val value = root.get(key)) {
                is JSONObject -> value
                is String -> try {
                    JSONObject.parseObject(value)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    null
                }
                else -> null
            }
        } ?: root
        // The id field wins over orderId. When both are missing, the method returns null.
        val resolvedOrderId = order.getLong("id") ?: order.getLong("orderId") ?: return null
        // Example: a matching id with orderStatus, revision 0, details and orderGoodsItems passes.
        // A negative or non-integer revision, or missing details, returns null.
        return order.takeIf {
            resolvedOrderId == orderId &&
                it.containsKey("orderStatus") &&
                (try {
                    it.getInteger("revision")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    null
                })?.let { revision -> revision >= 0 } == true &&
                it.containsKey("details") &&
                (it.containsKey("orderGoodsItems") || it.containsKey("orderPackageItems"))
        }
    }

    internal fun String.explicitProcessOrderIdOrNull(): Long? {
        val trimmed = trim().takeIf { it.startsWith("{") } ?: return null
        val root = try {
            JSONObject.parseObject(trimmed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        } ?: return null
        // Uses the same unwrapping as toCompleteOrderObjectOrNull.
        val order = listOf("data", "body", "content", "result").firstNotNullOfOrNull { key ->
            when (val value = root.get(key)) {
                is JSONObject -> value
                is String -> try {
                    JSONObject.parseObject(value)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    null
                }
                else -> null
            }
        } ?: root
        // Only a positive orderId is returned. The id field is not consulted here.
        return order.getLong("orderId")?.takeIf { it > 0L }
    }

    internal fun isCurrentShopDetail(detail: OrderInfoDetailEntity): Boolean {
        // The current shop may be null, and the admission policy receives it as is.
        val currentShopId = ShopDataScope.currentShopIdOrNull()
        val orderId = detail.orderId
        // The parent order check runs only inside the lambda, when the policy calls it, and it is
        // false without an order id or a current shop.
        return OrderApprovalQueueAdmissionPolicy.allows(
            currentShopId = currentShopId,
            detailShopId = detail.deptId,
            detailId = detail.id,
            orderId = orderId,
            hasReliableSnapshot = detail.id?.let { it in reliableSnapshotDetailIds } == true,
            detail.sourceSn,
        ) { orderId != null && currentShopId != null && isCurrentShopOrder(orderId, currentShopId) }
    }

    /**
     * Reads through CoreDatabaseManager.getDatabase() at call time, not through a captured
     * database.
     */
    private fun isCurrentShopOrder(orderId: Long, currentShopId: Long): Boolean {
        return CoreDatabaseManager.getDatabase().orderInfoDao().getByIdForShop(orderId, currentShopId) != null
    }
}
