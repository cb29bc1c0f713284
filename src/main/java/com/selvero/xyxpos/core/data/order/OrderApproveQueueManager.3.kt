package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object OrderApproveQueueManager {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("OrderApproveQueueManager"))
    private val reconciliationLock = Mutex()
    internal val queue = ConcurrentHashMap<Long, OrderInfoDetailEntity>()
    internal val reliableSnapshotDetailIds = Collections.newSetFromMap<Long>(ConcurrentHashMap())
    private val _contentRevision = MutableStateFlow(0L)
    internal val autoOpenEventStore = OrderApprovalAutoOpenEventStore()

    @Volatile private var initialized = false
    @Volatile private var initializedShopId: Long? = null

    fun refresh() {
        val captureScope = ShopDataScope.captureToken()
        val expectedDatabase = CoreDatabaseManager.getDatabase()
        val shopId = captureScope.shopId
        // When the queue is uninitialized or belongs to another shop, a full initialize replaces
        // the incremental refresh.
        if (!initialized || initializedShopId != shopId) {
            initialize()
            return
        }
        scope.launch {
            refreshQueue(expectedDatabase, captureScope)
        }
    }

    suspend fun refreshImportedLocalSnapshot(expectedScope: ShopDataScopeToken) {
        val expectedDatabase = CoreDatabaseManager.getDatabase()
        // Checking the scope both before and after the load, under the lock, rejects a result that
        // straddles a shop switch.
        reconciliationLock.withLock {
            ShopDataScope.requireUnchanged(expectedScope)
            loadFromDatabase(expectedDatabase, expectedScope)
            ShopDataScope.requireUnchanged(expectedScope)
        }
    }

    fun refreshReceiveSourcePreferences() {
        val scopeToken = ShopDataScope.captureToken()
        val expectedDatabase = CoreDatabaseManager.getDatabase()
        scope.launch {
            reloadReceiveSourcePreferences(scopeToken, expectedDatabase)
        }
    }

    suspend fun restoreLocalPendingForUi(
        expectedScope: ShopDataScopeToken = ShopDataScope.captureToken()
    ): List<OrderInfoDetailEntity> {
        return loadFromDatabase(CoreDatabaseManager.getDatabase(), expectedScope)
    }

    fun getAll(): List<OrderInfoDetailEntity> {
        return queue.values.filter { isCurrentShopDetail(it) }
    }

    fun backfillPendingApprovalSnapshotsFromCommittedOrder(
        database: CoreRoomDatabase,
        orderId: Long,
        expectedScope: ShopDataScopeToken,
        validateOrigin: () -> Unit
    ): Boolean {
        fun validate() {
            ShopDataScope.requirePublishedBinding(expectedScope)
            validateOrigin()
        }

        validate()
        // Copy the queue before any reads, so that later removals and merges happen only for
        // entries nobody has replaced in the meantime.
        val queuedBeforeSync = queue.toMap()
        val queuedBeforeSyncIdentities = queuedBeforeSync.map { (detailId, queued) ->
            QueuedOrderApprovalIdentity(
                detailId = detailId,
                orderId = queued.orderId,
                deptId = queued.deptId
            )
        }
        val backendDetails = database.orderInfoDetailDao().getByOrderId(orderId, expectedScope.shopId)
        // Matches "INIT" ignoring case, so the set of details that keep their queue entry does not
        // depend on letter case.
        val validBackendInitDetailIds = backendDetails.asSequence()
            .filter { detail -> detail.approveStatus.equals("INIT", ignoreCase = true) }
            .mapNotNull { detail -> detail.id }
            .toHashSet()
        val staleDetailIds =
            OrderApprovalQueueDatabaseReconciliationPolicy.findStaleDetailIdsForCommittedOrder(
                queuedEntries = queuedBeforeSyncIdentities,
                shopId = expectedScope.shopId,
                backendOrderId = orderId,
                backendInitDetailIds = validBackendInitDetailIds
            )
        val snapshotDao = database.orderAuditRequestSnapshotDao()
        val persistedSnapshots = snapshotDao.getByOrderId(orderId, expectedScope.shopId)
        // The order row is only needed to build snapshot presentation, so it is not read when the
        // order has no persisted snapshots.
        val order = if (persistedSnapshots.isEmpty()) {
            null
        } else {
            database.orderInfoDao().getByIdForShop(orderId, expectedScope.shopId)
        }
        val knownOrders = order?.let { mapOf(orderId to it) } ?: emptyMap()
        val snapshotDetailIds = persistedSnapshots.map(OrderAuditRequestSnapshotEntity::detailId).toHashSet()
        // Only details that have a persisted snapshot and are exactly "INIT" are merged back into
        // the queue.
        val pendingDetails = backendDetails.filter { detail ->
            detail.id in snapshotDetailIds && detail.approveStatus == "INIT"
        }
        // Receive-source preferences are read only when at least one detail will be merged.
        val configuredSources: Set<OrderReceiveSource> =
            if (pendingDetails.isEmpty()) emptySet() else readConfiguredReceiveSources(expectedScope.shopId)
        val knownAreaVisibility: Map<Long?, Boolean> = pendingDetails.associate { detail ->
            detail.id to isApprovalAreaVisible(detail, order)
        }
        val snapshotUpdates = mutableListOf<
            Pair<OrderAuditRequestSnapshotEntity, OrderAuditRequestSnapshotEntity>
            >()
        persistedSnapshots.forEach { snapshot ->
            val presentation = toPresentationSnapshot(snapshot)
            val resolved = resolveOrderAuditPresentation(
                database,
                orderId,
                snapshot.detailId,
                expectedScope.shopId,
                presentation
            ) ?: return@forEach
            val refreshed = snapshot.copy(
                orderType = resolved.orderType,
                tableName = resolved.tableName,
                takeNo = resolved.takeNo
            )
            if (refreshed != snapshot) {
                snapshotUpdates += snapshot to refreshed
            }
        }
        // Check the scope and origin again before writing, because the reads above may have
        // spanned a shop switch.
        validate()
        val projectionChanged = if (snapshotUpdates.isEmpty()) {
            false
        } else {
            ShopScopedDatabaseTransaction.run(
                database = database,
                expectedScope = expectedScope,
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
        // Queue changes run only while the captured shop scope is still in effect.
        val result = ShopDataScope.withUnchanged(expectedScope) {
            validateOrigin()
            staleDetailIds.forEach { detailId ->
                val queuedBeforeSync = queuedBeforeSync[detailId] ?: return@forEach
                // Two-argument remove drops the entry only if it is still the same object seen in
                // the copy, so a newer merge survives.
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
                // Skip a detail whose queue entry changed since the copy; a concurrent update
                // takes precedence.
                if (queue[detailId] != queuedBeforeSync) {
                    return@forEach
                }
                val wasQueued = queue.containsKey(detailId)
                merge(
                    detail = detail,
                    notifyNewApproval = false,
                    orderType = order?.orderType,
                    configuredSources = configuredSources,
                    knownOrders = knownOrders,
                    knownAreaVisible = knownAreaVisibility.getValue(detailId)
                )
                // Counts as a change only when the detail joins or leaves the queue, not when an
                // existing entry is updated.
                presentationChanged = presentationChanged || wasQueued != queue.containsKey(detailId)
            }
            if (projectionChanged) {
                // The revision advances only when a snapshot row was actually written.
                _contentRevision.value += 1L
            }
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

}
