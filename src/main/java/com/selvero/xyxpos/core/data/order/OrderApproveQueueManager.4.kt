package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.KeyedSuspendOperationGate
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

object OrderApproveQueueManager {

    /**
     * SupervisorJob keeps one failed popup coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("OrderApproveQueueManager"))
    private val orderRefreshGate = KeyedSuspendOperationGate<Pair<Long, Long>>()

    // detailId到订单详情的缓存，后台线程可能并发入队
    private val queue = ConcurrentHashMap<Long, OrderInfoDetailEntity>()

    // 快照可信的明细 ID
    private val reliableSnapshotDetailIds =
        Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())

    private val _current = MutableStateFlow<OrderInfoDetailEntity?>(null)

    private val _count = MutableStateFlow(0)

    private val autoOpenEventStore = OrderApprovalAutoOpenEventStore()

    private fun merge(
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
        val sources = configuredSources ?: readConfiguredReceiveSources(shopId)
        // When a batch map is supplied, an order missing from it stays null and the database is
        // not queried.
        val order = if (ordersById != null) {
            ordersById[d.orderId]
        } else {
            d.orderId?.let { orderId ->
                CoreDatabaseManager.database.orderInfoDao().getByIdForShop(orderId, shopId)
            }
        }
        val orderType = explicitOrderType ?: order?.orderType
        // An explicit shouldEnterQueue skips the area and terminal-status check.
        val inCurrentArea = shouldEnterQueue ?: isApprovalAreaVisible(
            detail = d,
            order = order,
            orderType = orderType,
        )
        // Leaving the area or source filter only drops the queue entry; the snapshot flag and
        // popup record stay, unlike the non-INIT branch below.
        if (!inCurrentArea || !OrderReceiveSourcePolicy.isVisible(sources, d.source, orderType)) {
            if (queue.remove(detailId) != null) {
                refreshCurrentAndCount()
            }
            return false
        }
        // Any status other than INIT clears the queue entry, the snapshot flag and the popup
        // record together.
        if (d.approveStatus != "INIT") {
            val removed = queue.remove(detailId) != null
            reliableSnapshotDetailIds.remove(detailId)
            autoOpenEventStore.remove(detailId)
            if (removed) {
                refreshCurrentAndCount()
            }
            return false
        }
        // putIfAbsent keeps the first entity queued for a detailId, so a repeat merge never
        // replaces it, and true is returned only for a fresh insert.
        val inserted = (queue.putIfAbsent(detailId, d) == null)
        if (inserted) refreshCurrentAndCount()
        // The popup is decided separately from insertion, so a detail already in the queue can
        // still publish once if it has no popup record yet.
        if (publishPopupEvent) {
            val firstPublish = autoOpenEventStore.publishOnce(detailId)
            if (firstPublish != null) {
                CoreLogger.i(
                    "ApproveQueue",
                    "发布审核自动弹框 detailId=$detailId orderId=${d.orderId} insertedIntoQueue=$inserted"
                )
                // The shop token is captured here, not inside the coroutine, so the popup stays
                // bound to the shop that was current at merge time.
                val token = ShopDataScope.captureToken()
                scope.launch {
                    notifyApprovalPopup(token, d)
                }
            }
        }
        return inserted
    }

    private fun isApprovalAreaVisible(
        detail: OrderInfoDetailEntity,
        order: OrderInfoEntity?,
        orderType: String? = order?.orderType,
    ): Boolean {
        // 已处于终态的订单不再进入审核队列
        if (OrderLifecycleStatus.terminalStatuses.any { status -> status.storageValue == order?.orderStatus }) {
            return false
        }
        val settings = TableDisplayAreaSettingsStore.read(CoreDatabaseManager.applicationContext)
        // SELF details, and details without an order, keep their own source; otherwise the order's
        // source wins when it is non-null.
        val effectiveSource = if (detail.source == "SELF" || order == null) {
            detail.source
        } else {
            order.orderSource ?: detail.source
        }
        return OrderReceiveAreaPolicy.isVisible(
            settings,
            effectiveSource,
            orderType,
            order?.deskAreaId,
        )
    }

    private fun readConfiguredReceiveSources(shopId: Long): Set<OrderReceiveSource> {
        return OrderReceiveSourcePreferenceStore.read(
            CoreDatabaseManager.applicationContext,
            shopId,
        ).sources
    }

    /**
     * 批量读取队列过滤所需的订单与审核请求快照；
     * 订单类型缺失或为空时以快照的显示订单类型补齐。
     */
    private fun loadApprovalSourceContext(
        database: CoreRoomDatabase,
        details: List<OrderInfoDetailEntity>,
        shopId: Long,
    ): ApprovalQueueSourceContext {
        if (details.isEmpty()) return ApprovalQueueSourceContext()
        // Only positive ids are queried; an empty list skips the query.
        val detailIds = details.mapNotNull { detail -> detail.id?.takeIf { it > 0L } }
        val exactRequestSnapshotsByDetailId = if (detailIds.isEmpty()) {
            emptyMap()
        } else {
            database.orderAuditRequestSnapshotDao().getByDetailIds(detailIds, shopId)
                .associateBy { record -> record.detailId }
        }
        val orderIds = details.mapNotNull { detail ->
            detail.orderId?.takeIf { id -> id > 0L }
        }.distinct()
        val ordersById = if (orderIds.isEmpty()) {
            emptyMap()
        } else {
            database.orderInfoDao()
                .getByIdsForShop(orderIds, shopId)
                .mapNotNull { order -> order.id?.let { orderId -> orderId to order } }
                .toMap()
        }
        val persistedOrderTypeByDetailId = details.mapNotNull { detail ->
            val detailId = detail.id ?: return@mapNotNull null
            // A blank order type falls back to the snapshot's displayOrderType; the entry is kept
            // even when both are absent.
            val fallbackOrderType = ordersById[detail.orderId]
                ?.orderType
                ?.takeIf { orderType -> orderType.isNotBlank() }
                ?: exactRequestSnapshotsByDetailId[detailId]?.displayOrderType
            detailId to fallbackOrderType
        }.toMap()
        return ApprovalQueueSourceContext(
            ordersById,
            exactRequestSnapshotsByDetailId.keys,
            persistedOrderTypeByDetailId,
        )
    }

