package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OrderApproveQueueManager {
    // 初始化状态
    @Volatile
    private var initialized: Boolean = false
    /**
     * Volatile because these are read outside initializeLock from other threads.
     */
    @Volatile
    private var initializedShopId: Long? = null
    private val initializeLock = Any()
    /**
     * The queue is keyed by detail id, so merging the same detail twice replaces the entry instead
     * of duplicating it.
     */
    private val queue = ConcurrentHashMap<Long, OrderInfoDetailEntity>()
    private val reliableSnapshotDetailIds: MutableSet<Long> =
        Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())
    private val autoOpenEventStore = OrderApprovalAutoOpenEventStore()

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
        // The scope and recovery source are checked before reading the current detail, so the
        // queue decision is based on this shop's rows only.
        ShopDataScope.requireUnchanged(expectedScope)
        recoverySource?.requireCurrent()
        val currentBackendDetail = detailDao.getById(detailId, expectedScope.shopId)
        manualQueueDecision.element = BackendProcessFinalStatePolicy.decideManualQueue(
            currentDetailExists = currentBackendDetail != null,
            currentDetailOrderId = currentBackendDetail?.orderId,
            currentApprovalState = currentBackendDetail?.approveStatus,
            recoveredOrderId = orderId
        )
        // Only UPSERT_INIT writes the detail. For any other decision the stored row is left as it
        // is, but the caller still sees the decision through the Ref.
        if (manualQueueDecision.element == BackendProcessManualQueueDecision.UPSERT_INIT) {
            detailDao.insert(detail)
        }
        requireBackendProjectionFenceInCurrentTransaction(
            authority = writeAuthority,
            recoverySource = recoverySource
        )
        // The scope is checked again after the writes, so a shop change during the transaction
        // throws and rolls back the insert.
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
        // The recovery source is checked again after commit, so a stale recovery does not touch
        // the in-memory queue.
        recoverySource?.requireCurrent()
        merge(
            detail = detail,
            notifyNewApproval = notifyPageAfterCommit,
            orderType = projectedOrderType
        )
        OrderSyncBridge.notifyOrderChanged(database, expectedScope, orderId)
        // The result of the listener-only notification is returned as the import outcome.
        return OrderSyncBridge.notifyRemoteOrderImportedListenersOnly(orderId)
    }

    private fun persistBackendManualApprovalSnapshot(
        detail: OrderInfoDetailEntity,
        database: CoreRoomDatabase,
        expectedScope: ShopDataScopeToken,
        originalCreateTime: String,
        approvalCreatedAtMillis: Long?,
        writeAuthority: GoodsInventoryWriteAuthority,
        recoverySource: BackendOrderRecoverySource?
    ): String {
        val detailId = requireNotNull(detail.id)
        val orderId = requireNotNull(detail.orderId)
        // Goods are filtered by detailId because one order can carry several details, and the
        // snapshot must hold only this batch's items.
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
        // The serialized lists are parsed back only to test for emptiness. An approval with
        // neither goods nor package items for this detail is rejected.
        val goodsItems = JSON.parseArray(goodsJson)
        if (goodsItems.isEmpty() && JSON.parseArray(packageJson).isEmpty()) {
            throw IllegalStateException("H5人工审核缺少可信菜品 detailId=$detailId")
        }
        // A null presentation throws IllegalArgumentException before any transaction starts, so
        // nothing is written for an incomplete parent order.
        val auditPresentation = requireNotNull(
            resolveOrderAuditPresentation(database, orderId, detailId, expectedScope.shopId, null)
        ) { "H5人工审核缺少完整父订单展示信息 detailId=$detailId" }
        // The snapshot upsert and the projection fence share one transaction, so the snapshot is
        // never kept without the fence passing. The scope is checked on entry and again before
        // commit, so a shop switch during the write rolls it back.
        database.runInTransaction {
            ShopDataScope.requireUnchanged(expectedScope)
            recoverySource?.requireCurrent()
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
                authority = writeAuthority,
                recoverySource = recoverySource
            )
            ShopDataScope.requireUnchanged(expectedScope)
        }
        // The returned JSON is built from the same goods and package strings that were just
        // persisted, so the two stay consistent.
        return OrderApprovalManager.encodeDetailToJson(
            detail = detail,
            goodsJson = goodsJson,
            packageJson = packageJson,
            fallbackCreateTime = originalCreateTime,
            approvalCreatedAtMillis = approvalCreatedAtMillis,
            auditPresentation = auditPresentation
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
        // The scope is checked before the backend fetch, so no request is made for a shop that is
        // no longer bound.
        ShopDataScope.requireUnchanged(expectedScope)
        return fetchAndSaveOrderDetail(
            database = database,
            orderId = orderId,
            pushedContent = "",
            notifyPageRefresh = notifyPageAfterCommit,
            writeAuthority = writeAuthority,
            allowNamedStatusSignal = true,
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
        recoverySource: BackendOrderRecoverySource?
    ): BackendOrderProjectionResult = withContext(Dispatchers.IO) {
        ensureKnownBackendOrderIo(database, orderId, recoverySource)
    }

    internal suspend fun recoverKnownBackendOrder(
        database: CoreRoomDatabase,
        orderId: Long,
        recoverySource: BackendOrderRecoverySource?
    ): BackendOrderRecoveryResult = withContext(Dispatchers.IO) {
        recoverKnownBackendOrderIo(database, orderId, recoverySource)
    }

    /**
     * This has no withContext of its own. The call it delegates to moves the work onto
     * Dispatchers.IO.
     */
    suspend fun refreshClosedOrderFromBackend(
        database: CoreRoomDatabase,
        orderId: Long,
        recoverySource: BackendOrderRecoverySource?,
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
        recoverySource: BackendOrderRecoverySource?
    ): BackendOrderProjectionResult = withContext(Dispatchers.IO) {
        refreshKnownOrderFromBackendIo(database, orderId, recoverySource)
    }

    internal suspend fun refreshBackendOrderFacts(
        database: CoreRoomDatabase,
        orderId: Long,
        recoverySource: BackendOrderRecoverySource?,
        knownBackendOrder: Boolean,
        recoverOpenH5Facts: Boolean
    ): BackendOrderProjectionResult = withContext(Dispatchers.IO) {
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
        ShopDataScope.requirePublishedBinding(expectedScope)
        validateOrigin()
        val existingRootOrder = detail.id?.let { detailId ->
            database.orderAuditRequestSnapshotDao().getIncludingDeleted(
                id = detailId,
                shopId = expectedScope.shopId
            )
        }
        // A snapshot that exists but is marked deleted means this detail was already handled, so
        // it is never requeued.
        val isRecordedAcrossAllStatuses = existingRootOrder?.isDeleted == true
        val closedOrder = detail.orderId?.let {
            database.orderInfoDao().getByIdForShop(it, expectedScope.shopId)
        }
        val configuredReceiveSources = readConfiguredReceiveSources(expectedScope.shopId)
        // The area visibility check falls back to the stored order's type when the message has
        // none.
        val effectiveOrderType = orderType ?: closedOrder?.orderType
        val areaVisibility = isApprovalAreaVisible(
            detail = detail,
            order = closedOrder,
            orderType = effectiveOrderType
        )
        // Origin is validated again after the database reads and once more inside the scope block,
        // so a change during those reads stops the enqueue.
        validateOrigin()
        val inserted = ShopDataScope.withUnchanged(expectedScope) {
            validateOrigin()
            val admissionDecision = OrderApprovalQueueAdmissionPolicy.allows(
                boundShopId = expectedScope.shopId,
                incomingDeptId = detail.deptId,
                incomingDetailId = detail.id,
                incomingOrderId = detail.orderId,
                shopIdEnforcementEnabled = true,
                incomingSourceSn = detail.sourceSn,
                rootOrderVisibilityUnavailable = { false }
            )
            if (!admissionDecision) {
                CoreLogger.w(
                    "ApproveQueue",
                    "忽略审核消息入队 reason=invalid_identity_or_shop detailId=${detail.id} orderId=${detail.orderId} deptId=${detail.deptId} expectedShopId=${expectedScope.shopId}"
                )
                // Messages that fail identity or shop admission are logged and dropped without
                // touching the queue.
                return@withUnchanged false
            }
            val detailId = requireNotNull(detail.id)
            if (isRecordedAcrossAllStatuses) {
                return@withUnchanged false
            }
            // The id is marked as having a reliable snapshot before the source filter runs, so
            // hidden details count as well.
            reliableSnapshotDetailIds += detailId
            if (
                !OrderReceiveSourcePolicy.isVisible(
                    configuredSources = configuredReceiveSources,
                    orderSource = detail.source,
                    orderType = orderType
                )
            ) {
                // A detail hidden by receive-source configuration is removed from the queue, and
                // the current item and count are refreshed to drop it from the display.
                queue.remove(detailId)
                refreshCurrentAndCount()
                CoreLogger.i(
                    "ApproveQueue",
                    "审核消息已落库但按来源隐藏 detailId=$detailId source=${detail.source.orEmpty()} orderType=${orderType.orEmpty()}"
                )
                return@withUnchanged false
            }
            merge(
                detail = detail,
                notifyNewApproval = notifyNewApproval,
                orderType = orderType,
                configuredSources = configuredReceiveSources,
                knownOrders = closedOrder?.let { mapOf(requireNotNull(it.id) to it) }.orEmpty(),
                knownAreaVisible = areaVisibility
            )
        }
        // The arrival is logged only when notification was requested and merge reported an insert.
        if (notifyNewApproval && inserted) {
            CoreLogger.i("ApproveQueue", "新审核到达 detailId=${detail.id} orderId=${detail.orderId}")
        }
    }

    /**
     * The queue, the reliable-snapshot set and the auto-open events are all cleared for this id,
     * so none of them keeps a stale entry.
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
        // This runs under the init lock, so initialization cannot interleave with the reset and
        // keep the old shop's id or queue.
        synchronized(initializeLock) {
            initialized = false
            initializedShopId = null
            clearQueue()
        }
    }
}
