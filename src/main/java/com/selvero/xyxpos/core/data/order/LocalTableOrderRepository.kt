package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.goods.GoodsInfoManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryDelta
import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockRequest
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeePaymentType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.math.BigDecimal
import java.util.Locale

// 终态保持不变；否则按是否结算返回 SETTLE 或 PAY。
internal fun resolvePaymentCommittedLifecycleStatus(
    finalizeSettlement: Boolean,
    currentStatus: OrderLifecycleStatus
): OrderLifecycleStatus {
    if (currentStatus.isTerminal()) {
        return currentStatus
    }
    return if (finalizeSettlement) {
        OrderLifecycleStatus.SETTLE
    } else {
        OrderLifecycleStatus.PAY
    }
}

// 返回关联订单状态为 INIT 或 PAY 的桌台 ID。
internal fun resolveOrderedDeskIds(
    activeRecords: Collection<DeskRecordEntity>,
    orderStatusById: Map<Long, String?>
): Set<Long> {
    // Several records on one desk yield that desk ID once.
    return activeRecords.mapNotNull { record ->
        val deskId = record.deskId ?: return@mapNotNull null
        // Records with a missing, zero or negative order ID are skipped.
        val orderId = record.orderId?.takeIf { it > 0L } ?: return@mapNotNull null
        // Status is trimmed and matched ignoring case; a missing or unrecognised status never
        // matches, so the desk is dropped.
        val storedStatus = orderStatusById[orderId]?.trim()
        val status = OrderLifecycleStatus.entries.firstOrNull {
            it.storageValue.equals(storedStatus, ignoreCase = true)
        }
        deskId.takeIf {
            status in setOf(OrderLifecycleStatus.INIT, OrderLifecycleStatus.PAY)
        }
    }.toSet()
}

/**
 * OrderUtil 使用的桌台订单仓库：在订单、桌台相关 DAO 之上提供读取与本地变更。
 * 店铺范围取自当前绑定的店铺；数据库由 databaseProvider 提供。
 */