    private fun clearQueue() {
        queue.clear()
        reliableSnapshotDetailIds.clear()
        autoOpenEventStore.reset()
        refreshCurrentAndCount()
    }

    private fun refreshCurrentAndCount() {
        // 只统计当前门店的明细
        val visibleDetails = queue.values.filter(::isCurrentShopDetail)
        // The queue can hold other shops' details, so the count covers only the current shop.
        _count.value = visibleDetails.size
        // An empty visible queue also clears the popup records.
        if (visibleDetails.isEmpty()) {
            autoOpenEventStore.clear()
        }
        // 保持当前激活项不变（如果仍在队列中），否则取第一条
        val id = _current.value?.id
        if (id != null && visibleDetails.any { it.id == id }) return
        _current.value = visibleDetails.firstOrNull()
    }

    private fun OrderAuditRequestSnapshotEntity.toPresentationSnapshot(): OrderAuditPresentationSnapshot =
        OrderAuditPresentationSnapshot(displayOrderType, displayTableName, displayTakeNo)

    private suspend fun fetchAndSaveOrderDetail(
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
        // Checked before the token is taken, so a recovery source that is no longer current fails
        // before any refresh.
        recoverySource?.requireCurrent()
        val token = recoverySource?.identity?.token ?: ShopDataScope.captureToken()
        // Refreshes of the same order in the same shop run one at a time, e.g. key (7, 42); other
        // orders and shops are not blocked.
        val gateKey = writeAuthority.shopId to orderId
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
        // Automatic approval is scheduled only for APPLIED or UNCHANGED results, and only after
        // the gate is released.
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

}
