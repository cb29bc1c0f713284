package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.goods.GoodsInfoManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryDelta
import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockRequest
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.goods.PreparedGoodsInventoryDelta
import com.selvero.xyxpos.core.data.payment.MasterPaymentReceiptStore
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeePaymentType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.core.util.GenerateUtils
import com.selvero.xyxpos.core.util.LocalAuthoritativeMutationCommand
import com.selvero.xyxpos.core.util.OrderUtil
import java.math.BigDecimal
import java.util.Locale

// 终态保持不变；否则按是否结算返回 SETTLE 或 PAY。
internal fun resolvePaymentCommittedLifecycleStatus(
    finalizeSettlement: Boolean,
    currentStatus: OrderLifecycleStatus
): OrderLifecycleStatus {
    // Checked before finalizeSettlement is looked at, so a payment landing on an order whose
    // status is terminal leaves that status exactly as stored;
    // persistCompletedPaymentAuthoritatively then sees nextStatus equal to the current status and
    // skips its settle branch.
    if (currentStatus.isTerminal()) {
        return currentStatus
    }
    // For a non-terminal status the current value plays no further part: an INIT or a PAY order
    // both become SETTLE when the command finalizes settlement, and both become PAY when it does
    // not, e.g. INIT with finalizeSettlement false gives PAY.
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
    // A record without a desk id, or with a null or non-positive order id, yields nothing, so the
    // desk is left out of the result even if its record is active.
    return activeRecords.mapNotNull { record ->
        val deskId = record.deskId ?: return@mapNotNull null
        val orderId = record.orderId?.takeIf { it > 0L } ?: return@mapNotNull null
        // An order id missing from orderStatusById (for example an order of another shop or an
        // order that no longer exists) gives a null stored status, which matches no entry below.
        val storedStatus = orderStatusById[orderId]?.trim()
        // The stored status is trimmed and compared case-insensitively with each storageValue; a
        // value that matches no entry gives a null status, which is never in the INIT/PAY set.
        val status = OrderLifecycleStatus.entries.firstOrNull {
            it.storageValue.equals(storedStatus, ignoreCase = true)
        }
        deskId.takeIf {
            // Only INIT and PAY count as ordered, so a desk whose record is still active but whose
            // order is settled, cancelled or otherwise finished is not reported as ordered;
            // duplicates from several records of one desk collapse in toSet.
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
    // Evaluated on every access rather than stored, so each use calls databaseProvider again;
    // methods that issue several queries copy it into a local db first so all of them hit the same
    // instance.
    val database: CoreRoomDatabase
        get() = databaseProvider()

    // Resolved on each call rather than cached, so a shop switch is seen by the next read; every
    // read that takes no shopId or token scopes its query through this.
    private fun shopId(): Long = ShopDataScope.requireCurrentShopId()

    // ---- reads: orders ----

    fun loadOrderById(orderId: Long): OrderInfoEntity? =
        database.orderInfoDao().getByIdForShop(orderId, shopId())

    // Same query as loadOrderById; the state checks canAddDishes, canSplitOrder and
    // canRevokeCompletedPayment read through this name.
    fun loadOrderInfoById(orderId: Long): OrderInfoEntity? =
        database.orderInfoDao().getByIdForShop(orderId, shopId())

    /** The state check also sees a deleted (voided) order, so its status can be read. */
    fun loadOrderInfoForStateCheck(orderId: Long): OrderInfoEntity? =
        database.orderInfoDao().getIncludingDeleted(orderId, shopId())

    /** Reads the order for the token's shop, refusing once the shop has changed. */
    fun getOrderById(orderId: Long, shopToken: ShopDataScopeToken): OrderInfoEntity? =
        database.orderInfoDao().getByIdForShop(orderId, ShopDataScope.requireUnchanged(shopToken))

    // An empty id collection returns at once without a query, and ids are de-duplicated so the IN
    // list never repeats; the shop is the caller's argument, not the bound shop.
    fun loadOrdersByIds(orderIds: Collection<Long>, shopId: Long): List<OrderInfoEntity> =
        if (orderIds.isEmpty()) emptyList() else database.orderInfoDao().getByIdsForShop(orderIds.distinct(), shopId)

    // Plain alias of loadOrdersByIds with the same shop argument.
    fun loadOrdersByIdsForShop(orderIds: Collection<Long>, shopId: Long): List<OrderInfoEntity> =
        loadOrdersByIds(orderIds, shopId)

    // Also an alias of loadOrdersByIds; nothing here makes the read different from the other two
    // names.
    fun loadOrdersByIdsReadOnly(orderIds: Collection<Long>, shopId: Long): List<OrderInfoEntity> =
        loadOrdersByIds(orderIds, shopId)

    /** The open order of the desk's active record. */
    fun loadActiveOrderForDesk(deskId: Long): OrderInfoEntity? {
        // The shop is resolved once so the record and order queries use the same shop even if the
        // binding changes between them.
        val shopId = shopId()
        // Null when the desk has no active record for the shop, or when that record has no id yet.
        val record = database.deskRecordDao().getActiveByDeskId(deskId, shopId) ?: return null
        val recordId = record.id ?: return null
        // When several orders share the record, only the one getLatestByDeskRecordId returns is
        // given; loadActiveOrdersForDesk returns all of them.
        return database.orderInfoDao().getLatestByDeskRecordId(shopId = shopId, deskRecordId = recordId)
    }

    // Delegates to loadActiveOrderForDesk, so it yields one order even when the desk's record
    // carries several.
    fun loadOrder(deskId: Long): OrderInfoEntity? = loadActiveOrderForDesk(deskId)

    /** Every live order on the desk's active records. */
    fun loadActiveOrdersForDesk(deskId: Long): List<OrderInfoEntity> {
        val shopId = shopId()
        // getActiveRecordsByDeskId returns a list, so the ids of all active records of the desk
        // are collected; records without an id are dropped.
        val recordIds = database.deskRecordDao().getActiveRecordsByDeskId(deskId, shopId).mapNotNull { it.id }
        // Skips the IN query when the desk has no active record with an id.
        if (recordIds.isEmpty()) return emptyList()
        return database.orderInfoDao().getByDeskRecordIds(shopId = shopId, deskRecordIds = recordIds)
    }

    /** The orders sharing the order's desk record (the order itself included). */
    fun loadRelatedOrders(orderId: Long): List<OrderInfoEntity> {
        val shopId = shopId()
        // A missing order gives an empty list rather than null.
        val order = database.orderInfoDao().getByIdForShop(orderId, shopId) ?: return emptyList()
        // An order with a null or non-positive desk record id has no siblings, so the order alone
        // is returned.
        val recordId = order.deskRecordId?.takeIf { it > 0L } ?: return listOf(order)
        // The query is by record id and does not exclude the order itself, so callers that want
        // only the other orders filter it out, as commitOrderBatch does before the add-dish check.
        return database.orderInfoDao().getByDeskRecordIds(shopId = shopId, deskRecordIds = listOf(recordId))
    }

    // ---- reads: order rows ----

    fun loadOrderInfoDetails(orderId: Long): List<OrderInfoDetailEntity> =
        database.orderInfoDetailDao().getByOrderId(orderId, shopId())

    fun loadOrderGoodsItems(orderId: Long): List<OrderGoodsItemEntity> =
        database.orderGoodsItemDao().getByOrderId(orderId, shopId())

    // The collection overload de-duplicates ids and skips the query for an empty collection,
    // mirroring loadOrdersByIds.
    fun loadOrderGoodsItems(orderIds: Collection<Long>): List<OrderGoodsItemEntity> =
        if (orderIds.isEmpty()) emptyList() else database.orderGoodsItemDao().getByOrderIds(orderIds.distinct(), shopId())

    fun loadOrderPackageItems(orderId: Long): List<OrderPackageItemEntity> =
        database.orderPackageItemDao().getByOrderId(orderId, shopId())

    // Same empty-check and de-duplication as the goods overload, for package lines.
    fun loadOrderPackageItems(orderIds: Collection<Long>): List<OrderPackageItemEntity> =
        if (orderIds.isEmpty()) emptyList() else database.orderPackageItemDao().getByOrderIds(orderIds.distinct(), shopId())

    fun loadOrderTaxRecords(orderId: Long): List<OrderTaxRecordEntity> =
        database.orderTaxRecordDao().getByOrderId(orderId, shopId())

    fun loadOrderAdditionalRecords(orderId: Long): List<OrderAdditionalRecordEntity> =
        database.orderAdditionalRecordDao().getByOrderId(orderId, shopId())

    // Uses the multi-order process query with a one-element list.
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

    // The shop is read once so both lookups below are scoped to the same shop.
    fun loadDeskRecordByOrderId(orderId: Long): DeskRecordEntity? {
        val shopId = shopId()
        // First a record that points at the order through record.orderId; this misses when the
        // record has been handed on to another order, as closeDeskRecordAfterTerminal does while
        // other live orders remain.
        database.deskRecordDao().getByOrderId(orderId, shopId)?.let { return it }
        // Fallback: the record the order points at through order.deskRecordId; an order that is
        // missing or has no record id gives null.
        val recordId = database.orderInfoDao().getByIdForShop(orderId, shopId)?.deskRecordId ?: return null
        return database.deskRecordDao().getById(recordId, shopId)
    }

    // ---- reads: hold orders ----

    fun getHoldOrders(): List<HoldOrderEntity> = database.holdOrderDao().getAll(shopId())

    // ---- reads: settlement and payments ----

    fun loadOrderDiscount(orderId: Long): OrderSettlementDiscount =
        loadOrderInfoById(orderId)?.recordedSettlementDiscount() ?: OrderSettlementDiscount()

    // Every payment row of the order is passed in; buildOrderPaymentSettlementSnapshot decides
    // which rows count as completed settlement lines.
    fun loadPaymentSettlementSnapshot(orderId: Long): OrderPaymentSettlementSnapshot {
        val shopId = shopId()
        return buildOrderPaymentSettlementSnapshot(
            shopId = shopId,
            orderId = orderId,
            payments = database.orderPaymentDao().getByOrderId(orderId, shopId),
        )
    }

    // canSplitOrder and canRevokeCompletedPayment rely on these lines, so what the snapshot treats
    // as completed decides both checks.
    fun loadCompletedPaymentLines(orderId: Long): List<OrderSettlementPaymentLine> =
        loadPaymentSettlementSnapshot(orderId).lines

    fun loadPaymentHistoryLines(orderId: Long): List<OrderPaymentHistoryLine> {
        val shopId = shopId()
        // History is built from the same unfiltered payment rows, with the order and shop ids
        // passed to the mapper.
        return OrderPaymentHistoryMapper.map(database.orderPaymentDao().getByOrderId(orderId, shopId), orderId, shopId)
    }

    /** Settlement view and history read from one set of payment rows. */
    fun loadPaymentReadSnapshot(orderId: Long): OrderPaymentReadSnapshot {
        val shopId = shopId()
        // One read feeds both views, so the settlement and the history always describe the same
        // set of payment rows; two separate loads could differ if a payment landed between them.
        val payments = database.orderPaymentDao().getByOrderId(orderId, shopId)
        return OrderPaymentReadSnapshot(
            settlement = buildOrderPaymentSettlementSnapshot(shopId, orderId, payments),
            history = OrderPaymentHistoryMapper.map(payments, orderId, shopId),
        )
    }

    /** Amounts of the order's recorded manual-entry fees, by fee config id. */
    fun loadManualAdditionalFeeAmounts(orderId: Long): Map<Long, BigDecimal> {
        // Manual fee ids come from the shop's current settlement config, not from the order; a fee
        // whose config is no longer MANUAL_ENTRY, or no longer exists, drops out even if the order
        // recorded an amount for it.
        val manualIds = ShopRuntimeConfigManager.settlementConfig().additionalFees
            .filter { ShopAdditionalFeePaymentType.fromValue(it.paymentType) == ShopAdditionalFeePaymentType.MANUAL_ENTRY }
            .map { it.id }
            .toSet()
        // Records whose additionalId is not a current manual fee id are filtered out, including
        // records with a null additionalId.
        return loadOrderAdditionalRecords(orderId)
            .filter { it.additionalId in manualIds }
            .mapNotNull { record ->
                val id = record.additionalId ?: return@mapNotNull null
                // A missing amount counts as zero; if two records share an additionalId, toMap
                // keeps the later one, e.g. amounts 5 and 8 for fee 3 give 3 to 8.
                id to (record.additionalAmount ?: BigDecimal.ZERO)
            }
            .toMap()
    }

    // ---- reads: snapshots and bundles ----

    /** The order with every row that travels with it in a sync message; null when absent. */
    fun loadOrderSyncBundle(orderId: Long, shopId: Long = shopId()): OrderSyncBundle? {
        // The database is pinned once so every row of the bundle comes from the same instance even
        // if databaseProvider changes meanwhile.
        val db = database
        // Null when the order does not exist for this shop; no other row is read then.
        val order = db.orderInfoDao().getByIdForShop(orderId, shopId) ?: return null
        // The desk record comes from order.deskRecordId first and, when that is null or not found,
        // from a record pointing at the order; heldOrder is the hold row keyed by the order id,
        // and receipts default to an empty list when none are stored for the order.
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
            mutationReceipts = OrderMutationReceiptStore.loadByOrderIds(db, shopId, setOf(orderId))[orderId].orEmpty(),
        )
    }

    /** The bundle of a finished order for reporting, read for the token's shop. */
    fun loadOrderReportingBundle(orderId: Long, token: ShopDataScopeToken): OrderSyncBundle? {
        // Fails before reading when the bound shop no longer matches the token, so no row of
        // another shop is loaded under it.
        ShopDataScope.requireUnchanged(token)
        val bundle = loadOrderSyncBundle(orderId, token.shopId)
        // Checked again after the read: a shop switch while the bundle loaded fails here instead
        // of returning rows read for a shop that is no longer bound.
        ShopDataScope.requireUnchanged(token)
        return bundle
    }

    /** Completes the committed order seed into the full bundle read back in the same transaction. */
    fun completeCommittedFinancialSnapshot(seed: OrderSyncBundle, token: ShopDataScopeToken): OrderSyncBundle? =
        loadOrderReportingBundle(requireNotNull(seed.order.id), token)

    /** The order's goods and package lines repriced against the current catalog. */
    internal fun loadCurrentOrderPricing(order: OrderInfoEntity, token: ShopDataScopeToken): OrderCurrentPricingItems {
        // Fails when the bound shop differs from the token; the returned shop id scopes both line
        // queries.
        val shopId = ShopDataScope.requireUnchanged(token)
        // An order without id cannot be repriced; requireNotNull throws.
        val orderId = requireNotNull(order.id)
        // Pricing is projected against GoodsInfoManager.cacheSnapshot as it is at call time, so
        // the result follows whatever that catalog cache holds, with the stored lines as input.
        return OrderCurrentPricingPolicy.project(
            order = order,
            items = database.orderGoodsItemDao().getByOrderId(orderId, shopId),
            packages = database.orderPackageItemDao().getByOrderId(orderId, shopId),
            catalog = GoodsInfoManager.cacheSnapshot,
        )
    }

    /** Active desk records by desk id, and the desks whose order is still INIT or PAY. */
    internal fun loadTableSnapshot(): LocalTableOrderSnapshot {
        // Resolved once so records and orders come from the same shop.
        val shopId = shopId()
        // All active desk records of the shop; each one's order status decides whether its desk
        // counts as ordered.
        val records = database.deskRecordDao().getActiveRecords(shopId)
        // Only positive order ids are looked up, each once.
        val orderIds = records.mapNotNull { it.orderId?.takeIf { id -> id > 0L } }.distinct()
        // Orders that are missing or have no id are absent from the map, so resolveOrderedDeskIds
        // treats their desks as not ordered.
        val statusById = loadOrdersByIds(orderIds, shopId).mapNotNull { order ->
            order.id?.let { it to order.orderStatus }
        }.toMap()
        // associateBy keeps the last active record per desk, while resolveOrderedDeskIds looks at
        // every record, so a desk can count as ordered through a record other than the one stored
        // in activeRecordMap.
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
        // Captured here because the sequence below is drawn for this token; the caller's shopId
        // must equal the bound shop or check throws.
        val token = ShopDataScope.captureToken()
        check(token.shopId == shopId)
        val db = database
        val desks = db.deskInfoDao().getAll(shopId)
        // A useStatus that DeskStatusEnum.fromValue cannot map (it throws or gives null) is
        // skipped, so that desk has no exact status entry instead of failing the whole snapshot.
        val statusByDeskId = desks.mapNotNull { desk ->
            runCatching { DeskStatusEnum.fromValue(desk.useStatus) }.getOrNull()?.let { desk.id to it }
        }.toMap()
        // Active records and the latest closed unordered record per desk feed the payload; the
        // creation time is the wall clock and the sequence comes from
        // TableStatusSnapshotVersions.next on the same db, so each call draws a new sequence
        // number.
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
        // Null and non-positive record ids are skipped, each id is queried once, and no query runs
        // when none remain.
        val recordIds = orders.mapNotNull { it.deskRecordId?.takeIf { id -> id > 0L } }.distinct()
        val records = if (recordIds.isEmpty()) emptyMap() else {
            // Keyed by record id; an order whose record the query does not return falls back to
            // its own fields below.
            db.deskRecordDao().getHistoryByIds(recordIds, shopId).associateBy { it.id }
        }
        // Desk ids come from both the orders and their records, because the record's desk is
        // preferred below and the order's is only the fallback; both must have names loaded.
        val deskIds = (orders.mapNotNull { it.deskId } + records.values.mapNotNull { it.deskId }).distinct()
        val deskNames = if (deskIds.isEmpty()) emptyMap() else {
            // A desk with a null name maps to an empty string, and a desk the query does not
            // return gives an empty deskName below.
            db.deskInfoDao().getByIds(deskIds, shopId).associate { it.id to it.name.orEmpty() }
        }
        // Orders without id are dropped from the result.
        return orders.mapNotNull { order ->
            val orderId = order.id ?: return@mapNotNull null
            val record = order.deskRecordId?.let { records[it] }
            // The record's values win: desk, member and staff fall back to the order only when
            // there is no record or its field is null; memberText has no order fallback and
            // becomes empty.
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

    // Both the business-date window and the storage-date window, end dates exclusive, go to the
    // DAO's candidate query; which rows fall inside is decided there.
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

    // Alias of loadOrdersByStorageRange, passing the same arguments in the same order.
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
        // Active records of the desk for the bound shop, in the order the DAO returns them.
        val records = database.deskRecordDao().getActiveRecordsByDeskId(deskId, shopId)
        // Prefers the last active record whose orderId equals the given order; with a null orderId
        // or no match, the desk's last active record is returned, and null only when the desk has
        // none.
        return records.lastOrNull { orderId != null && it.orderId == orderId } ?: records.lastOrNull()
    }

    /** The open order on the desk given by its code. */
    fun loadActiveHeldOrderByDeskId(deskId: Long): OrderInfoEntity? = loadActiveOrderForDesk(deskId)

    /** The desk's active record that waits for cleaning, read for the expected shop. */
    fun loadDeskRecordForCleaning(deskId: Long, expectedScope: ShopDataScopeToken): DeskRecordEntity? {
        // Fails when the bound shop differs from the expected one; the returned id scopes the
        // query.
        val shopId = ShopDataScope.requireUnchanged(expectedScope)
        return database.deskRecordDao().getActiveRecordsByDeskId(deskId, shopId).lastOrNull {
            // The flow status is trimmed and upper-cased with Locale.ROOT before comparing with
            // TO_BE_CLEANED.remoteValue, so stored case and padding do not matter and no locale
            // rule can alter the letters; the last matching record wins.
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
        // linkedMapOf keeps targets in first-seen order, so the requests come out in line order
        // and equal input gives equal output.
        val counts = linkedMapOf<Pair<GoodsInventoryTargetType, Long>, BigDecimal>()
        fun add(type: GoodsInventoryTargetType, id: Long?, count: BigDecimal) {
            // Null or non-positive ids and zero or negative counts add nothing, so a line whose
            // refunds reach its quantity draws no stock.
            if (id == null || id <= 0L || count.signum() <= 0) return
            // Counts for the same target add up: two lines of goods 7 with counts 2 and 3 give one
            // GOODS request of 5.
            counts[type to id] = (counts[type to id] ?: BigDecimal.ZERO) + count
        }
        goodsItems.forEach { item ->
            val count = (item.quantity ?: BigDecimal.ZERO) - (item.refundCount ?: BigDecimal.ZERO)
            add(GoodsInventoryTargetType.GOODS, item.goodsId, count)
            // A goods line with a spec draws the same count from the goods and from the spec; a
            // null specId adds nothing for SPEC.
            add(GoodsInventoryTargetType.SPEC, item.specId, count)
        }
        packageItems.forEach { item ->
            val count = ((item.quantity ?: 0) - (item.refundCount ?: 0)).toBigDecimal()
            add(GoodsInventoryTargetType.PACKAGE, item.packageId, count)
        }
        // Each merged key is split back into its target type and id.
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
        // Fails when the bound shop no longer matches the token, before anything is computed.
        ShopDataScope.requireUnchanged(token)
        // The merged requests are all positive, so every delta here is a consumption; nothing in
        // this path gives stock back.
        return buildInventoryLockRequests(goodsItems, packageItems)
            .map { GoodsInventoryDelta(it.targetType, it.targetId, it.count) }
    }

    // ---- order state checks ----

    /** Dishes can be added while the order is still open (not in a terminal state). */
    fun canAddDishes(orderId: Long): Boolean {
        // A missing order cannot take dishes.
        val order = loadOrderInfoById(orderId) ?: return false
        // Comparing with false means an unknown stored status (lifecycleOf gives null) blocks
        // adding, just as a terminal one does.
        return lifecycleOf(order)?.isTerminal() == false
    }

    /** Only an open order with no completed payment can be split. */
    fun canSplitOrder(orderId: Long): Boolean {
        val order = loadOrderInfoById(orderId) ?: return false
        // Both conditions must hold: the status is INIT (a PAY order is refused) and the
        // settlement snapshot has no completed payment line.
        return lifecycleOf(order) == OrderLifecycleStatus.INIT && loadCompletedPaymentLines(orderId).isEmpty()
    }

    /** A payment can be revoked while it is one of the order's completed, unrefunded payments. */
    fun canRevokeCompletedPayment(orderId: Long, paymentId: Long): Boolean {
        // Only the order's existence is checked here; whether the payment qualifies is read from
        // the completed lines alone.
        loadOrderInfoById(orderId) ?: return false
        return loadCompletedPaymentLines(orderId).any { it.paymentId == paymentId }
    }

    // Lenient lookup used by the state checks: trimmed, compared case-insensitively, and null for
    // an unknown value, unlike statusOf, which goes through fromStorageValue.
    private fun lifecycleOf(order: OrderInfoEntity): OrderLifecycleStatus? {
        val stored = order.orderStatus?.trim()
        return OrderLifecycleStatus.entries.firstOrNull { it.storageValue.equals(stored, ignoreCase = true) }
    }

    // ---- hold orders ----

    /** Marks every held order of the current shop deleted. */
    fun clearAllHoldOrders() {
        val shopId = shopId()
        val db = database
        // One transaction, so either every hold of the shop is marked deleted or none is if a step
        // throws; Room rolls the transaction back on an exception.
        db.runInTransaction {
            // One timestamp for the whole batch, so every row cleared together gets the same
            // deletion time.
            val now = System.currentTimeMillis()
            db.holdOrderDao().getAllIds(shopId).forEach { id ->
                validateExecution()
                db.holdOrderDao().markDeleted(id, shopId, now)
            }
        }
    }

    /** Marks the hold of the given order deleted. */
    fun clearHeldOrder(order: OrderInfoEntity) {
        // An order without id has no hold row to mark, so nothing happens.
        val id = order.id ?: return
        // A single DAO call, outside any transaction and without the validateExecution hook used
        // by clearAllHoldOrders.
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
        // The order's submission lock is already held here; the desk decides whether a second gate
        // is needed.
        val deskId = request.deskId
        // A request without a desk runs under the order lock alone.
        if (deskId == null) {
            block()
        } else {
            // The gate key combines shop and desk id, so equal desk ids in different shops do not
            // block each other; it is entered inside the order lock, so both locks are taken in
            // the same order, order first and desk second.
            BusinessObjectNetworkGate.run("desk:${expectedShopToken.shopId}:$deskId") {
                // Checked again once the desk gate is held, since the bound shop can change while
                // waiting for it.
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
        // One transaction, so the line updates and the order's sync mark commit together.
        return db.runInTransaction<OrderInfoEntity?> {
            // A missing order gives null without touching any line.
            val order = db.orderInfoDao().getByIdForShop(orderId, shopId) ?: return@runInTransaction null
            // One rush time is shared by every line urged in this call.
            val rushTime = CoreTimeManager.currentStorageDateTime()
            // With itemId only that line is targeted, even if it has been served; without it,
            // every line whose serveMeal is not true, so a null serveMeal counts as unserved.
            val targets = db.orderGoodsItemDao().getByOrderId(orderId, shopId).filter { item ->
                if (itemId != null) item.id == itemId else item.serveMeal != true
            }
            // A named line that is not on the order gives null; without itemId an order whose
            // lines are all served still returns the order, with an empty update.
            if (itemId != null && targets.isEmpty()) return@runInTransaction null
            // Called after the reads and before the first write, so an abort leaves the lines
            // untouched.
            validateExecution()
            // Only the rush flag and time change on the copies; every other field keeps its stored
            // value.
            db.orderGoodsItemDao().updateAll(targets.map { it.copy(rushStatus = true, rushTime = rushTime) })
            // The order is marked for sync even though only its item rows changed, so the order
            // itself is picked up as changed.
            db.orderInfoDao().markSyncRequired(order)
            order
        }
    }

    // ---- authoritative order commands ----
    // Every write below is staged as before/after rows (PreparedOrderRows) inside
    // ConfirmedLocalMutation.runPrepared, which commits the rows, the command receipt and the
    // sync-required marks of the touched orders in one database transaction.

    /** What one order batch write (create, add dishes, approved continuation) is made of. */
    private class OrderBatchInput(
        val token: ShopDataScopeToken,
        val orderId: Long,
        val deskId: Long?,
        val targetDeskRecordId: Long?,
        val append: Boolean,
        val replaceChildren: Boolean,
        val items: List<OrderGoodsItemEntity>,
        val packageItems: List<OrderPackageItemEntity>,
        val source: String,
        val orderType: String?,
        val remark: String?,
        val serviceStaffId: Long?,
        val serviceStaffName: String?,
        val vipMemberId: Long?,
        val overrideVipMemId: Boolean,
        val dinerCount: Int?,
        val bindDeskRecordOrderId: Boolean,
        val summary: OrderSettlementSummary?,
        val approvalDetailId: Long?,
        val approvalContextJson: String?,
        val approvalAction: String,
        val deferredApproval: DeferredSelfOrderApproval? = null,
        val heldDraft: Boolean = false,
        val command: OrderMutationCommitContext?,
    )

    /** The changes one single-order command stages on its loaded bundle. */
    private class OrderUpdateOutcome<T>(
        val value: T,
        val inventory: List<PreparedGoodsInventoryDelta> = emptyList(),
        val close: OrderCloseRequest? = null,
        val desks: List<Pair<DeskInfoEntity, DeskInfoEntity>> = emptyList(),
        val additionalDeskRecords: List<Pair<DeskRecordEntity?, DeskRecordEntity>> = emptyList(),
        val manualAdditionalFeeIds: Set<Long> = emptySet(),
        val leadingRequests: List<JSONObject> = emptyList(),
        val affectsPaymentBasis: Boolean = true,
        val paymentId: Long? = null,
    )

    // Commands are refused unless OrderSyncBridge resolves local authority for the token; check
    // throws IllegalStateException with the message MASTER_CHANGED.
    private fun requireLocalAuthority(token: ShopDataScopeToken) {
        check(
            OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                OrderMutationAuthorityMode.LOCAL_AUTHORITY
        ) { "MASTER_CHANGED" }
    }

    /** The token of the shop the command's write authority belongs to. */
    private fun commandToken(context: OrderMutationCommitContext): ShopDataScopeToken {
        // Captures the bound shop now and requires it to equal the shop of the command's write
        // authority, so a command issued for one shop fails instead of running after a switch to
        // another.
        val token = ShopDataScope.captureToken()
        require(token.shopId == context.writeAuthority.shopId) { "订单命令店铺与当前店铺不一致" }
        return token
    }

    /** The device that owns the new process rows: the command's source, else this device. */
    private fun processOwnerSn(context: OrderMutationCommitContext?): String =
        context?.sourceSn?.takeIf { it.isNotBlank() } ?: OrderSyncBridge.currentLocalSn()

    private fun requireBaseRevision(order: OrderInfoEntity?, context: OrderMutationCommitContext?) {
        // Without a commit context (approval continuations and the manual settlement path) there
        // is no base revision to compare.
        if (context == null) return
        // A missing order or a null revision counts as 0, so a create command with base 0 passes
        // for a new order; a stored revision 3 against base 2 is rejected as changed by another
        // terminal.
        if ((order?.revision ?: 0) != context.baseOrderRevision) {
            throw OrderMutationRejectedException(
                "ORDER_REVISION_CHANGED",
                "订单已被其他终端修改 orderId=${context.orderId} revision=${order?.revision} base=${context.baseOrderRevision}",
                false,
            )
        }
    }

    // Strict counterpart of lifecycleOf; whatever fromStorageValue does with an unknown value
    // applies here, and closeDeskRecordAfterTerminal wraps its use in runCatching, treating a
    // failure as not live.
    private fun statusOf(order: OrderInfoEntity): OrderLifecycleStatus =
        OrderLifecycleStatus.fromStorageValue(order.orderStatus)

    /** Lines of approved (or detail-less) batches; pending and refused batches count for nothing. */
    private fun effectiveGoods(
        details: List<OrderInfoDetailEntity>,
        items: List<OrderGoodsItemEntity>,
    ): List<OrderGoodsItemEntity> {
        // Approval statuses are indexed by detail id once per call, then each line is tested
        // against that map through its detailId.
        val statuses = OrderBatchFinancialPolicy.approvalStatusesByDetailId(details)
        return items.filter { OrderBatchFinancialPolicy.isDetailFinanciallyEffective(it.detailId, statuses) }
    }

    private fun effectivePackages(
        details: List<OrderInfoDetailEntity>,
        items: List<OrderPackageItemEntity>,
    ): List<OrderPackageItemEntity> {
        // Same rule as effectiveGoods, applied to package lines.
        val statuses = OrderBatchFinancialPolicy.approvalStatusesByDetailId(details)
        return items.filter { OrderBatchFinancialPolicy.isDetailFinanciallyEffective(it.detailId, statuses) }
    }

    /**
     * The stock moves that take the lines from their before state to their after state: a positive
     * count consumes stock, a negative one gives it back.
     */
    private fun inventoryDeltas(
        db: CoreRoomDatabase,
        token: ShopDataScopeToken,
        beforeGoods: List<OrderGoodsItemEntity>,
        beforePackages: List<OrderPackageItemEntity>,
        afterGoods: List<OrderGoodsItemEntity>,
        afterPackages: List<OrderPackageItemEntity>,
    ): List<PreparedGoodsInventoryDelta> {
        // Each side is merged per target first, so moving a quantity between two lines of the same
        // goods nets out and causes no stock move.
        val before = buildInventoryLockRequests(beforeGoods, beforePackages)
            .associate { (it.targetType to it.targetId) to it.count }
        // The after side goes through the same merge, so refunds and zero counts are ignored in
        // the same way as on the before side.
        val after = buildInventoryLockRequests(afterGoods, afterPackages)
            .associate { (it.targetType to it.targetId) to it.count }
        // Union of targets: one present only before gives a negative delta (stock given back), one
        // present only after a positive delta; e.g. GOODS 7 at 5 before and 3 after gives -2.
        val requests = (before.keys + after.keys).mapNotNull { key ->
            val delta = (after[key] ?: BigDecimal.ZERO) - (before[key] ?: BigDecimal.ZERO)
            // Targets whose count is unchanged are dropped, so only real moves reach the stock
            // layer.
            if (delta.signum() == 0) null else GoodsInventoryDelta(key.first, key.second, delta)
        }
        // No stock call at all when nothing moves.
        if (requests.isEmpty()) return emptyList()
        // The deltas are prepared against the command's own db and token, alongside the command's
        // other rows.
        return GoodsInventoryManager.prepareDeltas(db, requests, token)
    }

    /** Writes the settlement amounts of the summary onto the order. */
    private fun OrderInfoEntity.withSettlementAmounts(summary: OrderSettlementSummary): OrderInfoEntity {
        // discountAmount stores the goods total after item discounts, floored at zero; with
        // original 100 and item discounts 10 it is 90, and an order discount of 15 then gives
        // goodsIncome 75, also floored at zero.
        val discountedGoods = (summary.originalAmount - summary.itemDiscountAmount).max(BigDecimal.ZERO)
        return copy(
            totalAmount = summary.originalAmount,
            discountAmount = discountedGoods,
            discountDiffAmount = summary.orderDiscountAmount,
            serviceFee = summary.serviceFeeAmount,
            additionalFee = summary.additionalFeeAmount,
            taxAmount = summary.taxAmount,
            eraseAmount = summary.eraseAmount,
            payAmount = summary.totalDueAmount,
            goodsIncome = (discountedGoods - summary.orderDiscountAmount).max(BigDecimal.ZERO),
            calculate = true,
        )
    }

    /** The order's tax and additional-fee records as the summary states them; stored ids are kept. */
    private fun feeRecords(
        orderId: Long,
        shopId: Long,
        summary: OrderSettlementSummary,
        storedTaxes: List<OrderTaxRecordEntity>,
        storedAdditional: List<OrderAdditionalRecordEntity>,
        operator: String?,
        now: String,
    ): OrderPreparedFeeRecords {
        // New ids are numbered 1, 2, 3 and so on across taxes first and then additional fees; the
        // counter moves only for records that have no stored counterpart.
        var sequence = 0
        fun nextId(): Long = GenerateUtils.generateOrderItemId(orderId, ++sequence)
        // One record per summary entry; a stored record with the same taxId keeps its id, creator
        // and creation time, so a recalculation rewrites rows instead of adding new ones. Stored
        // taxes absent from the summary are not returned.
        val taxes = summary.taxFeeDetails.map { (taxId, value) ->
            val stored = storedTaxes.firstOrNull { it.taxId == taxId }
            OrderTaxRecordEntity(
                id = stored?.id ?: nextId(),
                status = true,
                orderId = orderId,
                taxId = taxId,
                taxName = value.first,
                taxAmount = value.second,
                deptId = shopId,
                createBy = stored?.createBy ?: operator,
                createTime = stored?.createTime ?: now,
            )
        }
        // Additional fees are matched to stored records by additionalId in the same way; the
        // numbering continues from where the taxes stopped.
        val additional = summary.additionalFeeDetails.map { (additionalId, value) ->
            val stored = storedAdditional.firstOrNull { it.additionalId == additionalId }
            OrderAdditionalRecordEntity(
                id = stored?.id ?: nextId(),
                status = true,
                orderId = orderId,
                additionalId = additionalId,
                additionalName = value.first,
                additionalAmount = value.second,
                deptId = shopId,
                createBy = stored?.createBy ?: operator,
                createTime = stored?.createTime ?: now,
            )
        }
        return OrderPreparedFeeRecords(taxes = taxes, additional = additional)
    }

    // The process id is derived from the desk record id when there is one, else from the order id.
    // Type, amount, settle time and business date are copied from the order passed in, so callers
    // pass the order after their change (cancelled, settled, discounted) to record the new values.
    private fun newProcess(
        type: OrderProcessType,
        order: OrderInfoEntity,
        recordId: Long?,
        context: OrderMutationCommitContext?,
        now: String,
        source: String? = order.orderSource,
        reason: String? = null,
        goodsId: Long? = null,
        quantity: BigDecimal? = null,
        beforeAmount: BigDecimal? = null,
        afterAmount: BigDecimal? = null,
        sourceDeskName: String? = null,
        targetDeskName: String? = null,
        goodsSnapshotId: Long? = null,
    ): OrderProcessEntity = OrderProcessEntity(
        id = GenerateUtils.generateOrderProcessId(recordId ?: order.id),
        recordId = recordId,
        processType = type.remoteValue,
        operationSource = source,
        createBy = context?.processOperatorName,
        createTime = now,
        description = reason,
        deptId = order.deptId,
        orderId = order.id,
        operatorId = context?.processOperatorId,
        operatorName = context?.processOperatorName,
        orderSn = order.orderSn,
        goodsId = goodsId,
        goodsSnapshotId = goodsSnapshotId,
        operationQuantity = quantity,
        orderAmount = order.payAmount,
        beforeAmount = beforeAmount,
        afterAmount = afterAmount,
        reasonText = reason,
        orderType = order.orderType,
        settleTime = order.settleTime,
        businessDate = order.billingDate,
        sourceDeskName = sourceDeskName,
        targetDeskName = targetDeskName,
    )

    /**
     * Closes the desk record (and frees its desk) once no other live order is left on it; while
     * others remain, the record moves on to one of them.
     */
    private fun closeDeskRecordAfterTerminal(
        db: CoreRoomDatabase,
        shopId: Long,
        order: OrderInfoEntity,
        record: DeskRecordEntity?,
        terminalStatus: OrderLifecycleStatus,
        keepForCleaning: Boolean,
        operator: String?,
        now: String,
    ): Pair<DeskRecordEntity?, Pair<DeskInfoEntity, DeskInfoEntity>?> {
        // An order without a record has nothing to close and no desk to free.
        if (record == null) return null to null
        // A record without id is returned unchanged and no desk is touched.
        val recordId = record.id ?: return record to null
        // Normalised with trim and Locale.ROOT upper case before the comparison, so stored case or
        // padding does not hide a closed record.
        val flow = record.deskFlowStatus?.trim()?.uppercase(Locale.ROOT)
        // A record that is already closed stays as it is.
        if (flow == DeskStatusEnum.EMPTY.remoteValue && record.status == false) return record to null
        // Other orders on the same record count as live unless their status is terminal; a status
        // statusOf cannot read counts as not live, so it does not keep the record open.
        val others = db.orderInfoDao().getByDeskRecordIds(shopId = shopId, deskRecordIds = listOf(recordId))
            .filter { it.id != order.id && runCatching { !statusOf(it).isTerminal() }.getOrDefault(false) }
        if (others.isNotEmpty()) {
            // While others remain, a record bound to another order is left as it is.
            if (record.orderId != order.id) return record to null
            // The remaining order with the smallest id takes the record over and its status
            // becomes the record's flow status; an order without id sorts last, and the double
            // bang holds because others is not empty here.
            val next = others.minByOrNull { it.id ?: Long.MAX_VALUE }!!
            return record.copy(
                orderId = next.id,
                orderFlowStatus = next.orderStatus,
                updateBy = operator,
                updateTime = now,
            ) to null
        }
        // Keeping the desk for cleaning needs a desk; a deskless record goes to EMPTY even when
        // cleaning is asked.
        val deskStatus = if (keepForCleaning && record.deskId != null) {
            DeskStatusEnum.TO_BE_CLEANED
        } else {
            DeskStatusEnum.EMPTY
        }
        // status stays true only for TO_BE_CLEANED, so that record remains active until the desk
        // is cleaned; an existing non-blank closeTime is kept, otherwise now is used.
        val closed = record.copy(
            orderFlowStatus = terminalStatus.storageValue,
            deskFlowStatus = deskStatus.remoteValue,
            status = deskStatus != DeskStatusEnum.EMPTY,
            closeTime = record.closeTime?.takeIf { it.isNotBlank() } ?: now,
            updateBy = operator,
            updateTime = now,
        )
        // The desk is updated only while this record is still its active record, so a desk already
        // reopened by a newer record is not reset.
        val desk = record.deskId?.let { db.deskInfoDao().getById(it, shopId) }
            ?.takeIf { db.deskRecordDao().getActiveByDeskId(it.id, shopId)?.id == recordId }
        // Returned as a before/after pair for the write planner; its useStatus matches the
        // record's new desk flow status.
        val deskWrite = desk?.let { it to it.copy(useStatus = deskStatus.remoteValue) }
        return closed to deskWrite
    }

    /**
     * Loads one order, lets [mutate] stage its changes on the loaded bundle, moves the revision on
     * and commits the rows together with the command receipt. A null outcome writes nothing and
     * gives null.
     */
    private fun <T> commitSingleOrder(
        orderId: Long,
        token: ShopDataScopeToken,
        context: OrderMutationCommitContext?,
        execution: () -> Unit = context?.validateExecution ?: validateExecution,
        confirmBackendBeforeCommit: Boolean = false,
        mutate: (update: PreparedOrderUpdate, rows: PreparedMutationRows, now: String) -> OrderUpdateOutcome<T>?,
    ): T? {
        val db = database
        // The authority check applies only to commands; calls without a commit context, such as
        // the manual settlement path, skip it.
        if (context != null) requireLocalAuthority(token)
        // Everything below runs inside runPrepared's block; returning a PreparedLocalMutation with
        // no requests and a null value is how a refusal writes nothing.
        return ConfirmedLocalMutation.runPrepared<T?>(
            database = db,
            token = token,
            confirmBackendBeforeCommit = confirmBackendBeforeCommit,
            validateExecution = execution,
        ) { currentToken, rows ->
            require(currentToken == token)
            // A missing order is not an error: the caller simply receives null.
            val order = db.orderInfoDao().getByIdForShop(orderId, token.shopId)
                ?: return@runPrepared PreparedLocalMutation(rows.build(), JSONArray(), null)
            // Loads the order's whole before bundle; mutate stages its changes by replacing
            // update.next, and update.before stays as loaded.
            val update = PreparedOrderUpdate.load(db, order, token)
            // One timestamp for every row this command stamps.
            val now = CoreTimeManager.currentStorageDateTime()
            // A null outcome is the command's refusal; the mutate blocks return null for closed
            // orders, missing lines and bad quantities.
            val outcome = mutate(update, rows, now)
                ?: return@runPrepared PreparedLocalMutation(rows.build(), JSONArray(), null)
            // Every accepted single-order command advances the revision, including an urge that
            // changes no amounts, so commands built on the previous revision are rejected by
            // requireBaseRevision.
            update.next = update.next.copy(
                order = update.next.order.copy(
                    revision = nextOrderRevision(order.revision),
                    updateBy = context?.processOperatorName ?: update.next.order.updateBy,
                    updateTime = now,
                ),
            )
            // This calls the repository's own validateExecution hook, while runPrepared was given
            // execution, which for commands is the context's hook.
            validateExecution()
            // Diffs update.before against update.next into staged rows and backend requests; the
            // outcome's stock, desk writes, extra desk records and close request are prepared in
            // the same call.
            val prepared = PreparedOrderUpdate.prepare(
                db = db,
                rows = rows,
                token = token,
                changes = listOf(update),
                desks = outcome.desks,
                manualAdditionalFeeIds = outcome.manualAdditionalFeeIds,
                ownerSn = processOwnerSn(context),
                inventory = outcome.inventory,
                close = outcome.close,
                additionalDeskRecords = outcome.additionalDeskRecords,
                affectsPaymentBasis = outcome.affectsPaymentBasis,
            )
            // Leading requests are added first, so a PAYMENT_CANCEL from revokeCompletedPayment
            // precedes the order's own requests in the list.
            val requests = JSONArray().apply {
                addAll(outcome.leadingRequests)
                addAll(prepared)
            }
            // The receipt is staged with the same rows and records the new revision and any
            // payment id, so it exists exactly when the changes commit.
            if (context != null) {
                PreparedOrderUpdate.prepareReceipt(
                    database = db,
                    rows = rows,
                    token = token,
                    context = context,
                    result = OrderMutationCommitResult(
                        commandId = context.commandId,
                        orderId = orderId,
                        orderRevision = requireNotNull(update.next.order.revision),
                        paymentId = outcome.paymentId,
                    ),
                )
                // Checked after all staging, so a change of write authority during preparation
                // fails the whole command.
                GoodsInventoryWriteAuthorityRegistry.requireCurrent(context.writeAuthority)
            }
            // committedOrderSnapshot is the staged next bundle, not a re-read from the database.
            PreparedLocalMutation(
                rows = rows.build(),
                requests = requests,
                value = outcome.value,
                affectsPaymentBasis = outcome.affectsPaymentBasis,
                affectedOrderIds = setOf(orderId),
                inventoryChanged = outcome.inventory.isNotEmpty(),
                committedOrderSnapshot = update.next,
            )
        }
    }

    /**
     * Creates the order or adds one batch to it: order, batch, goods and package lines, desk record
     * and desk, fees, stock, process rows, the approval continuation and the command receipt are
     * staged by OrderPreparedWritePlanner and committed together. Returns the committed snapshot,
     * or null when the order or desk the batch needs is missing or closed.
     */
    private fun commitOrderBatch(input: OrderBatchInput): OrderSyncBundle? {
        val db = database
        val token = input.token
        val command = input.command
        // Commands must target exactly the order being written, and this device must hold local
        // authority; continuations pass no command and skip both checks.
        if (command != null) {
            requireLocalAuthority(token)
            require(command.orderId == input.orderId) { "订单命令与提交订单不一致" }
        }
        // runPrepared receives the command's validateExecution when present, else the
        // repository's.
        return ConfirmedLocalMutation.runPrepared<OrderSyncBundle?>(
            database = db,
            token = token,
            validateExecution = command?.validateExecution ?: validateExecution,
        ) { currentToken, rows ->
            require(currentToken == token)
            val shopId = token.shopId
            val orderId = input.orderId
            // Refusal helper: builds whatever rows are staged so far, sends no requests and yields
            // a null snapshot.
            val reject = { PreparedLocalMutation<OrderSyncBundle?>(rows.build(), JSONArray(), null) }
            val now = CoreTimeManager.currentStorageDateTime()
            val operator = command?.processOperatorName
            val existing = db.orderInfoDao().getByIdForShop(orderId, shopId)
            // Appending needs an existing order that OrderAddDishEligibilityPolicy accepts, given
            // its own status and the status of each other order on its desk record; a policy
            // refusal throws instead of returning null.
            if (input.append) {
                // Appending to a missing order is refused with null.
                val order = existing ?: return@runPrepared reject()
                val related = loadRelatedOrders(orderId).filter { it.id != orderId }
                if (!OrderAddDishEligibilityPolicy.allows(
                        statusOf(order),
                        related.map { OrderAddDishRelatedOrderState(statusOf(it)) },
                    )
                ) {
                    throw OrderAddDishBlockedException()
                }
            } else if (existing != null) {
                // An order that already reached a terminal state is never rebuilt.
                if (statusOf(existing).isTerminal()) return@runPrepared reject()
            }
            // Only batches without an approvalDetailId compare the base revision; approval
            // continuations skip this check.
            if (input.approvalDetailId == null) requireBaseRevision(existing, command)

            // ---- desk and desk record ----
            val desk = input.deskId?.let { db.deskInfoDao().getById(it, shopId) ?: return@runPrepared reject() }
            // Record chosen in order: the existing order's own record; else the requested target
            // record, which must exist; else the desk's active record. It stays null for a
            // deskless order with no target and no stored record.
            val record = existing?.deskRecordId?.let { db.deskRecordDao().getById(it, shopId) }
                ?: input.targetDeskRecordId?.let { db.deskRecordDao().getById(it, shopId) ?: return@runPrepared reject() }
                ?: input.deskId?.let { db.deskRecordDao().getActiveByDeskId(it, shopId) }
            // A command that expects a particular record fails when the resolved record differs,
            // including when none was found.
            command?.expectedDeskRecordId?.let { expected ->
                if (record?.id != expected) {
                    throw OrderMutationRejectedException(
                        "DESK_RECORD_CHANGED",
                        "开桌记录已变化 orderId=$orderId expected=$expected current=${record?.id}",
                        false,
                    )
                }
            }
            // All batches of the order, used for the next lot number and later for deciding which
            // stored lines count.
            val details = db.orderInfoDetailDao().getByOrderId(orderId, shopId)

            // ---- batch ----
            val detail = when {
                // Continuation: the parked batch must exist; the stored row is reused with a new
                // update stamp, and whether it is approved is read from it below.
                input.approvalDetailId != null -> {
                    val approved = details.firstOrNull { it.id == input.approvalDetailId }
                        ?: return@runPrepared reject()
                    approved.copy(updateBy = operator ?: approved.updateBy, updateTime = now)
                }
                else -> {
                    // The next lot is one above the highest stored lot; e.g. lots 1 and 2 give 3,
                    // and an order with no batches gives 1.
                    val lot = (details.mapNotNull { it.lotNum }.maxOrNull() ?: 0) + 1
                    // A deferred self order is written as pending (INIT) with the id the deferral
                    // reserved and no auditor; otherwise the batch is approved at once with the
                    // operator as auditor.
                    val pending = input.deferredApproval != null
                    OrderInfoDetailEntity(
                        id = input.deferredApproval?.detailId ?: GenerateUtils.generateOrderItemId(orderId, lot),
                        orderId = orderId,
                        source = input.source,
                        lotNum = lot,
                        lotTime = now,
                        action = if (input.append) "ADD" else "CREATE",
                        remark = null,
                        approveStatus = if (pending) "INIT" else "PASS",
                        auditName = if (pending) "" else operator.orEmpty(),
                        auditTime = if (pending) null else now,
                        deptId = shopId,
                        createBy = operator,
                        createTime = now,
                        updateBy = operator,
                        updateTime = now,
                        sourceSn = command?.sourceSn ?: OrderSyncBridge.currentLocalSn().takeIf { it.isNotBlank() },
                    )
                }
            }
            val detailId = requireNotNull(detail.id)

            // ---- lines ----
            val storedGoodsIds = db.orderGoodsItemDao().getByOrderId(orderId, shopId).mapNotNull { it.id }.toSet()
            val storedPackageIds = db.orderPackageItemDao().getByOrderId(orderId, shopId).mapNotNull { it.id }.toSet()
            // Generated line ids are derived from the order id and this batch's lot, with 1 when
            // the lot is null.
            val lot = detail.lotNum ?: 1
            // Ids handed out in this batch, shared by goods and package lines.
            val usedIds = HashSet<Long>()
            fun lineId(requested: Long?, stored: Set<Long>): Long {
                // A line keeps its id unless it is missing, repeated, or (when adding) already stored.
                val keep = requested?.takeIf {
                    // With replaceChildren a stored id may be reused, because the stored lines are
                    // being replaced; usedIds.add runs last, so it only records ids that passed
                    // the other tests.
                    it > 0L && (input.replaceChildren || it !in stored) && usedIds.add(it)
                }
                // Otherwise ids are drawn from the generator until one is not yet in usedIds; e.g.
                // two lines both asking for id 5 in one batch: the first keeps 5, the second gets
                // a generated id.
                return keep ?: generateSequence { GenerateUtils.generateOrderItemId(orderId, lot) }
                    .first { usedIds.add(it) }
            }
            // Each line is re-stamped to this order, batch and shop; a line carrying another shop
            // fails the require. Null mealed and refund counts become zero, and existing creation
            // stamps are kept.
            val goods = input.items.map { item ->
                require(item.deptId == null || item.deptId == shopId) { "订单菜品不属于当前店铺" }
                item.copy(
                    id = lineId(item.id, storedGoodsIds),
                    detailId = detailId,
                    orderId = orderId,
                    deptId = shopId,
                    mealedCount = item.mealedCount ?: BigDecimal.ZERO,
                    refundCount = item.refundCount ?: BigDecimal.ZERO,
                    createBy = item.createBy ?: operator,
                    createTime = item.createTime ?: now,
                    updateBy = operator,
                    updateTime = now,
                )
            }
            // Package lines get the same treatment, with Int counts.
            val packages = input.packageItems.map { item ->
                require(item.deptId == null || item.deptId == shopId) { "订单套餐不属于当前店铺" }
                item.copy(
                    id = lineId(item.id, storedPackageIds),
                    detailId = detailId,
                    orderId = orderId,
                    deptId = shopId,
                    mealedCount = item.mealedCount ?: 0,
                    refundCount = item.refundCount ?: 0,
                    createBy = item.createBy ?: operator,
                    createTime = item.createTime ?: now,
                    updateBy = operator,
                    updateTime = now,
                )
            }

            // ---- order ----
            val base = existing ?: OrderInfoEntity(
                id = orderId,
                orderSn = GenerateUtils.generateOrderSn(),
                takeNo = OrderType.fromValue(input.orderType)
                    ?.takeIf { it != OrderType.DINE_IN }
                    ?.let { GenerateUtils.generateTakeNo(it, orderId) },
                orderType = input.orderType,
                orderMethod = OrderType.fromValue(input.orderType)?.toOrderMethod()?.apiValue,
                diningType = OrderType.fromValue(input.orderType)?.toDiningType()?.apiValue,
                orderStatus = OrderLifecycleStatus.INIT.storageValue,
                orderSource = input.source,
                vipMemId = input.vipMemberId,
                phone = null,
                totalAmount = null,
                couponAmount = null,
                discountAmount = null,
                payAmount = null,
                eraseAmount = null,
                changeAmount = null,
                actualAmount = null,
                discountType = null,
                discountValue = null,
                discountDiffAmount = null,
                serviceRate = null,
                serviceFee = null,
                mealEndTime = null,
                remark = input.remark,
                payType = null,
                deskRecordId = null,
                deskId = input.deskId,
                deskAreaId = desk?.areaId,
                taxNo = null,
                serviceStaffId = input.serviceStaffId,
                serviceStaffName = input.serviceStaffName,
                additionalFeeItem = null,
                reason = null,
                settleAmount = null,
                settleTime = null,
                deptId = shopId,
                revision = 0,
                createBy = operator,
                createTime = now,
                updateBy = operator,
                updateTime = now,
                deviceSn = DeviceIdentifierUtils.cachedDeviceSn().takeIf { it.isNotBlank() },
            )
            // A new order gets a desk record: the desk's open record, or a fresh one (a deskless
            // record for quick orders, which carries the diner count).
            val beforeRecord = record
            // No record is created when the order already exists and the call names neither a desk
            // nor a target record; in any other case where none was found, a new record is built
            // bound to this order, DINING and active, with at least one diner.
            val recordBase = record ?: if (existing != null && input.deskId == null && input.targetDeskRecordId == null) {
                null
            } else {
                DeskRecordEntity(
                    id = GenerateUtils.generateDeskRecordId(DeviceIdentifierUtils.cachedDeviceSn()),
                    deskId = input.deskId,
                    dinerNumber = (input.dinerCount ?: 1).coerceAtLeast(1),
                    orderId = orderId,
                    memberId = input.vipMemberId,
                    serviceStaffText = input.serviceStaffName,
                    openDeskRemarkText = input.remark,
                    closeTime = null,
                    status = true,
                    deptId = shopId,
                    orderFlowStatus = OrderLifecycleStatus.INIT.storageValue,
                    deskFlowStatus = DeskStatusEnum.DINING.remoteValue,
                    orderType = input.orderType,
                    createBy = operator,
                    createTime = now,
                    updateBy = operator,
                    updateTime = now,
                )
            }
            // The order binds to the record when the record already points at it, or when binding
            // is asked and the record has no positive order id; a record held by another order
            // keeps that order.
            val bindsOrder = recordBase != null &&
                (recordBase.orderId == orderId || (input.bindDeskRecordOrderId && (recordBase.orderId ?: 0L) <= 0L))
            // For a new record bound and current are equal, since it was built bound to this
            // order.
            val nextRecord = recordBase?.let { current ->
                val bound = if (bindsOrder) current.copy(
                    orderId = orderId,
                    orderFlowStatus = base.orderStatus ?: OrderLifecycleStatus.INIT.storageValue,
                ) else current
                // A record with a desk is always set to DINING; a deskless record keeps its
                // non-blank flow status and gets DINING only when it has none.
                val flow = if (current.deskId != null || current.deskFlowStatus.isNullOrBlank()) {
                    DeskStatusEnum.DINING.remoteValue
                } else {
                    current.deskFlowStatus
                }
                // A newly created record keeps the diner count it was built with; an existing
                // record takes a positive input count, else keeps its own.
                val dinerNumber = if (record == null) bound.dinerNumber else {
                    input.dinerCount?.takeIf { it > 0 } ?: bound.dinerNumber
                }
                // Update stamps change only when something else changed, so an untouched record
                // stays equal to the stored one.
                bound.copy(deskFlowStatus = flow, dinerNumber = dinerNumber)
                    .let { if (it == current) current else it.copy(updateBy = operator, updateTime = now) }
            }
            // With overrideVipMemId the member comes from the record, else the order; without it,
            // an input member wins over the order's own.
            val vipMemId = if (input.overrideVipMemId) {
                nextRecord?.memberId ?: base.vipMemId
            } else {
                input.vipMemberId ?: base.vipMemId
            }
            // Appends keep the order's type, remark and staff; creation and replacement take the
            // input values when they are non-null.
            var nextOrder = base.copy(
                orderType = if (input.append) base.orderType else input.orderType ?: base.orderType,
                remark = if (input.append) base.remark else input.remark ?: base.remark,
                serviceStaffId = if (input.append) base.serviceStaffId else input.serviceStaffId ?: base.serviceStaffId,
                serviceStaffName = if (input.append) base.serviceStaffName else input.serviceStaffName ?: base.serviceStaffName,
                vipMemId = vipMemId,
                deskRecordId = nextRecord?.id ?: base.deskRecordId,
                deskId = input.deskId ?: nextRecord?.deskId ?: base.deskId,
                deskAreaId = desk?.areaId ?: base.deskAreaId,
                orderMode = OrderCreationModePolicy.resolve(existing != null, existing?.orderMode),
                billingDate = OrderBillingDateResolver.resolve(base.billingDate, base.createTime, token),
                revision = nextOrderRevision(existing?.revision),
                updateBy = operator,
                updateTime = now,
            )
            // Amounts are rewritten only when a summary is given; without one the order keeps its
            // stored amounts.
            input.summary?.let { nextOrder = nextOrder.withSettlementAmounts(it) }
            // The desk is written only if it is not already DINING; a useStatus that cannot be
            // parsed counts as not DINING.
            val nextDesk = desk?.let { current ->
                if (runCatching { DeskStatusEnum.fromValue(current.useStatus) }.getOrNull() == DeskStatusEnum.DINING) current
                else current.copy(useStatus = DeskStatusEnum.DINING.remoteValue)
            }
            // Fee records are rebuilt only when a summary is given; stored tax and fee rows keep
            // their ids.
            val fees = input.summary?.let {
                feeRecords(
                    orderId,
                    shopId,
                    it,
                    db.orderTaxRecordDao().getByOrderId(orderId, shopId),
                    db.orderAdditionalRecordDao().getByOrderId(orderId, shopId),
                    operator,
                    now,
                )
            }

            // ---- stock and process rows: only an approved batch of a live order counts ----
            val batchEffective = detail.approveStatus == "PASS" && !input.heldDraft
            // Stored lines are read again in full to compute the stock held before this batch.
            val storedGoods = db.orderGoodsItemDao().getByOrderId(orderId, shopId)
            val storedPackages = db.orderPackageItemDao().getByOrderId(orderId, shopId)
            // A held draft took no stock, so its before side is empty and no return is computed
            // for it.
            val beforeEffectiveGoods = if (input.heldDraft) emptyList() else effectiveGoods(details, storedGoods)
            val beforeEffectivePackages = if (input.heldDraft) emptyList() else effectivePackages(details, storedPackages)
            // With replaceChildren the stored lines disappear, so their stock comes back;
            // otherwise they stay and only the new batch adds.
            val keptGoods = if (input.replaceChildren) emptyList() else beforeEffectiveGoods
            val keptPackages = if (input.replaceChildren) emptyList() else beforeEffectivePackages
            // Example: replacing an order that held 2 of goods 7 with 3 of goods 7 gives a +1
            // delta; a pending batch or a held draft contributes nothing on the after side, so a
            // draft moves no stock here.
            val inventory = inventoryDeltas(
                db,
                token,
                beforeEffectiveGoods,
                beforeEffectivePackages,
                keptGoods + if (batchEffective) goods else emptyList(),
                keptPackages + if (batchEffective) packages else emptyList(),
            )
            // Computed once and passed to the planner as well as used to decide on the process
            // row.
            val ownerSn = processOwnerSn(command)
            // No process row for a pending batch, a draft or when no owner device is known;
            // otherwise one PLACE_ORDER or ADD_FOOD row whose quantity sums the goods quantities
            // and the package quantities.
            val processes = if (!batchEffective || ownerSn.isBlank()) emptyList() else listOf(
                newProcess(
                    type = if (input.append) OrderProcessType.ADD_FOOD else OrderProcessType.PLACE_ORDER,
                    order = nextOrder,
                    recordId = nextRecord?.id,
                    context = command,
                    now = now,
                    source = input.source,
                    quantity = goods.fold(BigDecimal.ZERO) { sum, it -> sum + (it.quantity ?: BigDecimal.ZERO) } +
                        BigDecimal.valueOf(packages.sumOf { (it.quantity ?: 0).toLong() }),
                ),
            )
            // Only a deferred self order gets a continuation, in the committed state with the
            // action createQuickOrder.
            val continuation = input.deferredApproval?.let { deferred ->
                val millis = System.currentTimeMillis()
                OrderApprovalContinuationEntity(
                    detailId = deferred.detailId,
                    shopId = shopId,
                    orderId = orderId,
                    actionType = "createQuickOrder",
                    contextJson = deferred.contextJson,
                    // The lines are stored with the order already; only the acceptance is pending.
                    state = OrderApprovalContinuationPolicy.STATE_COMMITTED,
                    createdAt = millis,
                    updatedAt = millis,
                )
            }
            // A held draft also writes or refreshes its hold row; itemCount adds goods
            // operationCount and package quantities, and the first hold's createTime is kept.
            if (input.heldDraft) {
                // The stored hold row, if any, is passed as the before row so the write replaces
                // it.
                val storedHold = db.holdOrderDao().getById(orderId, shopId)
                PreparedOrderRows.put(
                    rows,
                    HoldOrderEntity(
                        id = orderId,
                        deptId = shopId,
                        orderType = nextOrder.orderType,
                        tableName = null,
                        waiterName = nextOrder.serviceStaffName,
                        totalAmount = nextOrder.payAmount ?: input.summary?.totalDueAmount,
                        itemCount = goods.sumOf { it.operationCount } + packages.sumOf { it.quantity ?: 0 },
                        remark = nextOrder.remark,
                        createTime = storedHold?.createTime ?: now,
                    ),
                    storedHold,
                )
            }
            // The repository's own hook, called after all reads and before the planner stages
            // anything.
            validateExecution()
            // The planner stages every before/after pair, the fees, stock, processes and approval
            // rows, and returns the backend requests, desk publications and the committed
            // snapshot; stock consumption is recorded only when OrderSyncBridge reports a host
            // provider.
            val write = OrderPreparedWritePlanner.prepare(
                db = db,
                rows = rows,
                token = token,
                order = nextOrder,
                beforeOrder = existing,
                record = nextRecord,
                beforeRecord = beforeRecord,
                desk = nextDesk,
                beforeDesk = desk,
                detail = detail,
                goods = goods,
                packages = packages,
                replaceChildren = input.replaceChildren,
                fees = fees,
                inventory = inventory,
                recordsInventoryConsumption = OrderSyncBridge.isHostProvider?.invoke() == true,
                processes = processes,
                ownerSn = ownerSn,
                approvalDetailId = input.approvalDetailId,
                approvalContextJson = input.approvalContextJson,
                approvalAction = input.approvalAction,
                command = command,
                deferredApproval = continuation,
                localDraft = input.heldDraft,
            )
            // Write authority is re-checked after staging, for commands only.
            command?.let { GoodsInventoryWriteAuthorityRegistry.requireCurrent(it.writeAuthority) }
            // The snapshot from the planner is both the value returned and the committed snapshot.
            PreparedLocalMutation<OrderSyncBundle?>(
                rows = rows.build(),
                requests = write.requests,
                value = write.snapshot,
                affectedOrderIds = setOf(orderId),
                deskPublications = write.deskPublications,
                inventoryChanged = write.inventoryChanged,
                committedOrderSnapshot = write.snapshot,
            )
        }
    }

    /** Package lines priced as goods lines, for settlement input. */
    private fun List<OrderPackageItemEntity>.asSettlementGoods(): List<OrderGoodsItemEntity> = map { item ->
        OrderGoodsItemEntity(
            id = null, detailId = item.detailId, goodsId = item.packageId, name = item.name,
            categoryId = item.categoryId, code = item.code, price = item.price, discountPrice = item.price,
            vipPrice = item.price, discountStatus = false, discountRate = null, unitId = null, stallId = null,
            hasSpecification = false, hasIngredient = false, ingredientLimit = null, hasPractice = false,
            requiredPractice = false, practiceMultiple = false, weightDishes = false, exclusive = false,
            ingredientItems = null, practiceItems = null, remark = item.remark, makeTime = null, maxCount = null,
            dateRange = null, weekRange = null, timeRange = null, tempPriceChange = false, usedDiscount = false,
            minCount = 1, incrementCount = 1, description = "套餐", orderId = item.orderId,
            categoryName = item.categoryName, unitName = null, serveMeal = item.serveMeal, kdsProcess = null,
            mealEndTime = item.mealEndTime, quantity = item.quantity?.toBigDecimal(),
            mealedCount = item.mealedCount?.toBigDecimal(), refundCount = item.refundCount?.toBigDecimal(),
            deptId = item.deptId, createBy = item.createBy, createTime = item.createTime,
            updateBy = item.updateBy, updateTime = item.updateTime, cover = item.cover,
        )
    }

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
    ): OrderSyncBundle? = commitOrderBatch(
        OrderBatchInput(
            token = continuationToken,
            orderId = orderId,
            deskId = deskId,
            targetDeskRecordId = null,
            append = true,
            replaceChildren = false,
            items = items,
            packageItems = packageItems,
            source = source,
            orderType = null,
            remark = null,
            serviceStaffId = null,
            serviceStaffName = null,
            vipMemberId = null,
            overrideVipMemId = overrideVipMemId,
            dinerCount = null,
            bindDeskRecordOrderId = true,
            summary = summary,
            approvalDetailId = detailId,
            approvalContextJson = contextJson,
            approvalAction = "addDish",
            command = null,
        ),
    )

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
    ): OrderInfoEntity? = commitOrderBatch(
        OrderBatchInput(
            token = continuationToken,
            orderId = orderId,
            deskId = deskId,
            targetDeskRecordId = null,
            append = false,
            replaceChildren = false,
            items = items,
            packageItems = packageItems,
            source = source,
            orderType = OrderType.DINE_IN.apiValue,
            remark = remark,
            serviceStaffId = serviceStaffId,
            serviceStaffName = serviceStaffName,
            vipMemberId = null,
            overrideVipMemId = true,
            dinerCount = null,
            bindDeskRecordOrderId = true,
            summary = summary,
            approvalDetailId = detailId,
            approvalContextJson = contextJson,
            approvalAction = "createOrder",
            command = null,
        ),
    )?.order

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
    ): OrderInfoEntity? = commitOrderBatch(
        OrderBatchInput(
            token = continuationToken,
            orderId = orderId,
            deskId = null,
            targetDeskRecordId = deskRecordId,
            append = false,
            replaceChildren = false,
            items = items,
            packageItems = packageItems,
            source = source,
            orderType = orderType,
            remark = remark,
            serviceStaffId = serviceStaffId,
            serviceStaffName = serviceStaffName,
            vipMemberId = vipMemberId,
            overrideVipMemId = false,
            dinerCount = dinerCount,
            bindDeskRecordOrderId = true,
            summary = summary,
            approvalDetailId = detailId,
            approvalContextJson = contextJson,
            approvalAction = "createQuickOrder",
            command = null,
        ),
    )?.order

    /**
     * Authoritative retrieval of a held order: the hold row is closed, the draft becomes a live
     * order (its stock is taken and its placing is recorded) and the receipt is written with it.
     * Returns the committed order, or null when the order is not held (any more).
     */
    internal fun retrieveOrder(orderId: Long, commitContext: OrderMutationCommitContext): OrderInfoEntity? {
        // The command's shop must be the bound shop before anything is read.
        val token = commandToken(commitContext)
        val db = database
        // The result type is Unit; a refusal shows as null, which makes this method return null.
        commitSingleOrder<Unit>(orderId, token, commitContext) { update, rows, now ->
            val hold = db.holdOrderDao().getById(orderId, token.shopId) ?: return@commitSingleOrder null
            // The status is taken from the order as loaded inside the transaction.
            val order = update.before.order
            // A terminal order is not retrieved, even if its hold row remains.
            if (statusOf(order).isTerminal()) return@commitSingleOrder null
            // The hold row is soft-deleted in the same commit as the order change.
            PreparedOrderRows.put(rows, hold.copy(isDeleted = true, deletedAt = System.currentTimeMillis()), hold)
            // Only lines of approved batches take stock on retrieval.
            val goods = effectiveGoods(update.before.details, update.before.items)
            val packages = effectivePackages(update.before.details, update.before.packageItems)
            // The before side is empty because a held draft took no stock, so every effective line
            // is consumed now.
            val inventory = inventoryDeltas(db, token, emptyList(), emptyList(), goods, packages)
            val ownerSn = processOwnerSn(commitContext)
            // A PLACE_ORDER row is recorded only with an owner device and at least one effective
            // line, stamped with the order as it was before this command.
            if (ownerSn.isNotBlank() && (goods.isNotEmpty() || packages.isNotEmpty())) {
                val process = newProcess(
                    OrderProcessType.PLACE_ORDER,
                    order,
                    update.before.deskRecord?.id ?: order.deskRecordId,
                    commitContext,
                    now,
                )
                update.next = update.next.copy(processes = update.next.processes + process)
            }
            OrderUpdateOutcome(Unit, inventory = inventory)
        } ?: return null
        // Re-read after the commit so the caller gets the stored row with its new revision.
        return db.orderInfoDao().getByIdForShop(orderId, token.shopId)
    }

    /**
     * Authoritative urge: marks the order's unserved goods lines (or only the given line) urged and
     * writes the receipt with them. False when the order or the line is missing, or the order is
     * closed.
     */
    internal fun markOrderUrged(
        orderId: Long,
        itemId: Long?,
        expectedShopToken: ShopDataScopeToken,
        commitContext: OrderMutationCommitContext,
    ): Boolean {
        // The expected shop must still be bound, and the command must name this order.
        ShopDataScope.requireUnchanged(expectedShopToken)
        require(commitContext.orderId == orderId) { "催菜命令与订单不一致" }
        // An order whose item snapshot is frozen refuses the urge with false.
        return commitSingleOrder<Boolean>(orderId, expectedShopToken, commitContext) { update, _, now ->
            if (OrderItemSnapshotFreezePolicy.isFrozen(update.before.order)) return@commitSingleOrder null
            // Same target rule as urgeOrder: the named line, or every line whose serveMeal is not
            // true.
            val targets = update.before.items.filter { item ->
                if (itemId != null) item.id == itemId else item.serveMeal != true
            }
            // A named line that is missing refuses the urge; without itemId an empty target set
            // still commits and advances the revision.
            if (itemId != null && targets.isEmpty()) return@commitSingleOrder null
            val targetIds = targets.mapNotNull { it.id }.toSet()
            // Only the target lines get the rush flag, time and stamps; the rest are kept as
            // loaded.
            update.next = update.next.copy(
                items = update.before.items.map { item ->
                    if (item.id in targetIds) {
                        item.copy(
                            rushStatus = true,
                            rushTime = now,
                            updateBy = commitContext.processOperatorName ?: item.updateBy,
                            updateTime = now,
                        )
                    } else {
                        item
                    }
                },
            )
            // Urging changes no amounts, so the outcome marks the payment basis as unaffected.
            OrderUpdateOutcome(true, affectsPaymentBasis = false)
        } ?: false
    }

    /**
     * Commits one order command under the order's submission lock: the command is dispatched to
     * its member below, whose transaction writes the rows and the command receipt, and the receipt
     * is read back.
     */
    internal fun commitOrderMutationTransaction(
        request: OrderMutationRequest,
        commitContext: OrderMutationCommitContext,
        expectedShopToken: ShopDataScopeToken = commandToken(commitContext),
        paymentCommitAuthorityConsumer: OrderPaymentCommitAuthorityConsumer? = null,
    ): OrderMutationCommitResult {
        // Request and context must agree on order and command type, and the token on the write
        // authority's shop, before anything is dispatched.
        require(request.orderId == commitContext.orderId && request.type == commitContext.type) {
            "订单命令与提交上下文不一致"
        }
        require(expectedShopToken.shopId == commitContext.writeAuthority.shopId) { "订单命令店铺与写入权限不一致" }
        return OrderUtil.commitAuthoritativeOrderMutation(
            this,
            database,
            LocalAuthoritativeMutationCommand(request, expectedShopToken, commitContext),
            paymentCommitAuthorityConsumer,
        )
    }

    /**
     * Parks a scan/self order batch for approval: the pending batch (approveStatus INIT), its
     * approval continuation and the pending-approval receipt are written together. The lines stay
     * in the continuation context until the batch is approved.
     */
    internal fun createPendingApprovalDetail(
        orderId: Long,
        operatorType: String,
        orderSource: String,
        goodsList: List<OrderGoodsItemEntity>,
        packageList: List<OrderPackageItemEntity>,
        contextJson: String,
        expectedShopToken: ShopDataScopeToken,
        commitContext: OrderMutationCommitContext,
    ) {
        // Pending batches are staged directly rather than through commitOrderBatch, since no line
        // is written yet.
        val db = database
        requireLocalAuthority(expectedShopToken)
        require(commitContext.orderId == orderId) { "待审核批次与订单命令不一致" }
        // Only ADD and CREATE batches can be parked, and a parked batch needs at least one goods
        // or package line.
        require(operatorType == "ADD" || operatorType == "CREATE") { "待审核批次动作无效 $operatorType" }
        require(goodsList.isNotEmpty() || packageList.isNotEmpty()) { "待审核批次没有菜品" }
        // Lines with a null shop are accepted; a line of another shop fails.
        require(
            goodsList.all { it.deptId == null || it.deptId == expectedShopToken.shopId } &&
                packageList.all { it.deptId == null || it.deptId == expectedShopToken.shopId }
        ) { "待审核菜品不属于当前店铺" }
        // The action comes from the context JSON's type field, parsed with fastjson; a missing
        // field or a JSON that parses to null fails the requireNotNull, and malformed JSON throws
        // from the parser.
        val actionType = requireNotNull(JSON.parseObject(contextJson)?.getString("type")) { "审核上下文缺少动作" }
        require(OrderApprovalContinuationPolicy.supports(actionType)) { "审核上下文动作无效 $actionType" }
        ConfirmedLocalMutation.runPrepared(
            database = db,
            token = expectedShopToken,
            validateExecution = commitContext.validateExecution,
        ) { token, rows ->
            require(token == expectedShopToken)
            val shopId = token.shopId
            val order = db.orderInfoDao().getByIdForShop(orderId, shopId)
            // ADD needs an existing order that canAddDishes accepts; that check reads through the
            // bound shop. CREATE may come before the order exists but cannot reuse a finished one.
            if (operatorType == "ADD") {
                if (order == null || !canAddDishes(orderId)) throw OrderAddDishBlockedException()
            } else if (order != null && statusOf(order).isTerminal()) {
                throw OrderMutationRejectedException("ORDER_CREATE_FAILED", "订单已结束，不能再次下单 orderId=$orderId", false)
            }
            val details = db.orderInfoDetailDao().getByOrderId(orderId, shopId)
            // Lot numbering as in commitOrderBatch; the continuation later reuses this batch, so
            // its lot stays.
            val lot = (details.mapNotNull { it.lotNum }.maxOrNull() ?: 0) + 1
            val now = CoreTimeManager.currentStorageDateTime()
            // The detail id is derived from the order id and the lot.
            val detailId = GenerateUtils.generateOrderItemId(orderId, lot)
            // Staged as a new row, with no before row.
            PreparedOrderRows.put(
                rows,
                OrderInfoDetailEntity(
                    id = detailId,
                    orderId = orderId,
                    source = orderSource,
                    lotNum = lot,
                    lotTime = now,
                    action = operatorType,
                    remark = null,
                    approveStatus = "INIT",
                    auditName = "",
                    auditTime = null,
                    deptId = shopId,
                    createBy = commitContext.processOperatorName,
                    createTime = now,
                    updateBy = commitContext.processOperatorName,
                    updateTime = now,
                    sourceSn = commitContext.sourceSn,
                ),
                null,
            )
            val millis = System.currentTimeMillis()
            // The continuation is keyed by the detail id; any stored row with that id is passed as
            // the before row.
            PreparedOrderRows.put(
                rows,
                OrderApprovalContinuationEntity(
                    detailId = detailId,
                    shopId = shopId,
                    orderId = orderId,
                    actionType = actionType,
                    contextJson = contextJson,
                    state = OrderApprovalContinuationPolicy.STATE_PENDING,
                    createdAt = millis,
                    updatedAt = millis,
                ),
                db.orderApprovalContinuationDao().getByDetailId(detailId, shopId),
            )
            // The receipt carries pendingApproval and the detail id; the revision is the current
            // one (0 for a new order) because the order row itself does not change.
            PreparedOrderUpdate.prepareReceipt(
                database = db,
                rows = rows,
                token = token,
                context = commitContext,
                result = OrderMutationCommitResult(
                    commandId = commitContext.commandId,
                    orderId = orderId,
                    orderRevision = order?.revision ?: 0,
                    detailId = detailId,
                    pendingApproval = true,
                ),
            )
            // Authority is checked after staging, as in the other commands.
            GoodsInventoryWriteAuthorityRegistry.requireCurrent(commitContext.writeAuthority)
            // No backend requests yet, and an order that does not exist yet is not reported as
            // affected.
            PreparedLocalMutation(
                rows = rows.build(),
                requests = JSONArray(),
                value = Unit,
                affectsPaymentBasis = false,
                affectedOrderIds = if (order != null) setOf(orderId) else emptySet(),
            )
        }
    }

    /** Desk order creation (or replacement of a still open order's lines); returns the order id. */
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
    ): Long? = commitOrderBatch(
        OrderBatchInput(
            token = expectedShopToken,
            orderId = orderId,
            deskId = deskId,
            targetDeskRecordId = null,
            append = false,
            replaceChildren = true,
            items = items,
            packageItems = packageItem,
            source = orderSoruce,
            orderType = orderType,
            remark = remark,
            serviceStaffId = serviceStaffId,
            serviceStaffName = serviceStaffName,
            vipMemberId = null,
            overrideVipMemId = overrideVipMemId,
            dinerCount = null,
            bindDeskRecordOrderId = bindDeskRecordOrderId,
            summary = settlementSummary,
            approvalDetailId = approvalOriginDetailId,
            approvalContextJson = approvalContextJson,
            approvalAction = "createOrder",
            command = commitContext,
        ),
    )?.order?.id

    /**
     * Quick order creation: committed at once, parked as a self order awaiting acceptance
     * (deferredApproval), or kept as a local held draft. Returns the order id.
     */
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
    ): Long? {
        // An automatically accepted self order is never parked for acceptance, and a parked or
        // approved batch is never a held draft.
        require(!(autoAcceptSelfOrder && deferredApproval != null)) { "自动接单订单不能等待人工接单" }
        require(!asHeldDraft || (deferredApproval == null && approvalOriginDetailId == null)) { "挂单不能等待审核" }
        // Quick orders name no desk; a target record, when given, must exist or commitOrderBatch
        // refuses, and the manual diner count goes to a newly built record.
        return commitOrderBatch(
            OrderBatchInput(
                token = expectedShopToken,
                orderId = orderId,
                deskId = null,
                targetDeskRecordId = targetDeskRecordId,
                append = false,
                replaceChildren = true,
                items = items,
                packageItems = packageItem,
                source = orderSoruce,
                orderType = orderType,
                remark = remark,
                serviceStaffId = serviceStaffId,
                serviceStaffName = serviceStaffName,
                vipMemberId = selectedMemberId,
                overrideVipMemId = overrideVipMemId,
                dinerCount = manualDinerCount,
                bindDeskRecordOrderId = true,
                summary = priceComparisonSummary,
                approvalDetailId = approvalOriginDetailId,
                approvalContextJson = approvalContextJson,
                approvalAction = "createQuickOrder",
                deferredApproval = deferredApproval,
                heldDraft = asHeldDraft,
                command = commitContext,
            ),
        )?.order?.id
    }

    /** Adds one batch to an open order; returns the order id. */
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
    ): Long? = commitOrderBatch(
        OrderBatchInput(
            token = expectedShopToken,
            orderId = orderId,
            deskId = deskId,
            targetDeskRecordId = null,
            append = true,
            replaceChildren = false,
            items = items,
            packageItems = packageItems,
            source = orderSoruce,
            orderType = null,
            remark = null,
            serviceStaffId = null,
            serviceStaffName = null,
            vipMemberId = null,
            overrideVipMemId = overrideVipMemId,
            dinerCount = null,
            bindDeskRecordOrderId = true,
            summary = settlementSummary,
            approvalDetailId = approvalOriginDetailId,
            approvalContextJson = approvalContextJson,
            approvalAction = "addDish",
            command = commitContext,
        ),
    )?.order?.id

    /**
     * Cancels an open, unpaid order: status CANCEL, pending batches refused, stock given back when
     * asked, the desk record closed once no live order is left on it, and the backend close
     * request queued. False when the order is missing, closed or has money on it.
     */
    internal fun cancelOrder(
        orderId: Long,
        reason: String?,
        returnInventory: Boolean,
        commitContext: OrderMutationCommitContext,
    ): Boolean {
        // The command's shop must be the bound shop.
        val token = commandToken(commitContext)
        val db = database
        return commitSingleOrder<Boolean>(orderId, token, commitContext) { update, rows, now ->
            val order = update.before.order
            // Compared against the order as loaded inside the transaction, so a change between
            // issuing the command and committing it is rejected.
            requireBaseRevision(order, commitContext)
            val status = statusOf(order)
            // Only INIT and PAY orders can be cancelled; any other status gives false.
            if (status != OrderLifecycleStatus.INIT && status != OrderLifecycleStatus.PAY) return@commitSingleOrder null
            // Money already taken goes back through the refund path, never through cancellation.
            if (OrderPaymentAmountFacts.netReceived(update.before.payments).signum() > 0) return@commitSingleOrder null
            val operator = commitContext.processOperatorName
            // Pending batches are closed in the same commit, before the record and order change.
            update.closePendingApprovals(rows, token, now)
            // Uses the order as it was before the cancel; keepForCleaning is false, so a record
            // that closes goes to EMPTY, or the record passes to another live order on it.
            val (record, deskWrite) = closeDeskRecordAfterTerminal(
                db, token.shopId, order, update.before.deskRecord, OrderLifecycleStatus.CANCEL, false, operator, now,
            )
            // The reason falls back to the order's stored reason when none is given.
            val cancelled = update.next.order.copy(
                orderStatus = OrderLifecycleStatus.CANCEL.storageValue,
                reason = reason ?: order.reason,
            )
            // The process records the cancelled order and the record id after any handover.
            val process = newProcess(
                OrderProcessType.CANCEL_ORDER, cancelled, record?.id ?: order.deskRecordId, commitContext, now,
                reason = reason,
            )
            update.next = update.next.copy(
                order = cancelled,
                deskRecord = record,
                processes = update.next.processes + process,
            )
            // With returnInventory every effective line's stock comes back, since the after side
            // is empty; without it no stock moves.
            val inventory = if (!returnInventory) emptyList() else inventoryDeltas(
                db,
                token,
                effectiveGoods(update.before.details, update.before.items),
                effectivePackages(update.before.details, update.before.packageItems),
                emptyList(),
                emptyList(),
            )
            // The close request carries CANCEL and the reason; its last flag is true exactly when
            // stock is not returned.
            OrderUpdateOutcome(
                true,
                inventory = inventory,
                close = OrderCloseRequest(orderId, token.shopId, OrderLifecycleStatus.CANCEL.storageValue, reason, !returnInventory),
                desks = listOfNotNull(deskWrite),
            )
        } ?: false
    }

    // Goods-line entry into cancelOrderedLine.
    internal fun cancelOrderGoodsItem(
        orderedItemId: Long,
        quantity: Int,
        remark: String?,
        returnInventory: Boolean,
        damagedQuantity: Int,
        settlementSnapshot: OrderSettlementSummary,
        context: OrderMutationCommitContext,
    ): Boolean = cancelOrderedLine(
        orderedItemId, packageLine = false, quantity, remark, returnInventory, damagedQuantity, settlementSnapshot, context,
    )

    // Package-line entry into cancelOrderedLine.
    internal fun cancelOrderPackageItem(
        orderedItemId: Long,
        quantity: Int,
        remark: String?,
        returnInventory: Boolean,
        damagedQuantity: Int,
        settlementSnapshot: OrderSettlementSummary,
        context: OrderMutationCommitContext,
    ): Boolean = cancelOrderedLine(
        orderedItemId, packageLine = true, quantity, remark, returnInventory, damagedQuantity, settlementSnapshot, context,
    )

    /**
     * Cancels part of one ordered line: its quantity goes down and its refund count up by the
     * cancelled quantity (a weighed dish is cancelled whole), the order takes the amounts of the
     * settlement snapshot, the undamaged part goes back to stock when asked, and a return process
     * is recorded. False when the line is missing, the order is closed or the quantity is off.
     */
    private fun cancelOrderedLine(
        orderedItemId: Long,
        packageLine: Boolean,
        quantity: Int,
        remark: String?,
        returnInventory: Boolean,
        damagedQuantity: Int,
        settlementSnapshot: OrderSettlementSummary,
        context: OrderMutationCommitContext,
    ): Boolean {
        // The command's shop must be the bound shop.
        val token = commandToken(context)
        val db = database
        // The owning order is found before the transaction so its manual fees can be read; a
        // missing line or a null or non-positive order id gives false without writing.
        val orderId = if (packageLine) {
            db.orderPackageItemDao().getById(orderedItemId, token.shopId)?.orderId
        } else {
            db.orderGoodsItemDao().getById(orderedItemId, token.shopId)?.orderId
        }?.takeIf { it > 0L } ?: return false
        // A line of an order other than the command's throws instead of returning false.
        require(orderId == context.orderId) { "退菜菜品不属于命令订单" }
        // Manual fee ids are read before the transaction opens, from the current config and the
        // stored fee records.
        val manualFeeIds = loadManualAdditionalFeeAmounts(orderId).keys
        return commitSingleOrder<Boolean>(orderId, token, context) { update, _, now ->
            val order = update.before.order
            if (OrderItemSnapshotFreezePolicy.isFrozen(order) || statusOf(order).isTerminal()) return@commitSingleOrder null
            // The quantity must be positive and the damaged part between 0 and the quantity; e.g.
            // quantity 3 with damaged 1 returns 2 to stock.
            if (quantity <= 0 || damagedQuantity !in 0..quantity) return@commitSingleOrder null
            val operator = context.processOperatorName
            val restored: BigDecimal
            val goodsId: Long?
            val cancelledQuantity: BigDecimal
            val inventoryRequests = mutableListOf<GoodsInventoryDelta>()
            if (packageLine) {
                val item = update.before.packageItems.firstOrNull { it.id == orderedItemId } ?: return@commitSingleOrder null
                // A package line cannot lose more than its remaining quantity.
                if (quantity > (item.quantity ?: 0)) return@commitSingleOrder null
                cancelledQuantity = quantity.toBigDecimal()
                restored = (quantity - damagedQuantity).toBigDecimal()
                goodsId = item.packageId
                // Stock comes back only for a line whose batch counted, since pending and refused
                // batches took none.
                val effective = effectivePackages(update.before.details, listOf(item)).isNotEmpty()
                if (returnInventory && effective && restored.signum() > 0) {
                    // A negative delta gives the undamaged packages back.
                    item.packageId?.let { inventoryRequests += GoodsInventoryDelta(GoodsInventoryTargetType.PACKAGE, it, restored.negate()) }
                }
                update.next = update.next.copy(
                    packageItems = update.before.packageItems.map {
                        // Quantity and refund count move by the same amount: quantity 4, refund 0,
                        // cancel 1 gives 3 and 1.
                        if (it.id != orderedItemId) it else it.copy(
                            quantity = (it.quantity ?: 0) - quantity,
                            refundCount = (it.refundCount ?: 0) + quantity,
                            updateBy = operator ?: it.updateBy,
                            updateTime = now,
                        )
                    },
                )
            } else {
                val item = update.before.items.firstOrNull { it.id == orderedItemId } ?: return@commitSingleOrder null
                // A goods line is limited by its operationCount.
                if (quantity > item.operationCount) return@commitSingleOrder null
                // A weighed dish cannot be cancelled by count, so the whole weight is cancelled.
                cancelledQuantity = if (item.weightDishes == true) item.quantity ?: BigDecimal.ZERO else quantity.toBigDecimal()
                // For a weighed dish any damage means nothing goes back, otherwise the whole
                // weight does; e.g. 1.5 cancelled with damaged 0 returns 1.5, with damaged 1
                // returns 0.
                restored = if (item.weightDishes == true) {
                    if (damagedQuantity > 0) BigDecimal.ZERO else cancelledQuantity
                } else {
                    (quantity - damagedQuantity).toBigDecimal()
                }
                goodsId = item.goodsId
                val effective = effectiveGoods(update.before.details, listOf(item)).isNotEmpty()
                if (returnInventory && effective && restored.signum() > 0) {
                    // Goods and spec each get the same negative delta, matching how
                    // buildInventoryLockRequests drew stock from both.
                    item.goodsId?.takeIf { it > 0L }?.let {
                        inventoryRequests += GoodsInventoryDelta(GoodsInventoryTargetType.GOODS, it, restored.negate())
                    }
                    item.specId?.takeIf { it > 0L }?.let {
                        inventoryRequests += GoodsInventoryDelta(GoodsInventoryTargetType.SPEC, it, restored.negate())
                    }
                }
                update.next = update.next.copy(
                    items = update.before.items.map {
                        // Quantity is floored at zero; the refund count still grows by the full
                        // cancelled quantity.
                        if (it.id != orderedItemId) it else it.copy(
                            quantity = ((it.quantity ?: BigDecimal.ZERO) - cancelledQuantity).max(BigDecimal.ZERO),
                            refundCount = (it.refundCount ?: BigDecimal.ZERO) + cancelledQuantity,
                            updateBy = operator ?: it.updateBy,
                            updateTime = now,
                        )
                    },
                )
            }
            // The amounts come from the caller's settlement snapshot; nothing is recalculated
            // here.
            val nextOrder = update.next.order.withSettlementAmounts(settlementSnapshot)
            // Before and after amounts record the pay amount change, and goodsSnapshotId holds the
            // cancelled line's id.
            val process = newProcess(
                OrderProcessType.RETURN_FOOD, nextOrder, update.before.deskRecord?.id ?: order.deskRecordId, context, now,
                reason = remark,
                goodsId = goodsId,
                quantity = cancelledQuantity,
                beforeAmount = order.payAmount,
                afterAmount = nextOrder.payAmount,
                goodsSnapshotId = orderedItemId,
            )
            update.next = update.next.copy(order = nextOrder, processes = update.next.processes + process)
            // Fee records follow the same snapshot, keeping stored ids.
            update.fees(
                feeRecords(
                    orderId, token.shopId, settlementSnapshot, update.before.taxRecords,
                    update.before.additionalRecords, operator, now,
                ),
            )
            // Called after the line change has been staged, so it sees the new quantities.
            update.refreshMealStatus(now)
            // Deltas are built by hand rather than by inventoryDeltas, so the damaged part stays
            // out of the return.
            val inventory = if (inventoryRequests.isEmpty()) emptyList() else {
                GoodsInventoryManager.prepareDeltas(db, inventoryRequests, token)
            }
            // The manual fee ids read before the transaction go to the preparation.
            OrderUpdateOutcome(true, inventory = inventory, manualAdditionalFeeIds = manualFeeIds)
        } ?: false
    }

    /**
     * Moves the order, with every order sharing its desk record, to a free desk: a new desk record
     * opens on the target, the old one closes, the source desk is freed and the target taken. A
     * missing order, desk or record, a closed order, an occupied target or a stale revision throws.
     */
    internal fun moveOrderToDesk(
        sourceOrderId: Long,
        targetDeskId: Long,
        commitContext: OrderMutationCommitContext,
        expectedShopToken: ShopDataScopeToken,
    ) {
        val db = database
        requireLocalAuthority(expectedShopToken)
        require(commitContext.orderId == sourceOrderId) { "移桌命令与订单不一致" }
        ConfirmedLocalMutation.runPrepared(
            database = db,
            token = expectedShopToken,
            validateExecution = commitContext.validateExecution,
        ) { token, rows ->
            require(token == expectedShopToken)
            val shopId = token.shopId
            val now = CoreTimeManager.currentStorageDateTime()
            val operator = commitContext.processOperatorName
            // Missing rows throw through requireNotNull here instead of returning false.
            val order = requireNotNull(db.orderInfoDao().getByIdForShop(sourceOrderId, shopId)) { "移桌订单不存在 orderId=$sourceOrderId" }
            // The selected order must still be at the command's base revision.
            requireBaseRevision(order, commitContext)
            check(!statusOf(order).isTerminal()) { "订单已结束，不能移桌 orderId=$sourceOrderId" }
            val record = requireNotNull(order.deskRecordId?.let { db.deskRecordDao().getById(it, shopId) }) {
                "移桌订单缺少开桌记录 orderId=$sourceOrderId"
            }
            val recordId = requireNotNull(record.id)
            // The source desk is the record's desk; a deskless record cannot be moved.
            val sourceDesk = requireNotNull(record.deskId?.let { db.deskInfoDao().getById(it, shopId) }) { "移桌源桌台不存在" }
            val targetDesk = requireNotNull(db.deskInfoDao().getById(targetDeskId, shopId)) { "移桌目标桌台不存在 deskId=$targetDeskId" }
            // A target desk with any active record counts as occupied, whatever its useStatus.
            if (db.deskRecordDao().getActiveByDeskId(targetDeskId, shopId) != null) {
                throw OrderMutationRejectedException("ORDER_MOVE_TARGET_OCCUPIED", "移桌目标桌台已被占用 deskId=$targetDeskId", false)
            }
            // Every order on the record moves, not only the selected one.
            val related = db.orderInfoDao().getByDeskRecordIds(shopId = shopId, deskRecordIds = listOf(recordId))
            // The policy returns the moved orders, the new record for the target and the new
            // source and target desks; a fresh record id is generated for the target.
            val mutation = OrderDeskMoveMutationPolicy.build(
                selectedOrderId = sourceOrderId,
                relatedOrders = related,
                deskRecord = record,
                sourceDesk = sourceDesk,
                targetDesk = targetDesk,
                targetUseStatus = DeskStatusEnum.DINING,
                shopId = shopId,
                updateTime = now,
                targetRecordId = GenerateUtils.generateDeskRecordId(DeviceIdentifierUtils.cachedDeviceSn()),
                operatorName = operator ?: "local",
            )
            // The old record is closed, EMPTY and inactive, and staged next to the new one.
            val closedRecord = record.copy(
                deskFlowStatus = DeskStatusEnum.EMPTY.remoteValue,
                status = false,
                closeTime = now,
                updateBy = operator,
                updateTime = now,
            )
            val movedSource = mutation.orders.first { it.id == sourceOrderId }
            // The reason text uses desk names, falling back to the desk ids.
            val process = newProcess(
                OrderProcessType.MOVE_TABLE, movedSource, mutation.deskRecord.id, commitContext, now,
                reason = "${sourceDesk.name ?: sourceDesk.id} -> ${targetDesk.name ?: targetDesk.id}",
                sourceDeskName = sourceDesk.name ?: sourceDesk.id.toString(),
                targetDeskName = targetDesk.name ?: targetDesk.id.toString(),
            )
            // Each related order gets its own before/after update; only the selected order gets
            // the move process row.
            val updates = related.map { relatedOrder ->
                PreparedOrderUpdate.load(db, relatedOrder, token).also { update ->
                    val moved = mutation.orders.first { it.id == relatedOrder.id }
                    update.next = update.next.copy(
                        order = moved,
                        deskRecord = mutation.deskRecord,
                        processes = if (relatedOrder.id == sourceOrderId) update.next.processes + process else update.next.processes,
                    )
                }
            }
            // Source and target desks are staged as before/after pairs, and the closed old record
            // as an extra record.
            val requests = PreparedOrderUpdate.prepare(
                db = db,
                rows = rows,
                token = token,
                changes = updates,
                desks = listOf(sourceDesk to mutation.sourceDesk, targetDesk to mutation.targetDesk),
                ownerSn = processOwnerSn(commitContext),
                additionalDeskRecords = listOf(record to closedRecord),
            )
            // The receipt lists every moved order as affected, with the selected order's new
            // revision from the policy.
            val affected = related.mapNotNull { it.id }
            PreparedOrderUpdate.prepareReceipt(
                database = db,
                rows = rows,
                token = token,
                context = commitContext,
                result = OrderMutationCommitResult(
                    commandId = commitContext.commandId,
                    orderId = sourceOrderId,
                    orderRevision = requireNotNull(movedSource.revision),
                    affectedOrderIds = affected,
                ),
            )
            GoodsInventoryWriteAuthorityRegistry.requireCurrent(commitContext.writeAuthority)
            // The committed snapshot is the selected order's after bundle.
            PreparedLocalMutation(
                rows = rows.build(),
                requests = requests,
                value = Unit,
                affectedOrderIds = affected.toSet(),
                committedOrderSnapshot = updates.first { it.before.order.id == sourceOrderId }.next,
            )
        }
    }

    /**
     * Splits the lines of the orders named in splitInput over those orders and new ones: each part
     * takes its lines (with their batches, renumbered where two orders share one), is priced by
     * calculateSummary from its own lines, and an order left without lines is voided. Lines in no
     * part are cancelled on their order when a discard reason is given, else the split is
     * rejected. Every order must still be at its base revision, open, unpaid and without pending
     * batches.
     */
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
    ) {
        val db = database
        requireLocalAuthority(expectedShopToken)
        val primaryId = commitContext.orderId
        // The input is validated before any transaction opens.
        requireValidSplitOrderInput(splitInput, primaryId)
        ConfirmedLocalMutation.runPrepared(
            database = db,
            token = expectedShopToken,
            validateExecution = commitContext.validateExecution,
        ) { token, rows ->
            require(token == expectedShopToken)
            val shopId = token.shopId
            val now = CoreTimeManager.currentStorageDateTime()
            val operator = commitContext.processOperatorName
            // The primary order is the command's order; it must exist.
            val primary = requireNotNull(db.orderInfoDao().getByIdForShop(primaryId, shopId)) { "拆单主订单不存在 orderId=$primaryId" }
            val record = primary.deskRecordId?.let { db.deskRecordDao().getById(it, shopId) }
            // When a desk is named, it must be the desk of the primary order's record.
            if (deskId != null) require(record?.deskId == deskId) { "拆单桌台与订单不一致 deskId=$deskId" }
            // Only parts that name an order are loaded; each must share the primary's record and
            // still be at its own base revision.
            val loaded = splitInput.mapNotNull { it.orderId }.map { id ->
                val order = requireNotNull(db.orderInfoDao().getByIdForShop(id, shopId)) { "拆单订单不存在 orderId=$id" }
                require(order.deskRecordId == primary.deskRecordId) { "拆单订单不属于同一开桌记录 orderId=$id" }
                val base = splitInput.first { it.orderId == id }.baseRevision
                if ((order.revision ?: 0) != base) {
                    throw OrderMutationRejectedException(
                        "ORDER_REVISION_CHANGED",
                        "拆单订单已被其他终端修改 orderId=$id revision=${order.revision} base=$base",
                        false,
                    )
                }
                PreparedOrderUpdate.load(db, order, token)
            }
            val before = loaded.map { it.before }
            // The policy sees each order's status, whether it has a PAID payment and whether it
            // has a pending (INIT) batch.
            val states = before.map { bundle ->
                SplitOrderRelatedOrderState(
                    lifecycleStatus = statusOf(bundle.order),
                    hasActivePayment = bundle.payments.any { PayStatus.fromValue(it.payStatus) == PayStatus.PAID },
                    hasPendingApproval = bundle.details.any { it.approveStatus == "INIT" },
                )
            }
            if (!SplitOrderEligibilityPolicy.allows(states)) {
                throw OrderMutationRejectedException("SPLIT_ORDER_REJECTED", "订单当前状态不能拆单 orderId=$primaryId", false)
            }
            // The lines of every loaded order form one pool keyed by id; a stored line without id
            // fails here.
            val goodsPool = before.flatMap { it.items }.associateBy { requireNotNull(it.id) }
            val packagePool = before.flatMap { it.packageItems }.associateBy { requireNotNull(it.id) }
            // Every referenced line must be in the pool and not be a fully refunded, split-locked
            // line.
            splitInput.forEach { part ->
                part.goodsItemIds.forEach { id ->
                    val item = requireNotNull(goodsPool[id]) { "拆单菜品不存在 itemId=$id" }
                    require(!item.isRefundedSplitLocked()) { "已退完的菜品不能拆分 itemId=$id" }
                }
                part.packageItemIds.forEach { id ->
                    val item = requireNotNull(packagePool[id]) { "拆单套餐不存在 itemId=$id" }
                    require(!item.isRefundedSplitLocked()) { "已退完的套餐不能拆分 itemId=$id" }
                }
            }
            // Ids assigned to any part, for telling the unallocated lines apart.
            val allocatedGoods = splitInput.flatMap { it.goodsItemIds }.toSet()
            val allocatedPackages = splitInput.flatMap { it.packageItemIds }.toSet()
            // Lines in no part stay on their order: fully refunded lines as they are, the rest
            // cancelled with the discard reason.
            val unallocatedGoods = goodsPool.values.filter { it.id !in allocatedGoods && !it.isRefundedSplitLocked() }
            val unallocatedPackages = packagePool.values.filter { it.id !in allocatedPackages && !it.isRefundedSplitLocked() }
            // Unallocated live lines need a discard reason; without one the split is rejected.
            if ((unallocatedGoods.isNotEmpty() || unallocatedPackages.isNotEmpty()) && discardUnallocatedReason == null) {
                throw OrderMutationRejectedException("SPLIT_ORDER_UNALLOCATED", "拆单存在未分配菜品", false)
            }
            // A part without an order id gets a new order id; two parts with the same id fail.
            val targetIds = splitInput.map { part ->
                part.orderId ?: GenerateUtils.generateOrderId(DeviceIdentifierUtils.cachedDeviceSn())
            }
            require(targetIds.distinct().size == targetIds.size) { "拆单订单主键重复" }
            val goodsByTarget = linkedMapOf<Long, List<OrderGoodsItemEntity>>()
            val packagesByTarget = linkedMapOf<Long, List<OrderPackageItemEntity>>()
            // For each part: its assigned lines, plus, for an existing order, its own unallocated
            // lines zeroed with quantity moved to refundCount and the reason as remark;
            // refunded-locked ones stay as they are. A new order carries only assigned lines.
            splitInput.forEachIndexed { index, part ->
                val targetId = targetIds[index]
                val stays = part.orderId != null
                val keptGoods = if (!stays) emptyList() else goodsPool.values.filter { item ->
                    item.orderId == targetId && item.id !in allocatedGoods
                }.map { item ->
                    if (item.isRefundedSplitLocked()) item else item.copy(
                        quantity = BigDecimal.ZERO,
                        refundCount = (item.refundCount ?: BigDecimal.ZERO) + (item.quantity ?: BigDecimal.ZERO),
                        remark = discardUnallocatedReason ?: item.remark,
                        updateBy = operator ?: item.updateBy,
                        updateTime = now,
                    )
                }
                val keptPackages = if (!stays) emptyList() else packagePool.values.filter { item ->
                    item.orderId == targetId && item.id !in allocatedPackages
                }.map { item ->
                    if (item.isRefundedSplitLocked()) item else item.copy(
                        quantity = 0,
                        refundCount = (item.refundCount ?: 0) + (item.quantity ?: 0),
                        remark = discardUnallocatedReason ?: item.remark,
                        updateBy = operator ?: item.updateBy,
                        updateTime = now,
                    )
                }
                // getValue cannot miss here: every id was checked against the pool above.
                goodsByTarget[targetId] = part.goodsItemIds.map { goodsPool.getValue(it) } + keptGoods
                packagesByTarget[targetId] = part.packageItemIds.map { packagePool.getValue(it) } + keptPackages
            }
            val sourceDetails = before.flatMap { it.details }
            // Per target, the batch ids its lines reference.
            val referenced = targetIds.associateWith { targetId ->
                (goodsByTarget.getValue(targetId).mapNotNull { it.detailId } +
                    packagesByTarget.getValue(targetId).mapNotNull { it.detailId }).toSet()
            }
            val referencedIds = referenced.values.flatten().toSet()
            // planSplitOrderBatches returns, per target, a map from source detail id to the batch
            // that target uses; lines are re-pointed through it.
            val planned = planSplitOrderBatches(
                shopId = shopId,
                sourceDetails = sourceDetails.filter { it.id in referencedIds },
                referencedDetailIdsByOrder = referenced,
                newDetailId = { orderId, lot -> GenerateUtils.generateOrderItemId(orderId, lot) },
            )
            val beforeById = before.associateBy { requireNotNull(it.order.id) }
            // Each part's summary uses the shared record's diner count, at least 1, or 1 without a
            // record.
            val dinerCount = record?.dinerNumber?.coerceAtLeast(1) ?: 1
            val next = targetIds.map { targetId ->
                val batches = planned[targetId].orEmpty()
                // Lines move to the target order and its planned batch; a detail id with no
                // planned batch is kept.
                val goods = goodsByTarget.getValue(targetId).map { item ->
                    item.copy(orderId = targetId, detailId = item.detailId?.let { batches[it]?.id ?: it })
                }
                val packages = packagesByTarget.getValue(targetId).map { item ->
                    item.copy(orderId = targetId, detailId = item.detailId?.let { batches[it]?.id ?: it })
                }
                val stored = beforeById[targetId]
                // Batches of this order no part references (for example refused ones) stay with it.
                val details = batches.values.toList() +
                    stored?.details.orEmpty().filter { it.id !in referencedIds }
                // A new order copies the primary with a new serial, no change, actual or settle
                // amounts, revision 0, fresh creation stamps and handover, reporting and settling
                // fields cleared.
                val baseOrder = stored?.order ?: primary.copy(
                    id = targetId,
                    orderSn = GenerateUtils.generateOrderSn(),
                    takeNo = primary.takeNo,
                    changeAmount = null,
                    actualAmount = null,
                    settleAmount = null,
                    settleTime = null,
                    revision = 0,
                    createBy = operator,
                    createTime = now,
                    handoverId = null,
                    reported = false,
                    settleUserId = null,
                    settleSource = null,
                )
                // Each part is priced from its effective lines only.
                val summary = calculateSummary(
                    effectiveGoods(details, goods),
                    effectivePackages(details, packages),
                    dinerCount,
                    baseOrder.orderType,
                )
                // A target left with no positive quantity, for example an existing order whose
                // lines all moved away, is stored as VOID.
                val hasLines = goods.any { (it.quantity ?: BigDecimal.ZERO).signum() > 0 } ||
                    packages.any { (it.quantity ?: 0) > 0 }
                val order = baseOrder.withSettlementAmounts(summary).copy(
                    // Split totals carry no order discount.
                    discountType = null,
                    discountValue = null,
                    orderStatus = if (hasLines) baseOrder.orderStatus else OrderLifecycleStatus.VOID.storageValue,
                    revision = nextOrderRevision(baseOrder.revision),
                    updateBy = operator,
                    updateTime = now,
                )
                // Fee records for each part come from its own summary; an existing order keeps its
                // stored fee ids.
                val fees = feeRecords(
                    targetId, shopId, summary, stored?.taxRecords.orEmpty(), stored?.additionalRecords.orEmpty(), operator, now,
                )
                // Payments and processes of an existing order stay with it; a new order starts
                // with none.
                OrderSyncBundle(
                    order = order,
                    deskRecord = record,
                    details = details,
                    items = goods,
                    packageItems = packages,
                    payments = stored?.payments.orEmpty(),
                    taxRecords = fees.taxes,
                    additionalRecords = fees.additional,
                    processes = stored?.processes.orEmpty(),
                )
            }
            val primaryNext = next.first { it.order.id == primaryId }
            // One split process row, on the primary order.
            val process = newProcess(
                OrderProcessType.SPLIT_ORDER, primaryNext.order, record?.id ?: primary.deskRecordId, commitContext, now,
                reason = discardUnallocatedReason,
            )
            val nextRecord = record?.copy(updateBy = operator, updateTime = now)
            // PreparedSplitOrderWritePlanner diffs the before bundles against the next bundles and
            // stages the record and process.
            val requests = PreparedSplitOrderWritePlanner.prepare(
                rows = rows,
                token = token,
                before = before,
                next = next,
                beforeRecord = record,
                nextRecord = nextRecord,
                process = process,
                ownerSn = processOwnerSn(commitContext),
            )
            // The receipt names every target as affected, with the primary's new revision.
            PreparedOrderUpdate.prepareReceipt(
                database = db,
                rows = rows,
                token = token,
                context = commitContext,
                result = OrderMutationCommitResult(
                    commandId = commitContext.commandId,
                    orderId = primaryId,
                    orderRevision = requireNotNull(primaryNext.order.revision),
                    affectedOrderIds = targetIds,
                ),
            )
            GoodsInventoryWriteAuthorityRegistry.requireCurrent(commitContext.writeAuthority)
            PreparedLocalMutation(
                rows = rows.build(),
                requests = requests,
                value = Unit,
                affectedOrderIds = targetIds.toSet(),
                committedOrderSnapshot = primaryNext,
            )
        }
    }

    /** The refund audit snapshot the whole-order refund consumes; stored before the refund runs. */
    internal fun prepareRefundAuditSnapshot(
        orderId: Long,
        expectedShopToken: ShopDataScopeToken,
    ): OrderRefundAuditSnapshot = requireNotNull(OrderRefundAuditStore.prepare(orderId, expectedShopToken)) {
        "整单退款凭据不可用 orderId=$orderId"
    }

    /**
     * Whole-order refund: the snapshot's paid payments refunded, status RETURN, the refund audit snapshot
     * consumed, pending batches refused, stock given back when asked, the desk record closed if
     * still open, and the backend close request queued. False when the order is missing or
     * already closed otherwise.
     */
    internal fun refundOrder(
        orderId: Long,
        reason: String?,
        returnInventory: Boolean,
        refundAudit: OrderRefundAuditSnapshot,
        expectedShopToken: ShopDataScopeToken,
        paymentRequestValidator: OrderMutationCommitContext,
    ): Boolean {
        val db = database
        ShopDataScope.requireUnchanged(expectedShopToken)
        // The audit snapshot must belong to this order and this shop.
        require(refundAudit.orderId == orderId && refundAudit.shopId == expectedShopToken.shopId) {
            "整单退款凭据与订单不一致"
        }
        // paymentRequestValidator is the commit context, so local authority is required and its
        // operator and source device stamp the refund.
        return commitSingleOrder<Boolean>(orderId, expectedShopToken, paymentRequestValidator) { update, rows, now ->
            val order = update.before.order
            val status = statusOf(order)
            // Orders already returned, cancelled, voided or refused are left alone; a settled
            // order can be refunded.
            if (status in setOf(
                    OrderLifecycleStatus.RETURN,
                    OrderLifecycleStatus.CANCEL,
                    OrderLifecycleStatus.VOID,
                    OrderLifecycleStatus.REFUSE,
                )
            ) return@commitSingleOrder null
            val operator = paymentRequestValidator.processOperatorName
            // Pending batches are closed in the same commit.
            update.closePendingApprovals(rows, expectedShopToken, now)
            // Closes without cleaning (keepForCleaning false), or hands the record to another live
            // order.
            val (record, deskWrite) = closeDeskRecordAfterTerminal(
                db, expectedShopToken.shopId, order, update.before.deskRecord, OrderLifecycleStatus.RETURN, false, operator, now,
            )
            val returned = update.next.order.copy(
                orderStatus = OrderLifecycleStatus.RETURN.storageValue,
                reason = reason ?: order.reason,
            )
            // The refund amount is recorded as the process's before amount.
            val process = newProcess(
                OrderProcessType.REFUND, returned, record?.id ?: order.deskRecordId, paymentRequestValidator, now,
                reason = reason,
                beforeAmount = refundAudit.refundAmount,
            )
            // The snapshot's paid payments are refunded and the snapshot consumed in the same commit.
            val refunds = refundAudit.payments.associateBy { it.paymentId }
            // Only payments named in the snapshot and still PAID are refunded, each with the
            // snapshot's amount; the rest are unchanged.
            val payments = update.before.payments.map { payment ->
                val refund = refunds[payment.id]?.takeIf { PayStatus.fromValue(payment.payStatus) == PayStatus.PAID }
                refund?.let {
                    payment.copy(
                        payStatus = PayStatus.REFUND.value,
                        refundedAmount = it.refundAmount,
                        refundStaffId = paymentRequestValidator.processOperatorId ?: payment.refundStaffId,
                        refundStaffName = operator ?: payment.refundStaffName,
                        refundSourceSn = paymentRequestValidator.sourceSn,
                        updateBy = operator ?: payment.updateBy,
                        updateTime = now,
                    )
                } ?: payment
            }
            // The audit completion is prepared from the refunded payments and the refund process
            // id.
            val (expectedAudit, completedAudit) = OrderRefundAuditStore.prepareCompletion(
                refundAudit,
                payments,
                process.id,
            )
            // The completed audit row is staged with the expected row as its before row.
            PreparedOrderRows.put(rows, completedAudit, expectedAudit)
            update.next = update.next.copy(
                order = returned,
                deskRecord = record,
                processes = update.next.processes + process,
                payments = payments,
            )
            // With returnInventory every effective line's stock comes back; without it no stock
            // moves.
            val inventory = if (!returnInventory) emptyList() else inventoryDeltas(
                db,
                expectedShopToken,
                effectiveGoods(update.before.details, update.before.items),
                effectivePackages(update.before.details, update.before.packageItems),
                emptyList(),
                emptyList(),
            )
            OrderUpdateOutcome(
                true,
                inventory = inventory,
                close = OrderCloseRequest(orderId, expectedShopToken.shopId, OrderLifecycleStatus.RETURN.storageValue, reason, !returnInventory),
                desks = listOfNotNull(deskWrite),
            )
        } ?: false
    }

    /**
     * Revokes one completed payment: the payment becomes REFUND with its refunded amount and the
     * refunding staff, and a PAY order with no payment left goes back to INIT. A payment whose
     * channel cannot be reversed offline is cancelled at the backend first, ahead of the order
     * report. False when the order or the completed payment is missing.
     */
    internal fun revokeCompletedPayment(
        orderId: Long,
        paymentId: Long,
        reason: String?,
        commitContext: OrderMutationCommitContext? = null,
        manualRefundConfirmed: Boolean,
    ): Boolean {
        // Without a commit context the bound shop is captured as it is now.
        val token = commitContext?.let { commandToken(it) } ?: ShopDataScope.captureToken()
        val db = database
        // Read outside the transaction to pick the commit path; a missing payment gives false.
        val payment = db.orderPaymentDao().getByOrderId(orderId, token.shopId).firstOrNull { it.id == paymentId }
            ?: return false
        // Only a PAID payment can be revoked.
        if (PayStatus.fromValue(payment.payStatus) != PayStatus.PAID) return false
        // requireOriginalMemberRefund gets the payment and the confirmation flag before anything
        // is written.
        requireOriginalMemberRefund(payment, manualRefundConfirmed)
        // A channel that cannot be reversed offline is cancelled at the backend first; a cash-like
        // payment is reversed locally and travels with the order report.
        val backendCancellation = !OrderPaymentRevokePolicy.allowsOfflineReversal(payment)
        // The backend path is passed to runPrepared as confirmBackendBeforeCommit.
        return commitSingleOrder<Boolean>(
            orderId,
            token,
            commitContext,
            confirmBackendBeforeCommit = backendCancellation,
        ) { update, _, now ->
            val order = update.before.order
            val status = statusOf(order)
            // Orders already returned, cancelled, voided or refused are left alone.
            if (status in setOf(
                    OrderLifecycleStatus.RETURN,
                    OrderLifecycleStatus.CANCEL,
                    OrderLifecycleStatus.VOID,
                    OrderLifecycleStatus.REFUSE,
                )
            ) return@commitSingleOrder null
            // The payment is looked up again in the loaded bundle; if it vanished or is no longer
            // PAID, for example revoked meanwhile, nothing is written.
            val current = update.before.payments.firstOrNull { it.id == paymentId } ?: return@commitSingleOrder null
            if (PayStatus.fromValue(current.payStatus) != PayStatus.PAID) return@commitSingleOrder null
            val operator = commitContext?.processOperatorName
            // refundedAmount is the payment's refundable amount from OrderPaymentAmountFacts.
            val revoked = current.copy(
                payStatus = PayStatus.REFUND.value,
                refundedAmount = OrderPaymentAmountFacts.refundableAmount(current),
                refundStaffId = commitContext?.processOperatorId ?: current.refundStaffId,
                refundStaffName = operator ?: current.refundStaffName,
                refundSourceSn = commitContext?.sourceSn ?: OrderSyncBridge.currentLocalSn().takeIf { it.isNotBlank() },
                remark = reason ?: current.remark,
                updateBy = operator ?: current.updateBy,
                updateTime = now,
            )
            val payments = update.before.payments.map { if (it.id == paymentId) revoked else it }
            // Checked over the payments after this revoke.
            val stillPaid = payments.any { PayStatus.fromValue(it.payStatus) == PayStatus.PAID }
            // Only a PAY order with no PAID payment left falls back to INIT; e.g. revoking one of
            // two payments keeps PAY.
            val nextStatus = if (status == OrderLifecycleStatus.PAY && !stillPaid) OrderLifecycleStatus.INIT else status
            update.next = update.next.copy(
                order = update.next.order.copy(orderStatus = nextStatus.storageValue),
                payments = payments,
            )
            OrderUpdateOutcome(
                true,
                leadingRequests = if (!backendCancellation) emptyList() else listOf(
                    JSONObject().apply {
                        // A PAYMENT_CANCEL request with shop, order and payment ids, placed ahead
                        // of the order's requests.
                        put("kind", "PAYMENT_CANCEL")
                        put("shopId", token.shopId)
                        put("orderId", orderId)
                        put("paymentId", paymentId)
                    },
                ),
            )
        } ?: false
    }

    /**
     * Settles an open order: the received money must cover the amount due (the change is the
     * entered one, else the recorded one), the change is confirmed on the payments, the order takes
     * the settlement amounts, SETTLE and the settling identity, pending batches are refused, a
     * settle process is recorded and the desk record closes (to cleaning when a table clear is
     * required) once no live order is left on it. Null when the order is missing or cannot be
     * settled.
     */
    private fun settleOrder(
        orderId: Long,
        token: ShopDataScopeToken,
        context: OrderMutationCommitContext?,
        execution: () -> Unit,
        requireTableClear: Boolean,
        pricing: OrderCurrentPricingItems?,
        summary: OrderSettlementSummary?,
        discount: OrderSettlementDiscount?,
        manualAdditionalFeeAmounts: Map<Long, BigDecimal>,
        enteredChangeAmount: BigDecimal?,
        identity: OrderSettlementIdentity,
    ): OrderInfoEntity? {
        val db = database
        commitSingleOrder<Unit>(orderId, token, context, execution) { update, rows, now ->
            val order = update.before.order
            val status = statusOf(order)
            // allowSettle on the status decides; any other status refuses.
            if (!status.allowSettle) return@commitSingleOrder null
            // The money context derived from the order is used by every calculation below.
            val money = OrderMoneyCalculationContext.fromOrder(order)
            val payments = update.before.payments
            val paid = payments.filter { PayStatus.fromValue(it.payStatus) == PayStatus.PAID }
            // Received money is the summary's when given, else the sum of PAID totals; e.g.
            // payments 50 and 30 give 80.
            val received = summary?.receivedAmount
                ?: paid.fold(BigDecimal.ZERO) { sum, it -> sum + (it.totalAmount ?: BigDecimal.ZERO) }
            // Due prefers the summary, then the order's payAmount, then zero.
            val due = summary?.totalDueAmount ?: order.payAmount ?: BigDecimal.ZERO
            // A null change from the calculator refuses the settlement.
            val change = OrderChangeCalculator.changeForSettlement(
                enteredChangeAmount,
                received,
                OrderPaymentAmountFacts.confirmedChange(payments),
                money,
            ) ?: return@commitSingleOrder null
            // The calculator judges whether received covers due given the change; the flag says
            // whether change was entered.
            if (!OrderChangeCalculator.hasSufficientPaymentForSettlement(
                    due,
                    received,
                    change,
                    enteredChangeAmount != null,
                    money,
                )
            ) return@commitSingleOrder null
            // The settling identity's name wins over the command operator.
            val operator = identity.settleUserName ?: context?.processOperatorName
            // A positive change is confirmed on the payment rows; zero leaves them untouched.
            val nextPayments = if (change.signum() > 0) {
                OrderPaymentAmountFacts.confirmChange(payments, change, now)
            } else {
                payments
            }
            // Received minus change as the calculator computes it becomes both actual and settle
            // amount.
            val actualPaid = OrderChangeCalculator.actualPaidAmount(received, change, money)
            var settled = update.next.order
            summary?.let { settled = settled.withSettlementAmounts(it) }
            // A NONE discount stores no value; the discount's reason replaces the order's only
            // when set.
            discount?.let {
                settled = settled.copy(
                    discountType = it.type.storageValue,
                    discountValue = it.value.takeIf { _ -> it.type != OrderSettlementDiscountType.NONE },
                    reason = it.reason ?: settled.reason,
                )
            }
            settled = settled.copy(
                orderStatus = OrderLifecycleStatus.SETTLE.storageValue,
                changeAmount = change,
                actualAmount = actualPaid,
                settleAmount = actualPaid,
                settleTime = now,
                settleUserId = identity.settleUserId,
                settleSource = identity.settleSource,
                autoSettle = identity.autoSettle,
                updateBy = operator ?: settled.updateBy,
            )
            // Pending batches are closed before the record.
            update.closePendingApprovals(rows, token, now)
            // requireTableClear sends a desk to TO_BE_CLEANED instead of EMPTY when the record
            // closes.
            val (record, deskWrite) = closeDeskRecordAfterTerminal(
                db, token.shopId, order, update.before.deskRecord, OrderLifecycleStatus.SETTLE, requireTableClear, operator, now,
            )
            val process = newProcess(
                OrderProcessType.SETTLE, settled, record?.id ?: order.deskRecordId, context, now,
                source = identity.settleSource,
                afterAmount = actualPaid,
            )
            // Lines take the current pricing the settlement was computed from.
            val items = if (pricing == null || !pricing.changed) update.next.items else update.next.items.map { stored ->
                pricing.items.firstOrNull { it.id == stored.id } ?: stored
            }
            // A pricing whose changed flag is false leaves the lines as stored; otherwise each
            // stored line is replaced by the priced line with the same id, if any.
            val packages = if (pricing == null || !pricing.changed) update.next.packageItems else update.next.packageItems.map { stored ->
                pricing.packages.firstOrNull { it.id == stored.id } ?: stored
            }
            update.next = update.next.copy(
                order = settled,
                deskRecord = record,
                items = items,
                packageItems = packages,
                payments = nextPayments,
                processes = update.next.processes + process,
            )
            // Fee records are rebuilt only with a summary.
            summary?.let {
                update.fees(
                    feeRecords(orderId, token.shopId, it, update.before.taxRecords, update.before.additionalRecords, operator, now),
                )
            }
            update.refreshMealStatus(now)
            // No stock moves here; stock was taken when the batches were placed.
            OrderUpdateOutcome(
                Unit,
                desks = listOfNotNull(deskWrite),
                manualAdditionalFeeIds = manualAdditionalFeeAmounts.keys,
            )
        } ?: return null
        // Re-read after the commit.
        return db.orderInfoDao().getByIdForShop(orderId, token.shopId)
    }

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
    ): Boolean {
        // The erase choice is already part of priceComparisonSummary; only a chosen config that no
        // longer exists is refused here.
        selectedEraseConfigId?.takeIf { it > 0L }?.let { eraseId ->
            if (ShopRuntimeConfigManager.settlementConfig().eraseConfigs.none { it.id == eraseId }) return false
        }
        // Command path: the token is captured and checked against the command's write authority,
        // and current pricing is applied to the lines.
        return settleOrder(
            orderId = orderId,
            token = commandToken(commitContext),
            context = commitContext,
            execution = commitContext.validateExecution,
            requireTableClear = requireTableClear,
            pricing = currentPricingItems,
            summary = priceComparisonSummary,
            discount = null,
            manualAdditionalFeeAmounts = manualAdditionalFeeAmounts,
            enteredChangeAmount = enteredChangeAmount,
            identity = completionIdentity,
        ) != null
    }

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
    ): OrderInfoEntity? {
        // A chosen erase config that no longer exists gives null here, where the command overload
        // gives false.
        selectedEraseConfigId?.takeIf { it > 0L }?.let { eraseId ->
            if (ShopRuntimeConfigManager.settlementConfig().eraseConfigs.none { it.id == eraseId }) return null
        }
        // An automatic settlement records only its source; a manual one is a cashier settlement.
        val identity = automaticSource?.let { OrderSettlementIdentityPolicy.forAutomaticPayment(it) }
            ?: OrderSettlementIdentity(
                settleUserId = null,
                settleSource = PaymentRequestSource.POS.value,
                autoSettle = false,
            )
        // Manual path: no commit context, so no authority check and no receipt, and the bound shop
        // at call time is used.
        return settleOrder(
            orderId = orderId,
            token = ShopDataScope.captureToken(),
            context = null,
            execution = validateExecution,
            requireTableClear = requireTableClear,
            pricing = null,
            summary = settlementSummary,
            discount = settlementDiscount,
            manualAdditionalFeeAmounts = manualAdditionalFeeAmounts,
            enteredChangeAmount = enteredChangeAmount,
            identity = identity,
        )
    }

    /**
     * Applies a new order discount: the order's lines (from the store, never from the client) are
     * repriced by calculateSummary, the order takes the amounts and the discount, the fee records
     * follow, and a discount process is recorded when the discount changes.
     */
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
    ) {
        ShopDataScope.requireUnchanged(expectedShopToken)
        require(commitContext.orderId == orderId) { "结算命令与订单不一致" }
        commitSingleOrder<Unit>(orderId, expectedShopToken, commitContext) { update, _, now ->
            val order = update.before.order
            // The order must still be at the command's base revision.
            requireBaseRevision(order, commitContext)
            // A status that cannot settle throws, as does a missing order below, instead of
            // returning silently.
            if (!statusOf(order).allowSettle) {
                throw OrderMutationRejectedException("ORDER_SETTLEMENT_REJECTED", "订单当前状态不能修改结算 orderId=$orderId", false)
            }
            // Both kinds of line are filtered to effective batches first; package lines are fed to
            // calculateSummary as goods lines.
            val items = effectiveGoods(update.before.details, update.before.items) +
                effectivePackages(update.before.details, update.before.packageItems).asSettlementGoods()
            val summary = calculateSummary(orderId, items, discount, previousManualFeeNames)
            val operator = commitContext.processOperatorName
            val nextOrder = update.next.order.withSettlementAmounts(summary).copy(
                discountType = discount.type.storageValue,
                discountValue = discount.value.takeIf { discount.type != OrderSettlementDiscountType.NONE },
                reason = discount.reason,
            )
            // NONE records no process.
            val processType = when (discount.type) {
                OrderSettlementDiscountType.FREE -> OrderProcessType.FREE_ORDER
                OrderSettlementDiscountType.PERCENTAGE -> OrderProcessType.MANUAL_DISCOUNT
                OrderSettlementDiscountType.FIXED_AMOUNT -> OrderProcessType.MANUAL_REDUCTION
                OrderSettlementDiscountType.NONE -> null
            }
            // Changed means another type or a numerically different value; compareTo ignores
            // scale, so 10 and 10.00 count as equal.
            val discountChanged = order.recordedSettlementDiscount().let { it.type != discount.type || it.value.compareTo(discount.value) != 0 }
            val processes = if (processType == null || !discountChanged) update.next.processes else {
                update.next.processes + newProcess(
                    processType, nextOrder, update.before.deskRecord?.id ?: order.deskRecordId, commitContext, now,
                    reason = discount.reason,
                    beforeAmount = order.payAmount,
                    afterAmount = nextOrder.payAmount,
                )
            }
            update.next = update.next.copy(order = nextOrder, processes = processes)
            update.fees(
                feeRecords(orderId, expectedShopToken.shopId, summary, update.before.taxRecords, update.before.additionalRecords, operator, now),
            )
            // The ids passed as previousManualFeeNames go to the preparation as manual fee ids.
            OrderUpdateOutcome(Unit, manualAdditionalFeeIds = previousManualFeeNames)
        } ?: throw OrderMutationRejectedException("ORDER_SETTLEMENT_REJECTED", "结算订单不存在 orderId=$orderId", false)
    }

    /**
     * Persists one confirmed payment in one transaction: the payment lease is consumed, the payment
     * and its transaction row are written, the order moves to PAY (or SETTLE when the command
     * finalizes the settlement, closing its desk record), the receipt is recorded and the order
     * report is queued for the backend.
     */
    internal fun persistCompletedPaymentAuthoritatively(
        input: OrderPaymentCommitInput,
        commitContext: OrderMutationCommitContext,
        expectedShopToken: ShopDataScopeToken,
        authorityConsumer: OrderPaymentCommitAuthorityConsumer?,
    ) {
        val db = database
        requireLocalAuthority(expectedShopToken)
        val payment = input.payment
        // The payment must belong to the command's order.
        require(payment.orderId == commitContext.orderId) { "支付提交订单与命令不一致" }
        // A remotely created payment is persisted only once the master holds its paid receipt.
        if (input.factOrigin == OrderPaymentCommitFactOrigin.REMOTE_CONFIRMED) {
            // Checked before the transaction opens.
            MasterPaymentReceiptStore.requirePaid(payment, expectedShopToken, db)
        }
        // The shop must stay bound for the whole transaction; rows here go directly through the
        // DAOs instead of being staged.
        ShopDataScope.withUnchanged(expectedShopToken) {
            db.runInTransaction {
                // Called at the start and again at the end, so an abort at either point rolls
                // everything back.
                commitContext.validateExecution()
                val shopId = expectedShopToken.shopId
                val order = db.orderInfoDao().getByIdForShop(payment.orderId, shopId)
                    ?: throw OrderMutationRejectedException("ORDER_NOT_FOUND", "支付订单不存在 orderId=${payment.orderId}", false)
                val status = statusOf(order)
                // allowPay on the status decides whether the order takes payments.
                if (!status.allowPay) {
                    throw OrderMutationRejectedException("ORDER_PAYMENT_REJECTED", "订单当前状态不能收款 orderId=${payment.orderId}", false)
                }
                val stored = db.orderPaymentDao().getById(payment.paymentId, shopId)
                // A stored row with this id on another order, or already in a terminal pay status,
                // counts as committed; a non-terminal row of the same order is updated in place.
                if (stored != null && (stored.orderId != payment.orderId || PayStatus.fromValue(stored.payStatus)?.isTerminal == true)) {
                    throw OrderMutationRejectedException("PAYMENT_ALREADY_COMMITTED", "支付已落库 paymentId=${payment.paymentId}", false)
                }
                // Consumed inside this transaction; a false result fails the commit.
                authorityConsumer?.let { consumer ->
                    check(consumer.consumeInCurrentTransaction(shopId, commitContext.sourceSn, input)) { "支付租约已失效" }
                }
                val now = CoreTimeManager.currentStorageDateTime()
                val operator = commitContext.processOperatorName ?: payment.confirmedBy
                // Stored expiry, remark and creation stamps win, so an update keeps them; the
                // amount is stored with trailing zeros stripped, e.g. 12.50 as 12.5.
                val paymentRow = OrderPaymentEntity(
                    id = payment.paymentId,
                    orderId = payment.orderId,
                    payNo = payment.paymentNo,
                    payStatus = PayStatus.PAID.value,
                    totalAmount = payment.amount.stripTrailingZeros(),
                    payType = payment.channelTypeCode,
                    channelType = payment.channelType,
                    qrCode = payment.qrCode,
                    payTime = payment.createdAt,
                    expireTime = stored?.expireTime,
                    remark = stored?.remark,
                    deptId = shopId,
                    createBy = stored?.createBy ?: payment.createBy ?: payment.confirmedBy,
                    createTime = stored?.createTime ?: payment.createdAt,
                    updateBy = payment.confirmedBy,
                    updateTime = now,
                    payTypeName = payment.label,
                    paySource = payment.source.value,
                    vipMemId = payment.vipMemId,
                    source = payment.source.value,
                    collectionStaffId = commitContext.processOperatorId,
                    collectionStaffName = commitContext.processOperatorName ?: payment.confirmedBy,
                    collectionSourceSn = commitContext.sourceSn,
                    confirmedChangeAmount = payment.changeAmount,
                    confirmedChangeTime = now.takeIf { payment.changeAmount.signum() > 0 },
                )
                if (stored == null) db.orderPaymentDao().insert(paymentRow) else db.orderPaymentDao().update(paymentRow)
                // Inserted only once; an existing transaction row is left as it is.
                if (!db.orderPaymentTransactionDao().existsById(payment.transactionRecordId)) {
                    val money = OrderMoneyCalculationContext.fromOrder(order)
                    // The amount in minor units from the order's money context, used for both
                    // actual and total fee.
                    val minor = money.toMinorUnit(payment.amount)
                    db.orderPaymentTransactionDao().insert(
                        OrderPaymentTransactionEntity(
                            id = payment.transactionRecordId,
                            paymentId = payment.paymentId,
                            transactionId = payment.transactionId,
                            channel = payment.transactionChannelCode ?: payment.channelTypeCode,
                            transactionState = PayStatus.PAID.value,
                            payStatus = PayStatus.PAID.value,
                            codeUrl = payment.qrCode,
                            payAppName = payment.label,
                            callbackMsg = null,
                            actualFee = minor,
                            totalFee = minor,
                            subMchId = null,
                            createTime = payment.createdAt,
                            updateTime = now,
                            deptId = shopId,
                        ),
                    )
                }
                val nextStatus = resolvePaymentCommittedLifecycleStatus(input.finalizeSettlement, status)
                // Read after the write, so the new payment is among them.
                val payments = db.orderPaymentDao().getByOrderId(payment.orderId, shopId)
                // Every payment commit advances the revision; the member comes from the payment
                // only when the order has none.
                var nextOrder = order.copy(
                    orderStatus = nextStatus.storageValue,
                    payType = payment.channelTypeCode,
                    vipMemId = order.vipMemId ?: payment.vipMemId,
                    revision = nextOrderRevision(order.revision),
                    updateBy = operator,
                    updateTime = now,
                )
                // Settlement fields are filled only when the order moves into SETTLE.
                if (nextStatus == OrderLifecycleStatus.SETTLE && status != OrderLifecycleStatus.SETTLE) {
                    val money = OrderMoneyCalculationContext.fromOrder(order)
                    val paid = payments.filter { PayStatus.fromValue(it.payStatus) == PayStatus.PAID }
                    val received = paid.fold(BigDecimal.ZERO) { sum, it -> sum + (it.totalAmount ?: BigDecimal.ZERO) }
                    // The change is what the payment rows confirm.
                    val change = OrderPaymentAmountFacts.confirmedChange(payments)
                    val actualPaid = OrderChangeCalculator.actualPaidAmount(received, change, money)
                    val identity = OrderSettlementIdentityPolicy.forAutomaticPayment(payment.source)
                    // Without an operator id the settlement is marked automatic and the user id
                    // comes from the payment source's identity.
                    nextOrder = nextOrder.copy(
                        changeAmount = change,
                        actualAmount = actualPaid,
                        settleAmount = actualPaid,
                        settleTime = now,
                        settleUserId = commitContext.processOperatorId ?: identity.settleUserId,
                        settleSource = identity.settleSource,
                        autoSettle = commitContext.processOperatorId == null,
                    )
                    // Record lookup prefers order.deskRecordId, then a record pointing at the
                    // order.
                    val record = order.deskRecordId?.let { db.deskRecordDao().getById(it, shopId) }
                        ?: db.deskRecordDao().getByOrderId(payment.orderId, shopId)
                    val (closedRecord, deskWrite) = closeDeskRecordAfterTerminal(
                        db, shopId, order, record, OrderLifecycleStatus.SETTLE, input.requireTableClear, operator, now,
                    )
                    // Written only when closing changed it.
                    if (closedRecord != null && closedRecord != record) db.deskRecordDao().update(closedRecord)
                    deskWrite?.let { (_, desk) -> db.deskInfoDao().update(desk) }
                    val ownerSn = processOwnerSn(commitContext)
                    // The process row, its persistence links and its task are written directly,
                    // and only with an owner device.
                    if (ownerSn.isNotBlank()) {
                        val process = newProcess(
                            OrderProcessType.SETTLE, nextOrder, closedRecord?.id ?: order.deskRecordId, commitContext, now,
                            source = payment.source.value,
                            afterAmount = actualPaid,
                        )
                        val persistence = OrderProcessStore.prepareLocal(process, ownerSn)
                        db.orderProcessDao().insert(process)
                        db.orderProcessPersistenceDao().insertLinks(persistence.links)
                        db.orderProcessPersistenceDao().recordLocalTask(persistence.task)
                    }
                }
                db.orderInfoDao().update(nextOrder)
                OrderMutationReceiptStore.recordCommittedInCurrentTransaction(
                    database = db,
                    expectedShopToken = expectedShopToken,
                    context = commitContext,
                    result = OrderMutationCommitResult(
                        commandId = commitContext.commandId,
                        orderId = payment.orderId,
                        orderRevision = requireNotNull(nextOrder.revision),
                        paymentId = payment.paymentId,
                    ),
                    shopId = shopId,
                )
                // The payment report is queued inside the same transaction as the payment.
                ConfirmedLocalMutation.enqueueCommittedPaymentReport(db, payment.orderId, commitContext.commandId, expectedShopToken)
                commitContext.validateExecution()
            }
        }
    }

    /**
     * Sets the diner count on the order's desk record and the amounts of the recalculated summary
     * on the order. False when the order is missing or closed.
     */
    internal fun updateOrderDinerNumber(
        orderId: Long,
        dinerNumber: Int,
        summary: OrderSettlementSummary,
        context: OrderMutationCommitContext,
    ): Boolean {
        require(dinerNumber > 0) { "用餐人数无效 $dinerNumber" }
        require(context.orderId == orderId) { "用餐人数命令与订单不一致" }
        val token = commandToken(context)
        // Manual fee ids are read before the transaction.
        val manualFeeIds = loadManualAdditionalFeeAmounts(orderId).keys
        return commitSingleOrder<Boolean>(orderId, token, context) { update, _, now ->
            val order = update.before.order
            if (statusOf(order).isTerminal()) return@commitSingleOrder null
            // An order without a desk record has nowhere to store the count.
            val record = update.before.deskRecord ?: return@commitSingleOrder null
            val operator = context.processOperatorName
            update.next = update.next.copy(
                order = update.next.order.withSettlementAmounts(summary),
                deskRecord = record.copy(dinerNumber = dinerNumber, updateBy = operator, updateTime = now),
            )
            update.fees(
                feeRecords(orderId, token.shopId, summary, update.before.taxRecords, update.before.additionalRecords, operator, now),
            )
            OrderUpdateOutcome(true, manualAdditionalFeeIds = manualFeeIds)
        } ?: false
    }

    /**
     * Changes a quick order's dining type (eat in / take out) with the amounts of the recalculated
     * summary. False when the order is missing, closed or a desk order.
     */
    internal fun updateQuickOrderType(
        orderId: Long,
        orderType: OrderType,
        summary: OrderSettlementSummary,
        context: OrderMutationCommitContext,
    ): Boolean {
        require(context.orderId == orderId) { "就餐方式命令与订单不一致" }
        val token = commandToken(context)
        val manualFeeIds = loadManualAdditionalFeeAmounts(orderId).keys
        return commitSingleOrder<Boolean>(orderId, token, context) { update, _, now ->
            val order = update.before.order
            if (statusOf(order).isTerminal()) return@commitSingleOrder null
            // Desk orders are always dine-in; only quick orders change their type.
            if (order.deskId != null || orderType == OrderType.DINE_IN) return@commitSingleOrder null
            val operator = context.processOperatorName
            // A take number is generated only if the order has none; the record's type follows the
            // order's.
            update.next = update.next.copy(
                order = update.next.order.withSettlementAmounts(summary).copy(
                    orderType = orderType.apiValue,
                    takeNo = order.takeNo ?: GenerateUtils.generateTakeNo(orderType, orderId),
                ),
                deskRecord = update.before.deskRecord?.let { record ->
                    record.copy(orderType = orderType.apiValue, updateBy = operator, updateTime = now)
                },
            )
            update.fees(
                feeRecords(orderId, token.shopId, summary, update.before.taxRecords, update.before.additionalRecords, operator, now),
            )
            OrderUpdateOutcome(true, manualAdditionalFeeIds = manualFeeIds)
        } ?: false
    }


    // ---- KDS ----

    /** Orders the kitchen display shows, up to the cutoff time. */
    fun loadKdsOrderEntities(cutoffMillis: Long): List<OrderInfoEntity> =
        database.orderInfoDao().getKdsOrdersByBatchTime(shopId(), cutoffMillis / 1000L)

    // Skips the query for an empty list; ids are passed on without de-duplication.
    fun loadKdsOrderGoodsItems(orderIds: List<Long>): List<OrderGoodsItemEntity> =
        if (orderIds.isEmpty()) emptyList() else database.orderGoodsItemDao().getKdsItemsByOrderIds(orderIds, shopId())

    // Same as the goods variant, for package lines.
    fun loadKdsOrderPackageItems(orderIds: List<Long>): List<OrderPackageItemEntity> =
        if (orderIds.isEmpty()) emptyList() else database.orderPackageItemDao().getKdsItemsByOrderIds(orderIds, shopId())

    /** The next kitchen stage; the last stage returns itself. */
    fun resolveNextKdsProcess(current: OrderGoodsKdsProcess): OrderGoodsKdsProcess =
        OrderGoodsKdsProcess.entries.getOrElse(current.ordinal + 1) { current }

    /** The previous kitchen stage; the first stage returns itself. */
    fun resolvePreviousKdsProcess(current: OrderGoodsKdsProcess): OrderGoodsKdsProcess =
        OrderGoodsKdsProcess.entries.getOrElse(current.ordinal - 1) { current }
}