class LocalTableOrderRepository(
    private val validateExecution: () -> Unit = {},
    private val databaseProvider: () -> CoreRoomDatabase = { CoreDatabaseManager.getDatabase() },
) {
    val database: CoreRoomDatabase
        get() = databaseProvider()

    private fun shopId(): Long = ShopDataScope.requireCurrentShopId()

    // ---- reads: orders ----

    fun loadOrderById(orderId: Long): OrderInfoEntity? =
        database.orderInfoDao().getByIdForShop(orderId, shopId())

    fun loadOrderInfoById(orderId: Long): OrderInfoEntity? =
        database.orderInfoDao().getByIdForShop(orderId, shopId())

    /** The state check also sees a deleted (voided) order, so its status can be read. */
    fun loadOrderInfoForStateCheck(orderId: Long): OrderInfoEntity? =
        database.orderInfoDao().getIncludingDeleted(orderId, shopId())

    /** Reads the order for the token's shop, refusing once the shop has changed. */
    fun getOrderById(orderId: Long, shopToken: ShopDataScopeToken): OrderInfoEntity? =
        database.orderInfoDao().getByIdForShop(orderId, ShopDataScope.requireUnchanged(shopToken))

    fun loadOrdersByIds(orderIds: Collection<Long>, shopId: Long): List<OrderInfoEntity> =
        if (orderIds.isEmpty()) emptyList() else database.orderInfoDao().getByIdsForShop(orderIds.distinct(), shopId)

    fun loadOrdersByIdsForShop(orderIds: Collection<Long>, shopId: Long): List<OrderInfoEntity> =
        loadOrdersByIds(orderIds, shopId)

    fun loadOrdersByIdsReadOnly(orderIds: Collection<Long>, shopId: Long): List<OrderInfoEntity> =
        loadOrdersByIds(orderIds, shopId)

    /** The open order of the desk's active record. */
    fun loadActiveOrderForDesk(deskId: Long): OrderInfoEntity? {
        val shopId = shopId()
        val record = database.deskRecordDao().getActiveByDeskId(deskId, shopId) ?: return null
        val recordId = record.id ?: return null
        return database.orderInfoDao().getLatestByDeskRecordId(shopId = shopId, deskRecordId = recordId)
    }

    fun loadOrder(deskId: Long): OrderInfoEntity? = loadActiveOrderForDesk(deskId)

    /** Every live order on the desk's active records. */
    fun loadActiveOrdersForDesk(deskId: Long): List<OrderInfoEntity> {
        val shopId = shopId()
        val recordIds = database.deskRecordDao().getActiveRecordsByDeskId(deskId, shopId).mapNotNull { it.id }
        if (recordIds.isEmpty()) return emptyList()
        return database.orderInfoDao().getByDeskRecordIds(shopId = shopId, deskRecordIds = recordIds)
    }

    /** The orders sharing the order's desk record (the order itself included). */
    fun loadRelatedOrders(orderId: Long): List<OrderInfoEntity> {
        val shopId = shopId()
        val order = database.orderInfoDao().getByIdForShop(orderId, shopId) ?: return emptyList()
        val recordId = order.deskRecordId?.takeIf { it > 0L } ?: return listOf(order)
        return database.orderInfoDao().getByDeskRecordIds(shopId = shopId, deskRecordIds = listOf(recordId))
    }

    // ---- reads: order rows ----

    fun loadOrderInfoDetails(orderId: Long): List<OrderInfoDetailEntity> =
        database.orderInfoDetailDao().getByOrderId(orderId, shopId())

    fun loadOrderGoodsItems(orderId: Long): List<OrderGoodsItemEntity> =
        database.orderGoodsItemDao().getByOrderId(orderId, shopId())

    fun loadOrderGoodsItems(orderIds: Collection<Long>): List<OrderGoodsItemEntity> =
        if (orderIds.isEmpty()) emptyList() else database.orderGoodsItemDao().getByOrderIds(orderIds.distinct(), shopId())

    fun loadOrderPackageItems(orderId: Long): List<OrderPackageItemEntity> =
        database.orderPackageItemDao().getByOrderId(orderId, shopId())

    fun loadOrderPackageItems(orderIds: Collection<Long>): List<OrderPackageItemEntity> =
        if (orderIds.isEmpty()) emptyList() else database.orderPackageItemDao().getByOrderIds(orderIds.distinct(), shopId())

    fun loadOrderTaxRecords(orderId: Long): List<OrderTaxRecordEntity> =
        database.orderTaxRecordDao().getByOrderId(orderId, shopId())

    fun loadOrderAdditionalRecords(orderId: Long): List<OrderAdditionalRecordEntity> =
        database.orderAdditionalRecordDao().getByOrderId(orderId, shopId())

    fun loadOrderProcesses(orderId: Long): List<OrderProcessEntity> =
        database.orderProcessDao().getByOrderIds(listOf(orderId), shopId())

    /** The order id an ordered goods row belongs to; a missing row or order id throws. */
    fun requireOrderIdForGoodsItem(itemId: Long): Long =
        requireNotNull(database.orderGoodsItemDao().getById(itemId, shopId())?.orderId?.takeIf { it > 0L }) {
            "ORDER_GOODS_ITEM_NOT_FOUND"
        }

    /** The order id an ordered package row belongs to; a missing row or order id throws. */
    fun requireOrderIdForPackageItem(itemId: Long): Long =
        requireNotNull(database.orderPackageItemDao().getById(itemId, shopId())?.orderId?.takeIf { it > 0L }) {
            "ORDER_PACKAGE_ITEM_NOT_FOUND"
        }

    // ---- reads: desk records ----

    fun loadDeskRecordById(deskRecordId: Long?): DeskRecordEntity? =
        deskRecordId?.let { database.deskRecordDao().getById(it, shopId()) }

    fun loadDeskRecordByOrderId(orderId: Long): DeskRecordEntity? {
        val shopId = shopId()
        database.deskRecordDao().getByOrderId(orderId, shopId)?.let { return it }
        val recordId = database.orderInfoDao().getByIdForShop(orderId, shopId)?.deskRecordId ?: return null
        return database.deskRecordDao().getById(recordId, shopId)
    }

    // ---- reads: hold orders ----

    fun getHoldOrders(): List<HoldOrderEntity> = database.holdOrderDao().getAll(shopId())

    // ---- reads: settlement and payments ----

    fun loadOrderDiscount(orderId: Long): OrderSettlementDiscount =
        loadOrderInfoById(orderId)?.recordedSettlementDiscount() ?: OrderSettlementDiscount()

    fun loadPaymentSettlementSnapshot(orderId: Long): OrderPaymentSettlementSnapshot {
        val shopId = shopId()
        return buildOrderPaymentSettlementSnapshot(
            shopId = shopId,
            orderId = orderId,
            payments = database.orderPaymentDao().getByOrderId(orderId, shopId),
        )
    }

    fun loadCompletedPaymentLines(orderId: Long): List<OrderSettlementPaymentLine> =
        loadPaymentSettlementSnapshot(orderId).lines

    fun loadPaymentHistoryLines(orderId: Long): List<OrderPaymentHistoryLine> {
        val shopId = shopId()
        return OrderPaymentHistoryMapper.map(database.orderPaymentDao().getByOrderId(orderId, shopId), orderId, shopId)
    }

    /** Settlement view and history read from one set of payment rows. */
    fun loadPaymentReadSnapshot(orderId: Long): OrderPaymentReadSnapshot {
        val shopId = shopId()
        val payments = database.orderPaymentDao().getByOrderId(orderId, shopId)
        return OrderPaymentReadSnapshot(
            settlement = buildOrderPaymentSettlementSnapshot(shopId, orderId, payments),
            history = OrderPaymentHistoryMapper.map(payments, orderId, shopId),
        )
    }

    /** Amounts of the order's recorded manual-entry fees, by fee config id. */
    fun loadManualAdditionalFeeAmounts(orderId: Long): Map<Long, BigDecimal> {
        val manualIds = ShopRuntimeConfigManager.settlementConfig().additionalFees
            .filter { ShopAdditionalFeePaymentType.fromValue(it.paymentType) == ShopAdditionalFeePaymentType.MANUAL_ENTRY }
            .map { it.id }
            .toSet()
        return loadOrderAdditionalRecords(orderId)
            .filter { it.additionalId in manualIds }
            .mapNotNull { record ->
                val id = record.additionalId ?: return@mapNotNull null
                id to (record.additionalAmount ?: BigDecimal.ZERO)
            }
            .toMap()
    }

    // ---- reads: snapshots and bundles ----

    /** The order with every row that travels with it in a sync message; null when absent. */
    fun loadOrderSyncBundle(orderId: Long, shopId: Long = shopId()): OrderSyncBundle? {
        val db = database
        val order = db.orderInfoDao().getByIdForShop(orderId, shopId) ?: return null
        return OrderSyncBundle(
            order = order,
            deskRecord = order.deskRecordId?.let { db.deskRecordDao().getById(it, shopId) }
                ?: db.deskRecordDao().getByOrderId(orderId, shopId),
            details = db.orderInfoDetailDao().getByOrderId(orderId, shopId),
            items = db.orderGoodsItemDao().getByOrderId(orderId, shopId),
            packageItems = db.orderPackageItemDao().getByOrderId(orderId, shopId),
            payments = db.orderPaymentDao().getByOrderId(orderId, shopId),
            taxRecords = db.orderTaxRecordDao().getByOrderId(orderId, shopId),
            additionalRecords = db.orderAdditionalRecordDao().getByOrderId(orderId, shopId),
            processes = db.orderProcessDao().getByOrderIds(listOf(orderId), shopId),
            heldOrder = db.holdOrderDao().getById(orderId, shopId),
        )
    }

    /** The bundle of a finished order for reporting, read for the token's shop. */
    fun loadOrderReportingBundle(orderId: Long, token: ShopDataScopeToken): OrderSyncBundle? {
        ShopDataScope.requireUnchanged(token)
        val bundle = loadOrderSyncBundle(orderId, token.shopId)
        ShopDataScope.requireUnchanged(token)
        return bundle
    }

    /** Completes the committed order seed into the full bundle read back in the same transaction. */
    fun completeCommittedFinancialSnapshot(seed: OrderSyncBundle, token: ShopDataScopeToken): OrderSyncBundle? =
        loadOrderReportingBundle(requireNotNull(seed.order.id), token)

    /** The order's goods and package lines repriced against the current catalog. */
    internal fun loadCurrentOrderPricing(order: OrderInfoEntity, token: ShopDataScopeToken): OrderCurrentPricingItems {
        val shopId = ShopDataScope.requireUnchanged(token)
        val orderId = requireNotNull(order.id)
        return OrderCurrentPricingPolicy.project(
            order = order,
            items = database.orderGoodsItemDao().getByOrderId(orderId, shopId),
            packages = database.orderPackageItemDao().getByOrderId(orderId, shopId),
            catalog = GoodsInfoManager.cacheSnapshot,
        )
    }

    /** Active desk records by desk id, and the desks whose order is still INIT or PAY. */
    internal fun loadTableSnapshot(): LocalTableOrderSnapshot {
        val shopId = shopId()
        val records = database.deskRecordDao().getActiveRecords(shopId)
        val orderIds = records.mapNotNull { it.orderId?.takeIf { id -> id > 0L } }.distinct()
        val statusById = loadOrdersByIds(orderIds, shopId).mapNotNull { order ->
            order.id?.let { it to order.orderStatus }
        }.toMap()
        return LocalTableOrderSnapshot(
            activeRecordMap = records.filter { it.deskId != null }.associateBy { requireNotNull(it.deskId) },
            orderedDeskIds = resolveOrderedDeskIds(records, statusById),
        )
    }

    /** The full desk status snapshot the authority publishes; runs inside the caller's transaction. */
    fun buildCurrentDeskStatusSnapshot(
        shopId: Long,
        authority: TableStatusSnapshotAuthority,
    ): JSONObject {
        val token = ShopDataScope.captureToken()
        check(token.shopId == shopId)
        val db = database
        val desks = db.deskInfoDao().getAll(shopId)
        val statusByDeskId = desks.mapNotNull { desk ->
            runCatching { DeskStatusEnum.fromValue(desk.useStatus) }.getOrNull()?.let { desk.id to it }
        }.toMap()
        return TableStatusSnapshotPayloadFactory.create(
            records = db.deskRecordDao().getActiveRecords(shopId),
            terminalUnorderedRecords = db.deskRecordDao().getLatestClosedUnorderedPerDesk(shopId),
            exactUseStatusByDeskId = statusByDeskId,
            authority = authority,
            snapshotCreatedAtMillis = System.currentTimeMillis(),
            snapshotSequence = TableStatusSnapshotVersions.next(db, token, authority),
        )
    }

    /** Desk, member and service staff texts of each order's desk record, by order id. */
    fun loadOrderDeskSearchSummaries(
        orders: Collection<OrderInfoEntity>,
        shopId: Long = shopId(),
    ): Map<Long, OrderDeskSearchSummary> {
        val db = database
        val recordIds = orders.mapNotNull { it.deskRecordId?.takeIf { id -> id > 0L } }.distinct()
        val records = if (recordIds.isEmpty()) emptyMap() else {
            db.deskRecordDao().getHistoryByIds(recordIds, shopId).associateBy { it.id }
        }
        val deskIds = (orders.mapNotNull { it.deskId } + records.values.mapNotNull { it.deskId }).distinct()
        val deskNames = if (deskIds.isEmpty()) emptyMap() else {
            db.deskInfoDao().getByIds(deskIds, shopId).associate { it.id to it.name.orEmpty() }
        }
        return orders.mapNotNull { order ->
            val orderId = order.id ?: return@mapNotNull null
            val record = order.deskRecordId?.let { records[it] }
            val deskId = record?.deskId ?: order.deskId
            orderId to OrderDeskSearchSummary(
                orderId = orderId,
                deskId = deskId,
                deskName = deskId?.let { deskNames[it] }.orEmpty(),
                memberId = record?.memberId ?: order.vipMemId,
                memberText = record?.memberText.orEmpty(),
                serviceStaffText = record?.serviceStaffText ?: order.serviceStaffName.orEmpty(),
            )
        }.toMap()
    }

    fun loadOrdersByStorageRange(
        businessStartDate: String,
        businessEndDateExclusive: String,
        storageStartDate: String,
        storageEndDateExclusive: String,
        shopId: Long,
    ): List<OrderInfoEntity> = database.orderInfoDao().getStoreOrderRangeCandidates(
        shopId = shopId,
        businessStartDate = businessStartDate,
        businessEndDateExclusive = businessEndDateExclusive,
        storageStartDate = storageStartDate,
        storageEndDateExclusive = storageEndDateExclusive,
    )

    fun loadStoreOrderEntities(
        businessStartDate: String,
        businessEndDateExclusive: String,
        storageStartDate: String,
        storageEndDateExclusive: String,
        shopId: Long,
    ): List<OrderInfoEntity> = loadOrdersByStorageRange(
        businessStartDate, businessEndDateExclusive, storageStartDate, storageEndDateExclusive, shopId,
    )

    // ---- reads: desks and held orders ----

    fun getHoldOrderIds(): Set<Long> = database.holdOrderDao().getAllIds(shopId()).toSet()

    /**
     * The desk's active record for the order: the record bound to the order, else the desk's
     * active record.
     */
    fun loadActiveDeskRecord(deskId: Long, orderId: Long?, timeoutMillis: Long): DeskRecordEntity? {
        val shopId = shopId()
        val records = database.deskRecordDao().getActiveRecordsByDeskId(deskId, shopId)
        return records.lastOrNull { orderId != null && it.orderId == orderId } ?: records.lastOrNull()
    }

    /** The open order on the desk given by its code. */
    fun loadActiveHeldOrderByDeskId(deskId: Long): OrderInfoEntity? = loadActiveOrderForDesk(deskId)

    /** The desk's active record that waits for cleaning, read for the expected shop. */
    fun loadDeskRecordForCleaning(deskId: Long, expectedScope: ShopDataScopeToken): DeskRecordEntity? {
        val shopId = ShopDataScope.requireUnchanged(expectedScope)
        return database.deskRecordDao().getActiveRecordsByDeskId(deskId, shopId).lastOrNull {
            it.deskFlowStatus?.trim()?.uppercase(Locale.ROOT) == DeskStatusEnum.TO_BE_CLEANED.remoteValue
        }
    }

    /** True while the record is still the desk's record waiting for cleaning. */
    fun canCompleteDeskCleaning(deskId: Long, deskRecordId: Long, expectedScope: ShopDataScopeToken): Boolean =
        loadDeskRecordForCleaning(deskId, expectedScope)?.id == deskRecordId

    // ---- inventory ----

    /**
     * Stock each line draws on, merged per target: goods lines draw on the goods (and on the spec
     * when one is chosen), package lines on the package. Refunded quantities draw nothing.
     */
    fun buildInventoryLockRequests(
        goodsItems: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
    ): List<GoodsInventoryLockRequest> {
        val counts = linkedMapOf<Pair<GoodsInventoryTargetType, Long>, BigDecimal>()
        fun add(type: GoodsInventoryTargetType, id: Long?, count: BigDecimal) {
            if (id == null || id <= 0L || count.signum() <= 0) return
            counts[type to id] = (counts[type to id] ?: BigDecimal.ZERO) + count
        }
        goodsItems.forEach { item ->
            val count = (item.quantity ?: BigDecimal.ZERO) - (item.refundCount ?: BigDecimal.ZERO)
            add(GoodsInventoryTargetType.GOODS, item.goodsId, count)
            add(GoodsInventoryTargetType.SPEC, item.specId, count)
        }
        packageItems.forEach { item ->
            val count = ((item.quantity ?: 0) - (item.refundCount ?: 0)).toBigDecimal()
            add(GoodsInventoryTargetType.PACKAGE, item.packageId, count)
        }
        return counts.map { (target, count) -> GoodsInventoryLockRequest(target.first, target.second, count) }
    }

    /** The lock requests of each approval detail, by detail id. */
    fun buildInventoryLockRequestsByDetail(
        itemsByDetailId: Map<Long, List<OrderGoodsItemEntity>>,
        packageItemsByDetailId: Map<Long, List<OrderPackageItemEntity>>,
    ): Map<Long, List<GoodsInventoryLockRequest>> =
        (itemsByDetailId.keys + packageItemsByDetailId.keys).associateWith { detailId ->
            buildInventoryLockRequests(
                itemsByDetailId[detailId].orEmpty(),
                packageItemsByDetailId[detailId].orEmpty(),
            )
        }

    /** The stock the accepted lines consume, one non-negative entry per target. */
    internal fun calculateInventoryConsumption(
        goodsItems: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
        token: ShopDataScopeToken,
    ): List<GoodsInventoryDelta> {
        ShopDataScope.requireUnchanged(token)
        return buildInventoryLockRequests(goodsItems, packageItems)
            .map { GoodsInventoryDelta(it.targetType, it.targetId, it.count) }
    }

    // ---- order state checks ----

    /** Dishes can be added while the order is still open (not in a terminal state). */
    fun canAddDishes(orderId: Long): Boolean {
        val order = loadOrderInfoById(orderId) ?: return false
        return lifecycleOf(order)?.isTerminal() == false
    }

    /** Only an open order with no completed payment can be split. */
    fun canSplitOrder(orderId: Long): Boolean {
        val order = loadOrderInfoById(orderId) ?: return false
        return lifecycleOf(order) == OrderLifecycleStatus.INIT && loadCompletedPaymentLines(orderId).isEmpty()
    }

    /** A payment can be revoked while it is one of the order's completed, unrefunded payments. */
    fun canRevokeCompletedPayment(orderId: Long, paymentId: Long): Boolean {
        loadOrderInfoById(orderId) ?: return false
        return loadCompletedPaymentLines(orderId).any { it.paymentId == paymentId }
    }

    private fun lifecycleOf(order: OrderInfoEntity): OrderLifecycleStatus? {
        val stored = order.orderStatus?.trim()
        return OrderLifecycleStatus.entries.firstOrNull { it.storageValue.equals(stored, ignoreCase = true) }
    }

    // ---- hold orders ----

    /** Marks every held order of the current shop deleted. */
    fun clearAllHoldOrders() {
        val shopId = shopId()
        val db = database
        db.runInTransaction {
            val now = System.currentTimeMillis()
            db.holdOrderDao().getAllIds(shopId).forEach { id ->
                validateExecution()
                db.holdOrderDao().markDeleted(id, shopId, now)
            }
        }
    }

    /** Marks the hold of the given order deleted. */
    fun clearHeldOrder(order: OrderInfoEntity) {
        val id = order.id ?: return
        database.holdOrderDao().markDeleted(id, shopId(), System.currentTimeMillis())
    }

    // ---- mutation locks and urging ----

    /**
     * Runs the block holding the order's submission lock, and the desk's lock when the request
     * names a desk, so concurrent commands on one order or desk never interleave.
     */
    internal fun <T> withAuthoritativeMutationResourceLock(
        request: OrderMutationRequest,
        expectedShopToken: ShopDataScopeToken,
        block: () -> T,
    ): T = OrderReportRemoteRepository.withSubmissionLockBlocking(request.orderId, expectedShopToken) {
        val deskId = request.deskId
        if (deskId == null) {
            block()
        } else {
            BusinessObjectNetworkGate.run("desk:${expectedShopToken.shopId}:$deskId") {
                ShopDataScope.requireUnchanged(expectedShopToken)
                block()
            }
        }
    }

    /**
     * Marks the order's unserved goods lines (or only the given line) urged; returns the order, or
     * null when the order or the line is missing.
     */
    fun urgeOrder(orderId: Long, itemId: Long?): OrderInfoEntity? {
        val shopId = shopId()
        val db = database
        return db.runInTransaction<OrderInfoEntity?> {
            val order = db.orderInfoDao().getByIdForShop(orderId, shopId) ?: return@runInTransaction null
            val rushTime = CoreTimeManager.currentStorageDateTime()
            val targets = db.orderGoodsItemDao().getByOrderId(orderId, shopId).filter { item ->
                if (itemId != null) item.id == itemId else item.serveMeal != true
            }
            if (itemId != null && targets.isEmpty()) return@runInTransaction null
            validateExecution()
            db.orderGoodsItemDao().updateAll(targets.map { it.copy(rushStatus = true, rushTime = rushTime) })
            db.orderInfoDao().markSyncRequired(order)
            order
        }
    }

    // ---- authoritative order commands not yet written ----
    // The members below are what the local authority's command path calls; their writes go through
    // the prepared-mutation rows (PreparedOrderUpdate, ConfirmedLocalMutation) and are not written
    // yet. Each fails loudly instead of reporting a commit that did not happen.

    private fun notWritten(member: String): Nothing =
        throw UnsupportedOperationException("LocalTableOrderRepository.$member is not written yet")

    /** Approved add-dish continuation: returns the committed order snapshot. */
    internal fun appendItems(
        deskId: Long?,
        orderId: Long,
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
        source: String,
        summary: OrderSettlementSummary,
        overrideVipMemId: Boolean,
        continuationToken: ShopDataScopeToken,
        detailId: Long,
        contextJson: String,
    ): OrderSyncBundle? = notWritten("appendItems")

    /** Approved order creation continuation: returns the created order. */
    internal fun commitApprovedOrderCreation(
        deskId: Long,
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
        orderId: Long,
        source: String,
        remark: String,
        serviceStaffId: Long?,
        serviceStaffName: String?,
        summary: OrderSettlementSummary,
        detailId: Long,
        contextJson: String,
        continuationToken: ShopDataScopeToken,
    ): OrderInfoEntity? = notWritten("commitApprovedOrderCreation")

    /** Approved quick order continuation: returns the created order. */
    internal fun commitApprovedQuickOrderCreation(
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
        orderId: Long,
        source: String,
        orderType: String,
        vipMemberId: Long?,
        serviceStaffId: Long?,
        serviceStaffName: String?,
        remark: String,
        dinerCount: Int,
        summary: OrderSettlementSummary,
        deskRecordId: Long?,
        detailId: Long,
        contextJson: String,
        continuationToken: ShopDataScopeToken,
    ): OrderInfoEntity? = notWritten("commitApprovedQuickOrderCreation")

    /** Authoritative retrieval of a held order; its write goes with the command receipt. */
    internal fun retrieveOrder(orderId: Long, commitContext: OrderMutationCommitContext): OrderInfoEntity? =
        notWritten("retrieveOrder")

    /** Authoritative urge; its rows go with the command receipt (urgeOrder is the direct write). */
    internal fun markOrderUrged(
        orderId: Long,
        itemId: Long?,
        expectedShopToken: ShopDataScopeToken,
        commitContext: OrderMutationCommitContext,
    ): Boolean = notWritten("markOrderUrged")

    internal fun commitOrderMutationTransaction(
        request: OrderMutationRequest,
        commitContext: OrderMutationCommitContext,
    ): OrderMutationCommitResult = notWritten("commitOrderMutationTransaction")

    internal fun createPendingApprovalDetail(
        orderId: Long,
        operatorType: String,
        orderSource: String,
        goodsList: List<OrderGoodsItemEntity>,
        packageList: List<OrderPackageItemEntity>,
        contextJson: String,
        expectedShopToken: ShopDataScopeToken,
        commitContext: OrderMutationCommitContext,
    ): Unit = notWritten("createPendingApprovalDetail")

    internal fun saveOrder(
        deskId: Long?,
        items: List<OrderGoodsItemEntity>,
        packageItem: List<OrderPackageItemEntity>,
        orderId: Long,
        orderSoruce: String,
        orderType: String?,
        remark: String?,
        serviceStaffId: Long?,
        serviceStaffName: String?,
        bindDeskRecordOrderId: Boolean,
        settlementSummary: OrderSettlementSummary?,
        overrideVipMemId: Boolean,
        expectedShopToken: ShopDataScopeToken,
        approvalOriginDetailId: Long?,
        approvalContextJson: String?,
        commitContext: OrderMutationCommitContext,
    ): Long? = notWritten("saveOrder")

    internal fun saveQuickOrder(
        items: List<OrderGoodsItemEntity>,
        packageItem: List<OrderPackageItemEntity>,
        orderId: Long,
        orderSoruce: String,
        orderType: String?,
        selectedMemberId: Long?,
        serviceStaffId: Long?,
        serviceStaffName: String?,
        remark: String,
        manualDinerCount: Int,
        priceComparisonSummary: OrderSettlementSummary?,
        overrideVipMemId: Boolean,
        targetDeskRecordId: Long?,
        expectedShopToken: ShopDataScopeToken,
        approvalOriginDetailId: Long?,
        approvalContextJson: String?,
        deferredApproval: DeferredSelfOrderApproval?,
        autoAcceptSelfOrder: Boolean,
        commitContext: OrderMutationCommitContext,
        asHeldDraft: Boolean,
    ): Long? = notWritten("saveQuickOrder")

    internal fun appendItems(
        deskId: Long?,
        orderId: Long,
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
        orderSoruce: String,
        settlementSummary: OrderSettlementSummary?,
        overrideVipMemId: Boolean,
        expectedShopToken: ShopDataScopeToken,
        approvalOriginDetailId: Long?,
        approvalContextJson: String?,
        commitContext: OrderMutationCommitContext,
    ): Long? = notWritten("appendItems")

    internal fun cancelOrder(
        orderId: Long,
        reason: String?,
        returnInventory: Boolean,
        commitContext: OrderMutationCommitContext,
    ): Boolean = notWritten("cancelOrder")

    internal fun cancelOrderGoodsItem(
        orderedItemId: Long,
        quantity: Int,
        remark: String?,
        returnInventory: Boolean,
        damagedQuantity: Int,
        settlementSnapshot: OrderSettlementSummary,
        context: OrderMutationCommitContext,
    ): Boolean = notWritten("cancelOrderGoodsItem")

    internal fun cancelOrderPackageItem(
        orderedItemId: Long,
        quantity: Int,
        remark: String?,
        returnInventory: Boolean,
        damagedQuantity: Int,
        settlementSnapshot: OrderSettlementSummary,
        context: OrderMutationCommitContext,
    ): Boolean = notWritten("cancelOrderPackageItem")

    internal fun moveOrderToDesk(
        sourceOrderId: Long,
        targetDeskId: Long,
        commitContext: OrderMutationCommitContext,
        expectedShopToken: ShopDataScopeToken,
    ): Unit = notWritten("moveOrderToDesk")

    internal fun saveSplitOrders(
        deskId: Long?,
        splitInput: List<SplitOrderMutationInput>,
        commitContext: OrderMutationCommitContext,
        expectedShopToken: ShopDataScopeToken,
        discardUnallocatedReason: String?,
        calculateSummary: (
            items: List<OrderGoodsItemEntity>,
            packageItems: List<OrderPackageItemEntity>,
            manualDinerCount: Int,
            orderType: String?,
        ) -> OrderSettlementSummary,
    ): Unit = notWritten("saveSplitOrders")

    internal fun prepareRefundAuditSnapshot(
        orderId: Long,
        expectedShopToken: ShopDataScopeToken,
    ): OrderRefundAuditSnapshot = notWritten("prepareRefundAuditSnapshot")

    internal fun refundOrder(
        orderId: Long,
        reason: String?,
        returnInventory: Boolean,
        refundAudit: OrderRefundAuditSnapshot,
        expectedShopToken: ShopDataScopeToken,
        paymentRequestValidator: OrderMutationCommitContext,
    ): Boolean = notWritten("refundOrder")

    internal fun revokeCompletedPayment(
        orderId: Long,
        paymentId: Long,
        reason: String?,
        commitContext: OrderMutationCommitContext? = null,
        manualRefundConfirmed: Boolean,
    ): Boolean = notWritten("revokeCompletedPayment")

    internal fun completeOrderSettlement(
        orderId: Long,
        requireTableClear: Boolean,
        currentPricingItems: OrderCurrentPricingItems,
        priceComparisonSummary: OrderSettlementSummary?,
        selectedEraseConfigId: Long?,
        manualAdditionalFeeAmounts: Map<Long, BigDecimal>,
        enteredChangeAmount: BigDecimal?,
        commitContext: OrderMutationCommitContext,
        completionIdentity: OrderSettlementIdentity,
    ): Boolean = notWritten("completeOrderSettlement")

    internal fun completeOrderSettlement(
        orderId: Long,
        requireTableClear: Boolean,
        settlementSummary: OrderSettlementSummary?,
        settlementDiscount: OrderSettlementDiscount?,
        manualAdditionalFeeAmounts: Map<Long, BigDecimal>,
        enteredChangeAmount: BigDecimal?,
        selectedEraseConfigId: Long?,
        automaticSource: PaymentRequestSource?,
        validateExecution: () -> Unit,
    ): OrderInfoEntity? = notWritten("completeOrderSettlement")

    internal fun updateOrderSettlementAuthoritatively(
        orderId: Long,
        discount: OrderSettlementDiscount,
        commitContext: OrderMutationCommitContext,
        expectedShopToken: ShopDataScopeToken,
        previousManualFeeNames: Set<Long>,
        calculateSummary: (
            orderId: Long,
            items: List<OrderGoodsItemEntity>,
            discount: OrderSettlementDiscount,
            previousManualFeeNames: Set<Long>,
        ) -> OrderSettlementSummary,
    ): Unit = notWritten("updateOrderSettlementAuthoritatively")

    internal fun persistCompletedPaymentAuthoritatively(
        input: OrderPaymentCommitInput,
        commitContext: OrderMutationCommitContext,
        expectedShopToken: ShopDataScopeToken,
        authorityConsumer: OrderPaymentCommitAuthorityConsumer?,
    ): Unit = notWritten("persistCompletedPaymentAuthoritatively")

    internal fun updateOrderDinerNumber(
        orderId: Long,
        dinerNumber: Int,
        summary: OrderSettlementSummary,
        context: OrderMutationCommitContext,
    ): Boolean = notWritten("updateOrderDinerNumber")

    internal fun updateQuickOrderType(
        orderId: Long,
        orderType: OrderType,
        summary: OrderSettlementSummary,
        context: OrderMutationCommitContext,
    ): Boolean = notWritten("updateQuickOrderType")

    // ---- KDS ----

    /** Orders the kitchen display shows, up to the cutoff time. */
    fun loadKdsOrderEntities(cutoffMillis: Long): List<OrderInfoEntity> =
        database.orderInfoDao().getKdsOrdersByBatchTime(shopId(), cutoffMillis / 1000L)

    fun loadKdsOrderGoodsItems(orderIds: List<Long>): List<OrderGoodsItemEntity> =
        if (orderIds.isEmpty()) emptyList() else database.orderGoodsItemDao().getKdsItemsByOrderIds(orderIds, shopId())

    fun loadKdsOrderPackageItems(orderIds: List<Long>): List<OrderPackageItemEntity> =
        if (orderIds.isEmpty()) emptyList() else database.orderPackageItemDao().getKdsItemsByOrderIds(orderIds, shopId())

    /** The next kitchen stage; the last stage returns itself. */
    fun resolveNextKdsProcess(current: OrderGoodsKdsProcess): OrderGoodsKdsProcess =
        OrderGoodsKdsProcess.entries.getOrElse(current.ordinal + 1) { current }

    /** The previous kitchen stage; the first stage returns itself. */
    fun resolvePreviousKdsProcess(current: OrderGoodsKdsProcess): OrderGoodsKdsProcess =
        OrderGoodsKdsProcess.entries.getOrElse(current.ordinal - 1) { current }
}
