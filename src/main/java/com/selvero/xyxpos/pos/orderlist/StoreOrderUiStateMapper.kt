/*
 * Builds the UI state for the store-order list and the order detail pane from persisted orders. A
 * full load reads every order in the recent shop-day range, adds desk names and cancellation
 * amounts, turns each order into a list item, sorts the items, counts them per filter tab and
 * marks the selected one. The incremental load reloads only the changed ids and merges them into
 * the current list, or returns null when a changed order lies outside the range. The detail load
 * starts its loads concurrently, then builds the dish, info, payment, paid and log rows. Each
 * loader re-checks the expected shop with ShopDataScope.requireUnchanged between stages and before
 * returning.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.pos.order.loadDeskRecord
import com.selvero.xyxpos.pos.order.loadOrderDetails
import android.os.SystemClock
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListItemUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatusFilterUiState
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.RetainedOrderVoidStore
import kotlinx.coroutines.withContext
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDetailUiState
import com.selvero.xyxpos.core.data.order.OrderDeskSearchSummary
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import kotlinx.coroutines.async
import java.util.Locale
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.data.order.OrderBatchFinancialPolicy
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.applyCorrectedPricing
import com.selvero.xyxpos.core.data.order.getOperationCount
import kotlinx.coroutines.coroutineScope
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderGoodsAmountCalculator
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderItemOptionDisplayFormatter
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderPaymentHistoryLine
import com.selvero.xyxpos.core.data.order.getRefundOperationCount
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDishLineUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderRefundDialogUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderRefundPaymentLineUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderInfoDetailRowUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderInfoRowUiState
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.order.OrderAggregatePaymentStatus
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderPaymentSummaryPolicy
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.core.data.order.OrderAdditionalRecordEntity
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.data.order.OrderTaxRecordEntity
import com.selvero.xyxpos.core.data.order.isEffectiveForOrder
import com.selvero.xyxpos.core.data.staff.EmployeeInfoManager
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderSource
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscountType
import com.selvero.xyxpos.core.data.order.OrderPaymentTimeline
import com.selvero.xyxpos.core.data.order.OrderProcessEntity
import com.selvero.xyxpos.core.data.order.OrderProcessType
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderLogUiState
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDiningType
import java.util.Calendar
import kotlin.ranges.LongRange
import kotlin.text.Regex

/**
 * The business-date bounds for the full load are formatted with this pattern. formatDateToken
 * later turns such dates into dd/MM/yyyy for display.
 */
private const val STORE_ORDER_DATE_PATTERN = "yyyy-MM-dd"
private const val STORE_ORDER_PAYMENT_TYPE_CASH = "CASH"
/**
 * Money is compared against this margin, not against zero. For example, a net received amount of
 * 0.0000005 does not count as paid, and a refundable line of 0.0000004 is not offered.
 */
private val STORE_ORDER_AMOUNT_EPSILON = BigDecimal("0.000001")
/**
 * Payment types are trimmed and upper-cased before they are checked against this set. A match
 * makes the line a member payment: it can decide the presented member id, and its label is the
 * member-balance label.
 */
private val STORE_ORDER_MEMBER_PAYMENT_TYPES = setOf("MEMBER_PAY", "MEMBER_BALANCE", "MEMBER", "BALANCE")
/**
 * A payment type in this set, after trim and upper-casing, is labelled as a card payment by
 * toStoreOrderPaymentLabel.
 */
private val STORE_ORDER_CARD_PAYMENT_TYPES = setOf("CARD", "BANK_CARD", "CREDIT_CARD", "DEBIT_CARD")
private val STORE_ORDER_DATE_PATTERNS = listOf(STORE_ORDER_DATE_PATTERN)
/**
 * parseStoreOrderFilterMillis tries these patterns in order, and only for text with no HH:mm
 * token. It parses strictly in the shop time zone with the US locale and rejects trailing text.
 */
private val STORE_ORDER_FILTER_SOURCE_PATTERNS = listOf(
    "yyyy-MM-dd HH:mm:ss",
    "yyyy-MM-dd HH:mm",
    "yyyy-MM-dd",
    "dd/MM/yyyy HH:mm:ss",
    "dd/MM/yyyy HH:mm",
    "dd/MM/yyyy"
)
/**
 * This set is a subset of the clear descriptions below. A CANCEL_TABLE process row with one of
 * these descriptions and no real operator is logged with the SYSTEM_AUTO operator.
 */
private val STORE_ORDER_AUTOMATIC_CLEAR_DESCRIPTIONS = setOf("结算后自动清台", "自动清台完成")
/**
 * resolveStoreOrderOperationLabel gives a CANCEL_TABLE row the clear label when its description is
 * in this set.
 */
private val STORE_ORDER_CLEAR_DESCRIPTIONS = setOf("结算后自动清台", "自动清台完成", "清台完成")
/**
 * This pattern finds the first yyyy-MM-dd anywhere in the text. extractDateToken replaces '/' with
 * '-' first, so "2024/03/05" matches. "05/03/2024" becomes "05-03-2024" and does not match,
 * because the year must come first.
 */
private val STORE_ORDER_STORAGE_DATE_REGEX = Regex("(\\d{4})-(\\d{2})-(\\d{2})")
private val STORE_ORDER_DISPLAY_DATE_REGEX = Regex("(\\d{2})/(\\d{2})/(\\d{4})")
/**
 * The seconds are optional. For example, "2024-03-05 09:30:15.0" yields "09:30:15" and "09:30"
 * yields "09:30". A time needs two-digit hours and minutes.
 */
private val STORE_ORDER_TIME_REGEX = Regex("(\\d{2}:\\d{2}(?::\\d{2})?)")

/**
 * Runs on Dispatchers.Default. The defaults are evaluated at call time, so by default the current
 * shop id is read when the call starts. The result always has empty orderDetails and a null
 * selectedOrder; only the list, the tabs, the stable index and the presentation state are filled.
 */
suspend fun loadStoreOrderListUiState(
    fallbackState: StoreOrderListUiState = StoreOrderRuntimeData.emptyListUiState(),
    selectedStatus: StoreOrderStatus = fallbackState.selectedStatus,
    selectedOrderId: Long? = fallbackState.selectedOrder?.id,
    expectedShopId: Long = ShopDataScope.requireCurrentShopId()
): StoreOrderListUiState = withContext(Dispatchers.Default) {
    // The elapsed-time marks split the load into stages. Each stage's cost is logged under the
    // RefreshTrace tag as the difference from the previous mark.
    val startElapsedMs = SystemClock.elapsedRealtime()
    // The token is captured before any data is read and is later passed to the cancellation-amount
    // load.
    val token = ShopDataScope.captureToken()
    ShopDataScope.requireUnchanged(expectedShopId)
    // The business-date bounds are shop dates. The end is the shop date of the instant one
    // millisecond after the range's last millisecond, so the last day of the range is included by
    // the exclusive bound.
    val recentRange = buildRecentStoreOrderRange()
    val startDate = CoreTimeManager.formatShopDateTime(recentRange.first, STORE_ORDER_DATE_PATTERN)
    val endDateExclusive = CoreTimeManager.formatShopDateTime(recentRange.last + 1L, STORE_ORDER_DATE_PATTERN)
    // Truncated to ten characters so the storage bounds compare as dates, not full timestamps;
    // the end moves one day on, so the truncation keeps the storage (UTC) day the range ends in.
    val startStorageDate = CoreTimeManager.formatStorageDateTime(recentRange.first).take(10)
    val endStorageDateExclusive = CoreTimeManager.formatStorageDateTime(recentRange.last + 1L + 86_400_000L).take(10)
    // Only persisted orders inside the recent range are listed.
    val orders = OrderUtil.loadStoreOrderEntities(
        businessStartDate = startDate,
        businessEndDateExclusive = endDateExclusive,
        storageStartDate = startStorageDate,
        storageEndDateExclusive = endStorageDateExclusive,
        shopId = expectedShopId
    ).filter { it.id != null }.filter { it.isWithinRecentStoreOrderRange(recentRange) }
    // Checks the shop again after the database read. A switch during the load is then caught
    // before desks and amounts are loaded for the wrong shop.
    ShopDataScope.requireUnchanged(expectedShopId)
    val afterOrdersMs = SystemClock.elapsedRealtime()
    CoreLogger.perf(
        tag = "RefreshTrace",
        message = "store_order_load stage=orders count=${orders.size} cost=${afterOrdersMs - startElapsedMs}ms"
    )
    // With no orders, the fallback's own tabs are kept with zero counts and the selected tab
    // re-marked. The business date is blank and the stable index and presentation are rebuilt from
    // empty lists. This keeps all the derived state consistent with the empty list.
    if (orders.isEmpty()) {
        val emptyFilterState = fallbackState.filterState.copy(selectedOrderStatus = selectedStatus)
        val emptyTabs = fallbackState.filterTabs.map { tab ->
            tab.copy(
                count = 0,
                selected = tab.status == selectedStatus
            )
        }
        return@withContext fallbackState.copy(
            businessDateText = "",
            filterTabs = emptyTabs,
            selectedStatus = selectedStatus,
            orders = emptyList(),
            orderDetails = emptyList(),
            selectedOrder = null,
            filterState = emptyFilterState,
            stableIndex = buildStoreOrderListStableIndex(emptyList()),
            presentationState = buildStoreOrderListPresentationUiState(
                orders = emptyList(),
                appliedFilterState = emptyFilterState,
                filterTabs = emptyTabs
            )
        )
    }
    // The desk summaries are keyed by order id. An order with no summary gets an empty desk name,
    // and resolveOrderTitle receives that empty name.
    val deskSummaries = OrderUtil.loadOrderDeskSearchSummaries(orders, expectedShopId)
    val afterDesksMs = SystemClock.elapsedRealtime()
    CoreLogger.perf(
        tag = "RefreshTrace",
        message = "store_order_load stage=desks cost=${afterDesksMs - afterOrdersMs}ms"
    )
    // A cancellation amount found for an order replaces the order's own display amount in the list
    // item. Orders missing from this map use resolveDisplayAmount().
    val cancellationAmountByOrderId = loadHistoricalCancellationAmounts(orders, token)
    val afterCancellationMs = SystemClock.elapsedRealtime()
    CoreLogger.perf(
        tag = "RefreshTrace",
        message = "store_order_load stage=cancellation_amounts cost=${afterCancellationMs - afterDesksMs}ms"
    )
    // Checks the shop once more after the last suspending load and before any mapping uses the
    // loaded data.
    ShopDataScope.requireUnchanged(expectedShopId)
    val timeMapper = StoreOrderListTimeMapper()
    // requireNotNull cannot throw here, because orders with a null id were filtered out when the
    // list was loaded.
    val orderListItems = orders.map { entity ->
        val orderId = requireNotNull(entity.id)
        entity.toStoreOrderListItemUiState(
            deskName = deskSummaries[orderId]?.deskName ?: "",
            payableAmount = cancellationAmountByOrderId[orderId] ?: entity.resolveDisplayAmount(),
            timeMapper = timeMapper
        )
    }
        .let(::sortStoreOrderListItemsByOrderTimeDescending)
    // The counts are per exact status. Single-status tabs read them directly, while ALL and
    // UNSETTLED recount through matchesStatusFilter.
    val statusCounts = orderListItems.groupingBy { item -> item.status }.eachCount()
    val afterItemsMs = SystemClock.elapsedRealtime()
    CoreLogger.perf(
        tag = "RefreshTrace",
        message = "store_order_load stage=items cost=${afterItemsMs - afterCancellationMs}ms"
    )
    val dateText = buildBusinessDateText(orders)
    // The preferred selection is resolved against the selected status. When nothing matches,
    // selectedIndex is -1 and no item is marked selected.
    val resolvedSelectionId = resolveStoreOrderSelectionId(orderListItems, selectedOrderId, selectedStatus)
    val selectedIndex = orderListItems.indexOfFirst { item -> item.id == resolvedSelectionId }
    // The tabs come from visibleFilterStatuses, not from the fallback state, so a full load
    // rebuilds the tab set. Exactly the tab equal to selectedStatus is marked selected.
    val filterTabs = StoreOrderStatus.visibleFilterStatuses.map { status ->
        StoreOrderStatusFilterUiState(
            status = status,
            count = status.countMatchingOrders(orderListItems, statusCounts),
            selected = status == selectedStatus
        )
    }
    // At most one item ends up selected, the one at selectedIndex; every other item gets
    // selected=false.
    val markedOrderListItems = orderListItems.mapIndexed { index, item ->
        item.copy(selected = index == selectedIndex)
    }
    val filterState = fallbackState.filterState.copy(selectedOrderStatus = selectedStatus)
    val stableIndex = buildStoreOrderListStableIndex(markedOrderListItems)
    val afterIndexMs = SystemClock.elapsedRealtime()
    CoreLogger.perf(
        tag = "RefreshTrace",
        message = "store_order_load stage=index cost=${afterIndexMs - afterItemsMs}ms"
    )
    val presentationState = buildStoreOrderListPresentationUiState(
        orders = markedOrderListItems,
        appliedFilterState = filterState,
        filterTabs = filterTabs
    )
    StoreOrderListUiState(
        businessDateText = dateText,
        filterTabs = filterTabs,
        selectedStatus = selectedStatus,
        orders = markedOrderListItems,
        orderDetails = emptyList(),
        selectedOrder = null,
        filterState = filterState,
        stableIndex = stableIndex,
        presentationState = presentationState
    ).also {
        // The last shop check runs after the state is built. If it fails, the built state is not
        // returned.
        ShopDataScope.requireUnchanged(expectedShopId)
        val finishElapsedMs = SystemClock.elapsedRealtime()
        // The mapping cost is measured from the cancellation mark, so it covers the item, index
        // and presentation stages together. The total is measured from the start.
        CoreLogger.perf(
            tag = "RefreshTrace",
            message = "store_order_load stage=mapping cost=${finishElapsedMs - afterCancellationMs}ms total=${finishElapsedMs - startElapsedMs}ms"
        )
    }
}

/**
 * For example, with items of status INIT, INIT, PAY and VOID, the ALL tab shows 3 because VOID is
 * excluded, UNSETTLED shows 3, and the VOID tab reads 1 from statusCounts.
 */
private fun StoreOrderStatus.countMatchingOrders(
    orderListItems: List<StoreOrderListItemUiState>,
    statusCounts: Map<StoreOrderStatus, Int>
): Int {
    // A combined tab (ALL, UNSETTLED) counts every item its filter shows, so its count can exceed
    // its own entry in the status counts.
    return if (this == StoreOrderStatus.ALL || this == StoreOrderStatus.UNSETTLED) {
        orderListItems.count { it.status.matchesStatusFilter(this) }
    } else {
        statusCounts[this] ?: 0
    }
}

fun OrderInfoEntity.isWithinRecentStoreOrderRange(recentRange: LongRange): Boolean {
    // The create time is parsed as an order timestamp in shop milliseconds. If it parses, it is
    // formatted back into shop date-time text, so both paths below end in the same
    // parseShopDateTime call.
    val orderTimeMs = CoreTimeManager.parseOrderTimestampToShopMs(createTime)
    val fallbackTime = createTime
    val timeText = when {
        orderTimeMs != null -> CoreTimeManager.formatShopDateTime(orderTimeMs)
        // When the timestamp parser fails, the raw create time is treated as shop date-time text.
        // A null or blank create time excludes the order.
        !fallbackTime.isNullOrBlank() -> fallbackTime
        else -> return false
    }
    // Text that cannot be parsed excludes the order. A LongRange check includes both ends of the
    // range.
    val timeMs = CoreTimeManager.parseShopDateTime(timeText) ?: return false
    return timeMs in recentRange
}

/** Whether [order] falls inside [recentRange], by default the recent store-order range. */
@JvmName("isOrderWithinRecentStoreOrderRange")
fun isWithinRecentStoreOrderRange(order: OrderInfoEntity, recentRange: LongRange = buildRecentStoreOrderRange()): Boolean =
    order.isWithinRecentStoreOrderRange(recentRange)

private fun buildRecentStoreOrderRange(): LongRange {
    // Seven full shop days before today, and today.
    return CoreTimeManager.buildRecentShopDayRange(days = 7, includeToday = false)
}

/**
 * Returns currentState unchanged for an empty set of changed ids. It returns null when any
 * surviving changed order falls outside the recent range, which tells the caller that this merge
 * did not produce a state.
 */
internal suspend fun loadStoreOrderListIncrementalUiState(
    currentState: StoreOrderListUiState,
    changedOrderIds: Set<Long>,
    selectedStatus: StoreOrderStatus,
    expectedShopId: Long
): StoreOrderListUiState? {
    return withContext(Dispatchers.Default) {
        val captureToken = ShopDataScope.captureToken()
        ShopDataScope.requireUnchanged(expectedShopId)
        if (changedOrderIds.isEmpty()) {
            return@withContext currentState
        }
        val recentRange = buildRecentStoreOrderRange()
        // Pending void ids are read on the IO dispatcher. They drop orders from both the reloaded
        // set and the retained current items.
        val pendingVoidIds = withContext(Dispatchers.IO) {
            ConfirmedLocalMutation.pendingVoidOrderIds(expectedShopId).toHashSet()
        }
        // Only the changed ids are reloaded. Orders of any status come back, and the filter below
        // decides which of them stay visible.
        val rawOrders = OrderUtil.loadOrdersByIds(changedOrderIds, expectedShopId)
        val retainedVoidIds = withContext(Dispatchers.IO) {
            RetainedOrderVoidStore.loadOrderIds(
                database = CoreDatabaseManager.database,
                shopId = expectedShopId,
                orderIds = changedOrderIds
            ).toHashSet()
        }
        // Voided orders are kept only when retained; orders pending a void are always dropped.
        val orders = rawOrders.filter { entity ->
            !(entity.orderStatus == "VOID" && entity.id !in retainedVoidIds) &&
                entity.id !in pendingVoidIds
        }
        // The range check runs only on orders that survived the void filter, so a dropped VOID
        // order outside the range does not force the null result.
        if (orders.any { entity -> !isWithinRecentStoreOrderRange(entity, recentRange) }) {
            return@withContext null
        }
        val orderSearchSummaries = OrderUtil.loadOrderDeskSearchSummaries(
            orders = orders,
            shopId = expectedShopId
        )
        val displayAmountOverrides = loadHistoricalCancellationAmounts(
            orders = orders,
            token = captureToken
        )
        ShopDataScope.requireUnchanged(expectedShopId)
        val timeMapper = StoreOrderListTimeMapper()
        // Each reloaded order is keyed by its id. An order without a desk summary gets an empty
        // desk name, and one without a cancellation override uses its own display amount.
        val convertedOrders = orders.associate { entity ->
            val orderId = requireNotNull(entity.id)
            val orderSearchSummary = orderSearchSummaries[orderId]
            orderId to entity.toStoreOrderListItemUiState(
                deskName = orderSearchSummary?.deskName.orEmpty(),
                payableAmount = displayAmountOverrides[orderId]
                    ?: entity.resolveDisplayAmount(),
                timeMapper = timeMapper
            )
        }
        // Every changed id is removed from the current items, and reloaded ones are added back
        // below. A changed order that was filtered out disappears from the list. For example, with
        // current ids {1, 2, 3}, changed ids {2, 3} and order 3 now a non-retained VOID, the
        // result holds 1 and the fresh 2.
        val retainedOrders = currentState.orders.filterNot { item ->
            item.id in changedOrderIds || item.id in pendingVoidIds
        }
        // The merged list is re-sorted as a whole, so a reloaded order moves to the position its
        // order time gives.
        val mergedItems = sortStoreOrderListItemsByOrderTimeDescending(
            retainedOrders + convertedOrders.values
        )
        val orderListItems = mergedItems
        val statusCounts = orderListItems
            .groupingBy { item -> item.status }
            .eachCount()
        // The preference is the currently open order, else the order that the stable index
        // remembers for the ALL status. resolveStoreOrderSelectionId then reconciles it with the
        // new list and the selected status.
        val preferredId = resolveStoreOrderSelectionId(
            orders = orderListItems,
            preferredOrderId = currentState.selectedOrder?.id
                ?: currentState.stableIndex.selectedOrderIdByStatus[StoreOrderStatus.ALL],
            selectedStatus = selectedStatus
        )
        // With no preferred id, indexOfFirst returns -1 and no item is marked selected.
        val selectedIndex = orderListItems.indexOfFirst { item ->
            preferredId != null && item.id == preferredId
        }
        // The date text is derived from the list items, because after a merge only some of them
        // come from freshly loaded entities.
        val businessDateText = buildBusinessDateTextFromItems(orderListItems)
        val statusFilters = StoreOrderStatus.visibleFilterStatuses.map { status ->
            StoreOrderStatusFilterUiState(
                status = status,
                count = status.countMatchingOrders(orderListItems, statusCounts),
                selected = status == selectedStatus
            )
        }
        // This holds the whole merged list with the selected flag set, not a single order.
        val selectedOrder = orderListItems.mapIndexed { index, item ->
            item.copy(selected = index == selectedIndex)
        }
        val updatedFilterState = currentState.filterState.copy(
            selectedOrderStatus = selectedStatus
        )
        val stableIndex = buildStoreOrderListStableIndex(selectedOrder)
        // The other fields of currentState are copied through. The open detail is cleared, as in a
        // full load.
        currentState.copy(
            businessDateText = businessDateText,
            filterTabs = statusFilters,
            selectedStatus = selectedStatus,
            orders = selectedOrder,
            orderDetails = emptyList(),
            selectedOrder = null,
            filterState = updatedFilterState,
            stableIndex = stableIndex,
            presentationState = buildStoreOrderListPresentationUiState(
                orders = selectedOrder,
                appliedFilterState = updatedFilterState,
                filterTabs = statusFilters
            )
        ).also {
            ShopDataScope.requireUnchanged(expectedShopId)
        }
    }
}

/**
 * Returns null when the order is missing, is pending a void, or is VOID without being retained.
 * The shop id is read once at the start and checked again after the detail is built.
 */
internal suspend fun loadStoreOrderDetailUiState(
    orderId: Long
): StoreOrderDetailUiState? {
    return withContext(Dispatchers.Default) {
        val expectedShopId = ShopDataScope.requireCurrentShopId()
        // The pending-void ids and the retained-void flag are read on IO before the order is
        // loaded, so both exclusions apply to the same load.
        val pendingVoidIds = withContext(Dispatchers.IO) {
            ConfirmedLocalMutation.pendingVoidOrderIds(expectedShopId).toHashSet()
        }
        val isRetainedVoid = withContext(Dispatchers.IO) {
            RetainedOrderVoidStore.contains(CoreDatabaseManager.database, expectedShopId, orderId)
        }
        OrderUtil.loadOrderById(orderId)
            ?.takeIf { orderId !in pendingVoidIds && (it.orderStatus != "VOID" || isRetainedVoid) }
            ?.toStoreOrderDetailUiState(expectedShopId = expectedShopId)
            ?.also { ShopDataScope.requireUnchanged(expectedShopId) }
    }
}

/**
 * ALL matches every status except VOID, and UNSETTLED matches INIT and PAY. Any other selection
 * needs an exact match. For example, PAY matches UNSETTLED but not CANCEL.
 */
fun StoreOrderStatus.matchesStatusFilter(selectedStatus: StoreOrderStatus): Boolean {
    return when (selectedStatus) {
        StoreOrderStatus.ALL -> this != StoreOrderStatus.VOID
        StoreOrderStatus.UNSETTLED -> this == StoreOrderStatus.INIT || this == StoreOrderStatus.PAY
        else -> this == selectedStatus
    }
}

/**
 * A null id becomes 0. The business date falls back from the billing date to the create, settle
 * and update times. The settlement text is null when there is no settle time, and the three filter
 * millis come from the same time mapper as the texts.
 */
private fun OrderInfoEntity.toStoreOrderListItemUiState(
    deskName: String?,
    payableAmount: BigDecimal,
    timeMapper: StoreOrderListTimeMapper
): StoreOrderListItemUiState {
    val status = resolveStoreOrderStatus()
    val title = resolveOrderTitle(deskName.orEmpty())
    val tailNo = resolveOrderTailNo()
    val source = resolveStoreOrderSource()
    val diningType = resolveStoreOrderDiningType()
    val sourceText = orderSource.orEmpty()
    // The dining-type text is the api value of the parsed order type. An unknown type gives an
    // empty text and a null diningType.
    val diningTypeText = OrderType.fromValue(orderType)?.apiValue.orEmpty()
    val orderDateTime = createTime
    val businessDate = billingDate ?: createTime ?: settleTime ?: updateTime
    val settleDateTime = settleTime
    val searchText = buildStoreOrderSearchText(
        title = title,
        orderTailNo = tailNo,
        sourceText = sourceText,
        diningTypeText = diningTypeText
    )

    return StoreOrderListItemUiState(
        id = id ?: 0L,
        title = title,
        orderTailNo = tailNo,
        timeText = timeMapper.dateTime(orderDateTime),
        amountText = formatCurrency(payableAmount),
        status = status,
        selected = false,
        source = source,
        diningType = diningType,
        sourceText = sourceText,
        diningTypeText = diningTypeText,
        businessDateText = timeMapper.date(businessDate),
        settlementTimeText = settleDateTime?.let { timeMapper.dateTime(it) },
        searchText = searchText,
        orderTimeFilterMillis = timeMapper.millis(orderDateTime),
        businessDateFilterMillis = timeMapper.millis(businessDate),
        settlementTimeFilterMillis = timeMapper.millis(settleDateTime),
        settlementDeviceSn = deviceSn.orEmpty(),
        deskAreaId = deskAreaId
    )
}

// Search text is the trimmed, distinct, non-blank fields joined by NUL and lowercased.
private fun OrderInfoEntity.buildStoreOrderSearchText(
    title: String,
    orderTailNo: String,
    sourceText: String,
    diningTypeText: String
): String {
    // Nulls are dropped before trimming. Duplicates are removed before lowercasing, so "A1" and
    // "a1" both stay and become the same text, while " A1" and "A1" merge into one. For example,
    // title "T5", order number "SN9" and id 42 give "t5", "sn9" and "42" joined by NUL.
    return listOfNotNull(
        title,
        orderTailNo,
        orderSn,
        id?.toString(),
        takeNo,
        vipMemId?.toString(),
        phone,
        serviceStaffId?.toString(),
        createBy,
        sourceText,
        diningTypeText
    ).asSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .joinToString(separator = "\u0000")
        .lowercase()
}

/**
 * Builds filter data for the given order ids on Dispatchers.Default. Only positive ids are looked
 * up. With none, an empty index is returned that still carries the given revisions. Every entry
 * pairs extra search text from the desk summary with parsed settlement millis.
 */
internal suspend fun loadStoreOrderFilterIndex(
    expectedShopId: Long,
    orderRevisions: Map<Long, Long>,
    expectedOrderRevision: Long
): StoreOrderFilterIndex = withContext(Dispatchers.Default) {
    // The checked shop id returned here is used for every later read and for the final check.
    val checkedShopId = ShopDataScope.requireUnchanged(expectedShopId)
    val orderIds = orderRevisions.keys.filter { it > 0L }
    if (orderIds.isEmpty()) {
        return@withContext StoreOrderFilterIndex(
            shopId = checkedShopId,
            orderRevision = expectedOrderRevision,
            orderRevisions = orderRevisions,
            entries = emptyMap()
        ).also { ShopDataScope.requireUnchanged(checkedShopId) }
    }

    val orders = OrderUtil.loadOrdersByIdsReadOnly(orderIds, checkedShopId)
    // Orders with a null id cannot be keyed and are left out. The require check below then fails
    // for them.
    val ordersById = orders.mapNotNull { order -> order.id?.let { orderId -> orderId to order } }
        .toMap()
    // Throws IllegalArgumentException when the loaded ids differ from the requested positive ids
    // in either direction, for example a requested id with no row. An index is never built for a
    // partial set.
    require(ordersById.keys == orderIds.toSet()) {
        "店内订单筛选索引与当前列表主键不一致"
    }
    // Summaries with a non-positive order id are dropped. If two summaries share an id, the later
    // one is kept.
    val summariesDeferred = async {
        OrderUtil.deskSearchSummariesByOrderIdsReadOnly(
            orderIds = orders.mapNotNull { it.id },
            expectedShopId = checkedShopId
        ).mapNotNull { summary -> summary.orderId.takeIf { it > 0L }?.let { orderId -> orderId to summary } }
            .toMap()
    }
    val summariesById = summariesDeferred.await()

    StoreOrderFilterIndex(
        shopId = checkedShopId,
        orderRevision = expectedOrderRevision,
        orderRevisions = orderRevisions,
        entries = ordersById.mapValues { (orderId, order) ->
            StoreOrderFilterIndexEntry(
                extendedSearchText = summariesById[orderId].toExtendedStoreOrderSearchText(),
                settlementTimeFilterMillis = parseStoreOrderFilterMillis(order.settleTime)
            )
        }
    ).also { ShopDataScope.requireUnchanged(checkedShopId) }
}

/** The desk search summary of [order] (desk, member and service staff texts), if it has one. */
private suspend fun loadDeskSearchSummary(
    order: OrderInfoEntity,
    expectedShopId: Long,
    orderId: Long
): OrderDeskSearchSummary? = OrderUtil.loadOrderDeskSearchSummaries(listOf(order), expectedShopId)[orderId]

/**
 * A null summary gives an empty string. Otherwise the same normalisation as the order search text
 * applies: trim, drop blanks, remove duplicates, join by NUL, lowercase.
 */
private fun OrderDeskSearchSummary?.toExtendedStoreOrderSearchText(): String {
    if (this == null) return ""
    return listOfNotNull(
        deskId?.toString(),
        deskName,
        memberId?.toString(),
        memberText,
        serviceStaffText
    ).asSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .joinToString(separator = "\u0000")
        .lowercase()
}

/**
 * Null or blank text gives null. Text with an HH:mm token is parsed as storage date-time. Text
 * without one is tried against the filter patterns in the shop time zone, so "2024-03-05" gives
 * shop midnight of that day. Text that cannot be parsed gives null.
 */
fun parseStoreOrderFilterMillis(rawText: String?): Long? {
    if (rawText.isNullOrBlank()) return null
    if (extractTimeToken(rawText) != null) {
        return CoreTimeManager.parseStorageDateTimeMillis(rawText)
    }
    return CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
        value = rawText.trim(),
        patterns = STORE_ORDER_FILTER_SOURCE_PATTERNS,
        timeZone = CoreTimeManager.currentShopTimeZone(),
        locale = Locale.US,
        lenient = false,
        rejectTrailingText = true
    )?.time
}

/**
 * coroutineScope waits for every async load before returning, and cancels the rest if one of them
 * fails. The ten loads start together. Each is awaited where it is first needed, so work that only
 * needs the goods, packages and details can begin early.
 */
private suspend fun OrderInfoEntity.toStoreOrderDetailUiState(
    expectedShopId: Long
): StoreOrderDetailUiState = coroutineScope {
    ShopDataScope.requireUnchanged(expectedShopId)
    // A null id is replaced by 0, and that 0 is passed to every per-order load.
    val orderId = this@toStoreOrderDetailUiState.id ?: 0L
    val status = this@toStoreOrderDetailUiState.resolveStoreOrderStatus()
    val goodsItemsDeferred = async { loadGoodsItems(orderId) }
    val packageItemsDeferred = async { loadPackageItems(orderId) }
    val orderDetailsDeferred = async { loadOrderDetails(orderId, null) }
    val paymentHistoryDeferred = async { loadPaymentHistory(orderId) }
    val deskRecordDeferred = async { loadDeskRecord(orderId, null) }
    val deskSearchSummaryDeferred = async { loadDeskSearchSummary(this@toStoreOrderDetailUiState, expectedShopId, orderId) }
    val taxRecordsDeferred = async { loadOrderTaxRecordRows(orderId) }
    val additionalRecordsDeferred = async { loadAdditionalRecords(orderId) }
    val discountDeferred = async { loadDiscount(orderId) }
    val processRowsDeferred = async { loadOrderProcessRows(orderId) }

    val goodsItems = goodsItemsDeferred.await()
    val packageItems = packageItemsDeferred.await()
    val orderDetails = orderDetailsDeferred.await()

    // Refused details with an id map to their remark, which is shown as the approval reason on
    // matching dish lines.
    val batchApprovalStatuses = OrderBatchFinancialPolicy.approvalStatusesByDetailId(orderDetails)
    val batchRefuseRemarks = orderDetails
        .filter { it.approveStatus == "REFUSE" }
        .mapNotNull { detail -> detail.id?.let { it to detail.remark } }
        .toMap()
    // Cancelled orders pass includeRefunded=false to the effectiveness check. All other statuses
    // pass true. Only the effective goods and packages feed the item count and the dish total.
    val includeRefunded = status != StoreOrderStatus.CANCEL
    val effectiveGoods = goodsItems.filter {
        OrderBatchFinancialPolicy.isDetailFinanciallyEffective(it.detailId, batchApprovalStatuses, includeRefunded)
    }
    val effectivePackages = packageItems.filter {
        OrderBatchFinancialPolicy.isDetailFinanciallyEffective(it.detailId, batchApprovalStatuses, includeRefunded)
    }

    val paymentHistory = paymentHistoryDeferred.await()
    val deskRecord = deskRecordDeferred.await()
    val deskSearchSummary = deskSearchSummaryDeferred.await()
    val orderTitle = this@toStoreOrderDetailUiState.resolveOrderTitle(deskSearchSummary?.deskName.orEmpty())

    // The member id comes from the latest member payment line with a nonzero amount, else from the
    // order, else from the desk record.
    val memberPresentation = resolveStoreOrderMemberPresentation(
        orderMemberId = this@toStoreOrderDetailUiState.vipMemId,
        deskMemberId = deskRecord?.memberId,
        paymentHistory = paymentHistory
    )
    // deskRecord 只保存一个 memberText：仅当它属于当前展示的 memberId 时才复用，
    // 否则按 id 查询会员详情。
    val deskMemberText = deskRecord?.memberText.orEmpty().trim().takeIf(String::isNotBlank)
    val deskMemberTextOwnerId = memberPresentation.memberId
    val deskMemberTextMatchesPresentedMember = deskMemberTextOwnerId == null || deskMemberText == null ||
        (deskRecord?.memberId == deskMemberTextOwnerId)
    val orderUserText = deskMemberText.takeIf { deskMemberTextMatchesPresentedMember }
    // A usable desk member text still leads to a member fetch for mobile-ordering and kiosk
    // orders. Their orderer row shows the member name, and only the fetched record supplies that
    // name.
    val shouldLoadMemberById = if (orderUserText != null) this@toStoreOrderDetailUiState.resolveStoreOrderSource().usesMemberAsOrderer() else true
    // A failed fetch becomes null. The member text then falls back to the desk text or to empty,
    // and the member name to empty.
    val orderUser = memberPresentation.memberId?.takeIf { shouldLoadMemberById }
        ?.let { runCatching { MemberRemoteRepository.fetchMemberById(it) }.getOrNull() }
    // Checks the shop after the remote member fetch, before the fetched data shapes the state.
    ShopDataScope.requireUnchanged(expectedShopId)
    val memberText = resolveStoreOrderMemberText(
        memberId = memberPresentation.memberId,
        deskMemberId = deskRecord?.memberId,
        deskMemberText = orderUserText,
        detailMemberId = orderUser?.id,
        detailMemberName = orderUser?.name,
        detailMemberNumber = orderUser?.userNo,
        detailMemberMobile = orderUser?.mobile
    )
    val memberName = resolveStoreOrderMemberName(
        memberId = memberPresentation.memberId,
        detailMemberId = orderUser?.id,
        detailMemberName = orderUser?.name
    )
    val taxRecords = taxRecordsDeferred.await()
    val additionalRecords = additionalRecordsDeferred.await()
    val discount = discountDeferred.await()
    val processRows = processRowsDeferred.await()
    // 仅对没有付款记录的已取消订单重新计算金额。
    val correctedSummary = if (status == StoreOrderStatus.CANCEL && paymentHistory.isEmpty()) {
        // Corrected pricing runs on IO and uses every goods and package line, not only the
        // effective ones.
        withContext(Dispatchers.IO) {
            correctedPricing(
                orderInfo = this@toStoreOrderDetailUiState,
                goodsItems = goodsItems,
                packageItems = packageItems,
                orderDetails = orderDetails,
                deskRecord = deskRecord,
                discount = discount,
                additionalRecords = additionalRecords
            )
        }
    } else {
        null
    }
    // The corrected order feeds the payment rows and the amount due of the paid rows. Other rows
    // and logs still read the stored order.
    val correctedOrder = correctedSummary?.applyCorrectedPricing(this@toStoreOrderDetailUiState)
        ?: this@toStoreOrderDetailUiState
    // The settlement time shown depends on the status through resolveStoreOrderSettlementTime, so
    // a raw settle time can be dropped.
    val settleTimeRaw = resolveStoreOrderSettlementTime(status, this@toStoreOrderDetailUiState.settleTime)
    // The net received amount is computed once and shared by the paid rows and the
    // hasCompletedPayment flag.
    val netReceivedAmount = resolveStoreOrderNetReceivedAmount(paymentHistory)

    // Negative package quantities are clamped to zero. For example, effective goods with operation
    // counts 2 and 1 plus a package of quantity 3 give 6.
    val totalItemQuantity = effectiveGoods.sumOf { it.getOperationCount() } +
        effectivePackages.sumOf { (it.quantity ?: 0).coerceAtLeast(0) }
    // The dish list gets every goods and package line, not only the effective ones, so refused or
    // refunded lines stay visible with their approval status.
    val dishItems = buildDishUiStateList(
        goodsItems = goodsItems,
        packageItems = packageItems,
        approvalStatusesByDetailId = batchApprovalStatuses,
        approvalReasonsByDetailId = batchRefuseRemarks
    )
    // The dish total sums only the effective lines, rounded by the order's money context.
    val dishTotalAmount = resolveStoreOrderDishTotalAmount(
        goodsItems = effectiveGoods,
        packageItems = effectivePackages,
        money = OrderMoneyCalculationContext.fromOrder(this@toStoreOrderDetailUiState)
    )
    // For each order detail, the audit summary is built from that detail's lines alone. Details
    // without an id are skipped.
    val batchIndex = StoreOrderProcessBatchIndex(orderDetails)
    val goodsByDetailId = goodsItems.groupBy { it.detailId }
    val packagesByDetailId = packageItems.groupBy { it.detailId }
    val batchNamesByDetailId = orderDetails.mapNotNull { detail ->
        detail.id?.let { detailId ->
            detailId to buildDishUiStateList(
                // 审计批次展示完整申请数量：把已退数量加回，退菜数量清零。
                goodsItems = goodsByDetailId[detailId].orEmpty().map { goods ->
                    goods.copy(
                        quantity = (goods.quantity ?: BigDecimal.ZERO).add(goods.refundCount ?: BigDecimal.ZERO),
                        refundCount = BigDecimal.ZERO
                    )
                },
                packageItems = packagesByDetailId[detailId].orEmpty().map { pkg ->
                    pkg.copy(
                        quantity = (pkg.quantity ?: 0).plus(pkg.refundCount ?: 0),
                        refundCount = 0
                    )
                },
                approvalStatusesByDetailId = batchApprovalStatuses,
                approvalReasonsByDetailId = batchRefuseRemarks
            ).toStoreOrderAuditDishSummary()
        }
    }.toMap()
    // Each process row is matched to detail ids by its process type and create time. The dish
    // summaries of those details are joined with a full-width semicolon, and blank ones are
    // skipped.
    val processReasonByRowId = processRows.associate { row ->
        row.id to batchIndex.detailIdsFor(toOrderProcessType(row.processType), row.createTime.orEmpty())
            .mapNotNull { batchNamesByDetailId[it] }
            .filter(String::isNotBlank)
            .joinToString("；")
    }
    // The desk id falls back to the desk record's id when the order has none.
    val resolvedDeskId = this@toStoreOrderDetailUiState.deskId ?: deskRecord?.deskId
    // A blank order number falls back to the order id as text, for example "42".
    val orderSn = this@toStoreOrderDetailUiState.orderSn.orEmpty().ifBlank { orderId.toString() }
    val businessDate = this@toStoreOrderDetailUiState.billingDate
        ?: this@toStoreOrderDetailUiState.createTime
        ?: this@toStoreOrderDetailUiState.settleTime
        ?: this@toStoreOrderDetailUiState.updateTime
    // This value holds the business date shown as a date, and the next one is the order's create
    // time shown as date and time.
    val createTime = formatDateText(businessDate)
    val paymentTime = formatDateTimeText(this@toStoreOrderDetailUiState.createTime)
    val settleTime = settleTimeRaw?.let(::formatDateTimeText)
    val orderInfoRows = this@toStoreOrderDetailUiState.buildOrderInfoRows(
        orderDetails,
        deskRecord,
        orderTitle,
        paymentHistory,
        memberPresentation,
        memberText,
        memberName
    )
    val paymentRows = correctedOrder.buildPaymentRows(additionalRecords, taxRecords, discount, correctedSummary)
    val paidRows = buildPaidRows(
        paymentHistory = paymentHistory,
        netReceivedAmount = netReceivedAmount,
        amountDue = correctedOrder.resolveDisplayAmount()
    )
    val statusLogs = this@toStoreOrderDetailUiState.buildStoreOrderLogs(
        approvalDetails = orderDetails,
        memberName = memberName,
        paymentHistory = paymentHistory,
        processRows = processRows,
        deskRecord = deskRecord,
        processDishSummaries = processReasonByRowId,
        resolvedTitle = orderTitle
    )
    val refundDialogState = buildStoreOrderRefundDialogUiState(paymentHistory)
    // The order counts as paid only when the net received amount exceeds the margin. A fully
    // refunded order, with net 0, does not.
    val hasPaidOrder = netReceivedAmount > STORE_ORDER_AMOUNT_EPSILON

    // The summary text is a template whose two arguments are the total item quantity and the
    // formatted dish total.
    val detailUiState = StoreOrderDetailUiState(
        id = orderId,
        deskId = resolvedDeskId,
        title = orderTitle,
        orderNo = orderSn,
        businessDate = createTime,
        orderTime = paymentTime,
        settlementTime = settleTime,
        status = status,
        dishSummaryText = "共 {0} 项，合计 {1}",
        dishes = dishItems,
        orderInfoRows = orderInfoRows,
        paymentRows = paymentRows,
        paidRows = paidRows,
        logs = statusLogs,
        refundDialogState = refundDialogState,
        hasCompletedPayment = hasPaidOrder,
        dishSummaryResId = R.string.core_common_items_format,
        dishSummaryArguments = listOf(totalItemQuantity.toString(), formatCurrency(dishTotalAmount))
    )
    ShopDataScope.requireUnchanged(expectedShopId)
    detailUiState
}

/**
 * The dialog offers lines that are not refunded, are above the margin, and are not the target of a
 * refund line. Each line's refundable amount is its signed amount minus its confirmed change,
 * floored at zero. For example, 100 paid in cash with 20 change offers 80.
 */
fun buildStoreOrderRefundDialogUiState(
    paymentHistory: List<OrderPaymentHistoryLine>
): StoreOrderRefundDialogUiState {
    val refundedPaymentIds = paymentHistory
        .asSequence()
        .filter(RefundedSelector)
        .mapNotNull(TargetPaymentIdSelector)
        .toSet()
    val availablePayments = paymentHistory.filter { line ->
        !line.refunded &&
            line.signedAmount.compareTo(STORE_ORDER_AMOUNT_EPSILON) > 0 &&
            line.paymentId !in refundedPaymentIds
    }
    // The amounts are keyed by payment id, and the total below sums these keyed values.
    val refundableAmounts = availablePayments.associate { line ->
        val refundableAmount = line.signedAmount.subtract(line.confirmedChangeAmount)
        line.paymentId to refundableAmount.max(BigDecimal.ZERO)
    }
    return StoreOrderRefundDialogUiState(
        amountText = formatCurrency(refundableAmounts.values.fold(BigDecimal.ZERO, BigDecimal::add)),
        paymentLines = availablePayments.map { line ->
            val paymentLabel = line.toStoreOrderPaymentLabel(includeRefund = false)
            StoreOrderRefundPaymentLineUiState(
                paymentMethodText = paymentLabel.text,
                amountText = formatCurrency(requireNotNull(refundableAmounts[line.paymentId])),
                paymentMethodResId = paymentLabel.resId,
                channelCode = line.paymentType
            )
        }
    )
}

/**
 * A line counts if its signed amount is below the margin, which includes zero. It also counts if
 * it is flagged refunded and its type starts with REFUND in any case.
 */
private fun isPositiveRefundPaymentLine(line: OrderPaymentHistoryLine): Boolean {
    if (line.signedAmount.compareTo(STORE_ORDER_AMOUNT_EPSILON) < 0) return true
    return line.refunded && line.paymentType.uppercase(Locale.ROOT).startsWith("REFUND")
}

/**
 * With no goods and no packages, the result is a single placeholder line keyed "empty". Otherwise
 * goods lines come first, then package lines, each in input order.
 */
private fun buildDishUiStateList(
    goodsItems: List<OrderGoodsItemEntity>,
    packageItems: List<OrderPackageItemEntity>,
    approvalStatusesByDetailId: Map<Long, String?>,
    approvalReasonsByDetailId: Map<Long, String?>
): List<StoreOrderDishLineUiState> {
    if (goodsItems.isEmpty() && packageItems.isEmpty()) {
        return listOf(
            StoreOrderDishLineUiState(
                name = "暂无菜品",
                quantityText = "x0",
                priceText = formatCurrency(BigDecimal.ZERO),
                itemKey = "empty",
                nameResId = com.selvero.xyxpos.core.R.string.core_common_no_items
            )
        )
    }
    // A goods item with refunds splits into an active line and a separate returned line. The
    // active line is built only while the remaining operation count is positive, so a fully
    // returned item shows only its returned line.
    val goodsLines = goodsItems.flatMap { item ->
        val refundCount = item.getRefundOperationCount()
        val hasRefund = shouldPresentStoreOrderDishRefund(refundCount)
        buildList {
            if (!hasRefund || item.getOperationCount() > 0) {
                add(item to false)
            }
            if (hasRefund) {
                // The returned line is a copy whose quantity is the refund count and whose refund
                // count is zero, so the shared amount calculators price only the returned part.
                add(item.copy(quantity = item.refundCount, refundCount = BigDecimal.ZERO) to true)
            }
        }.map { (operationItem, isRefund) ->
            val quantity = if (hasRefund) {
                operationItem.getOperationCount()
            } else {
                resolveStoreOrderDishDisplayQuantity(
                    quantity = item.getOperationCount(),
                    refundCount = refundCount,
                    hasDishRefundProcess = false
                )
            }
            val lineAmount = OrderGoodsAmountCalculator.lineAmount(operationItem, quantity)
            // The original amount prices the line at its undiscounted value. A strikethrough price
            // is shown only when it exceeds the charged amount.
            val originalAmount = OrderGoodsAmountCalculator.originalLineAmount(operationItem, quantity)
            // Each option line carries a template, its argument and a string resource. The three
            // lists below are index-aligned from this one list.
            val optionLines = buildList {
                if (!item.specName.isNullOrBlank()) {
                    add(Triple("规格：{0}", item.specName, com.selvero.xyxpos.core.R.string.print_variant_format))
                }
                OrderItemOptionDisplayFormatter.practiceText(item.practiceItems)?.let { practiceText ->
                    add(Triple("做法：{0}", practiceText, com.selvero.xyxpos.core.R.string.core_common_preparation_format))
                }
                OrderItemOptionDisplayFormatter.ingredientText(item.ingredientItems)?.let { ingredientText ->
                    add(Triple("加料：{0}", ingredientText, com.selvero.xyxpos.core.R.string.core_common_extras_format))
                }
                if (!item.remark.isNullOrBlank()) {
                    add(Triple("备注：{0}", item.remark, com.selvero.xyxpos.core.R.string.print_note_format))
                }
            }
            StoreOrderDishLineUiState(
                name = item.name.orEmpty().ifBlank { "未命名菜品" },
                quantityText = OrderGoodsAmountCalculator.quantityText(operationItem, quantity),
                priceText = formatCurrency(lineAmount),
                detailLines = optionLines.map { it.first },
                refundedTag = if (isRefund) "已退菜" else null,
                detailLineArguments = optionLines.map { it.second },
                detailLineResIds = optionLines.map { it.third },
                itemKey = item.id?.let { id ->
                    "goods:$id:${if (isRefund) "returned" else "active"}"
                }.orEmpty(),
                originalPriceText = if (originalAmount > lineAmount) {
                    formatCurrency(originalAmount)
                } else {
                    null
                },
                nameResId = if (item.name.isNullOrBlank()) {
                    com.selvero.xyxpos.core.R.string.core_common_unnamed_item
                } else {
                    null
                },
                refundedTagResId = if (isRefund) com.selvero.xyxpos.pos.R.string.pos_order_dish_refunded else null,
                approvalStatus = OrderApprovalStatus.fromValue(item.detailId?.let(approvalStatusesByDetailId::get)),
                approvalReason = item.detailId?.let(approvalReasonsByDetailId::get)
            )
        }
    }

    // Packages split like goods. Here the active line depends on the stored quantity being
    // positive, and the refund count is clamped at zero.
    val packageLines = packageItems.flatMap { pkg ->
        val refundCount = (pkg.refundCount ?: 0).coerceAtLeast(0)
        val hasRefund = shouldPresentStoreOrderDishRefund(refundCount)
        buildList {
            if (hasRefund) {
                if ((pkg.quantity ?: 0) > 0) {
                    add(pkg to false)
                }
            } else {
                add(pkg to false)
            }
            if (hasRefund) {
                add(pkg.copy(quantity = refundCount, refundCount = 0) to true)
            }
        }.map { (operationPkg, isRefund) ->
            val quantity = if (hasRefund) {
                (operationPkg.quantity ?: 0).coerceAtLeast(0)
            } else {
                resolveStoreOrderDishDisplayQuantity(
                    quantity = pkg.quantity,
                    refundCount = refundCount,
                    hasDishRefundProcess = false
                )
            }
            val optionLines = buildList {
                // Every package line starts with the combo marker, which has no argument. The null
                // becomes an empty string in detailLineArguments.
                add(Triple("套餐", null, com.selvero.xyxpos.core.R.string.core_common_combo))
                OrderItemOptionDisplayFormatter.packageContentText(pkg.items)?.let { contentText ->
                    add(Triple("内容：{0}", contentText, com.selvero.xyxpos.core.R.string.core_common_contents_format))
                }
                if (!pkg.remark.isNullOrBlank()) {
                    add(Triple("备注：{0}", pkg.remark, com.selvero.xyxpos.core.R.string.print_note_format))
                }
            }
            StoreOrderDishLineUiState(
                name = pkg.name.orEmpty().ifBlank { "未命名套餐" },
                quantityText = "x$quantity",
                priceText = formatCurrency((pkg.price ?: BigDecimal.ZERO) * BigDecimal.valueOf(quantity.toLong())),
                detailLines = optionLines.map { it.first },
                refundedTag = if (isRefund) "已退菜" else null,
                detailLineArguments = optionLines.map { it.second.orEmpty() },
                detailLineResIds = optionLines.map { it.third },
                itemKey = pkg.id?.let { id ->
                    "package:$id:${if (isRefund) "returned" else "active"}"
                }.orEmpty(),
                nameResId = if (pkg.name.isNullOrBlank()) {
                    com.selvero.xyxpos.core.R.string.core_ui_unnamed_combo
                } else {
                    null
                },
                refundedTagResId = if (isRefund) com.selvero.xyxpos.pos.R.string.pos_order_dish_refunded else null,
                approvalStatus = OrderApprovalStatus.fromValue(pkg.detailId?.let(approvalStatusesByDetailId::get)),
                approvalReason = pkg.detailId?.let(approvalReasonsByDetailId::get)
            )
        }
    }

    return goodsLines + packageLines
}

/**
 * Each goods line is priced and rounded by the calculator. Each package line is rounded by the
 * money context before the two totals are summed in that context.
 */
private fun resolveStoreOrderDishTotalAmount(
    goodsItems: List<OrderGoodsItemEntity>,
    packageItems: List<OrderPackageItemEntity>,
    money: OrderMoneyCalculationContext
): BigDecimal {
    val goodsTotal = goodsItems.fold(BigDecimal.ZERO) { acc, item ->
        acc + OrderGoodsAmountCalculator.lineAmount(item, money = money)
    }
    val packageTotal = packageItems.fold(BigDecimal.ZERO) { acc, item ->
        val quantity = (item.quantity ?: 0).coerceAtLeast(0).toBigDecimal()
        val unitPrice = item.price ?: BigDecimal.ZERO
        acc + money.round(unitPrice * quantity)
    }
    return money.sum(goodsTotal, packageTotal)
}

/**
 * A null refund count counts as zero, so only a positive count gives a returned line.
 */
internal fun shouldPresentStoreOrderDishRefund(refundCount: Int?): Boolean = (refundCount ?: 0) > 0

// While a dish refund is in process, the refunded count is shown as part of the quantity.
internal fun resolveStoreOrderDishDisplayQuantity(
    quantity: Int?,
    refundCount: Int?,
    hasDishRefundProcess: Boolean
): Int {
    // Both inputs are clamped at zero. For example, quantity 2 with refund count 1 gives 3 while a
    // refund process is active and 2 otherwise; a quantity of -1 gives 0.
    val safeQuantity = (quantity ?: 0).coerceAtLeast(0)
    val safeRefundCount = (refundCount ?: 0).coerceAtLeast(0)
    return if (hasDishRefundProcess) safeQuantity + safeRefundCount else safeQuantity
}

private fun OrderGoodsItemEntity.resolveDisplayUnitPrice(): BigDecimal =
    (
        if (this.discountStatus == true) {
            discountPrice ?: price ?: BigDecimal.ZERO
        } else {
            price ?: BigDecimal.ZERO
        }
        ) + (practiceAmount ?: BigDecimal.ZERO) + (ingredientAmount ?: BigDecimal.ZERO)

private fun OrderGoodsItemEntity.resolveOriginalDisplayUnitPrice(): BigDecimal =
    (price ?: BigDecimal.ZERO) + (practiceAmount ?: BigDecimal.ZERO) + (ingredientAmount ?: BigDecimal.ZERO)

/**
 * Every fixed row is built here with empty arguments and a blank key by default. Callers that need
 * a key or a valueText pass the key or copy the row.
 */
private fun fixedStoreOrderInfoRow(
    label: String,
    labelResId: Int,
    value: String,
    valueResId: Int? = null,
    accent: Boolean = false,
    expandable: Boolean = false,
    detailRows: List<StoreOrderInfoDetailRowUiState> = emptyList(),
    labelArguments: List<String> = emptyList(),
    labelArgumentResIds: List<Int?> = emptyList(),
    valueArguments: List<String> = emptyList(),
    itemKey: String = ""
): StoreOrderInfoRowUiState = StoreOrderInfoRowUiState(
    label = label,
    value = value,
    accent = accent,
    expandable = expandable,
    detailRows = detailRows,
    labelResId = labelResId,
    labelArguments = labelArguments,
    labelArgumentResIds = labelArgumentResIds,
    valueResId = valueResId,
    valueArguments = valueArguments,
    itemKey = itemKey
)

// Builds the rows of the order information section of a store order.
private fun OrderInfoEntity.buildOrderInfoRows(
    approvalDetails: List<OrderInfoDetailEntity>,
    deskRecord: DeskRecordEntity?,
    title: String,
    paymentHistoryLines: List<OrderPaymentHistoryLine>,
    memberPresentation: StoreOrderMemberPresentation,
    memberInfo: String,
    memberName: String,
): List<StoreOrderInfoRowUiState> {
    // The rows keep a fixed order: dining type, source, table, order time and orderer; then the
    // optional server, cashier, member, diner count and opening note; then payment status; then
    // the optional note and reason.
    return buildList {
        val serviceStaff = deskRecord?.serviceStaffText.orEmpty()
        val openingNote = deskRecord?.openDeskRemarkText.orEmpty()
        // The orderer staff name falls back from the resolved creator to the order's service staff
        // name, then to the desk record's service staff text.
        val ordererStaffValue = resolveStoreOrderStaffName(createBy)
            .ifBlank { serviceStaffName.orEmpty() }
            .ifBlank { serviceStaff }
        val orderSource = resolveStoreOrderSource()
        val resolvedOrdererName = resolveStoreOrderOrdererName(
            source = orderSource,
            memberName = memberName,
            staffName = ordererStaffValue,
        )
        val isMemberOrderOrderer = orderSource.usesMemberAsOrderer()
        // A mobile or kiosk order with no member id shows the guest label. One with a member but
        // no resolved name shows the member label.
        val isGuestOrderer = isMemberOrderOrderer && memberPresentation.memberId == null
        val isMemberOrdererWithoutName = isMemberOrderOrderer &&
            memberPresentation.memberId != null &&
            resolvedOrdererName.isBlank()
        val netReceivedAmount = resolveStoreOrderNetReceivedAmount(paymentHistoryLines)
        val recordedAmount = resolveDisplayAmount()
        val orderLifecycleStatus = OrderLifecycleStatus.fromStorageValue(orderStatus)
        val hasPayment = paymentHistoryLines.any { !it.refunded }
        val hasRefund = paymentHistoryLines.any { it.refunded }
        // The order is fully refunded when some line is refunded and the net received amount is at
        // most the margin.
        val isFullyRefunded = hasRefund && netReceivedAmount <= STORE_ORDER_AMOUNT_EPSILON
        // The recorded status, which also weighs the lifecycle and the refund state, decides only
        // whether the cashier row appears. The row shows the simpler display status, which
        // compares net paid with payable.
        val recordedPaymentStatus = OrderPaymentSummaryPolicy.resolveRecordedStatus(
            netPaidAmount = netReceivedAmount,
            payableAmount = recordedAmount,
            lifecycleStatus = orderLifecycleStatus,
            hasPaidPaymentRecord = hasPayment,
            allPaidRecordsRefunded = isFullyRefunded,
            epsilon = STORE_ORDER_AMOUNT_EPSILON,
        )
        val paymentStatus = OrderPaymentSummaryPolicy.resolveDisplayStatus(
            netPaidAmount = netReceivedAmount,
            payableAmount = resolveDisplayAmount(),
            epsilon = STORE_ORDER_AMOUNT_EPSILON,
        )
        val cashierNames = resolveStoreOrderCashierNames(paymentHistoryLines)

        add(
            fixedStoreOrderInfoRow(
                label = "就餐方式",
                labelResId = R.string.pos_dining_style,
                value = resolveDiningTypeLabel(),
                valueResId = resolveDiningTypeLabelResId(),
            ),
        )
        add(
            fixedStoreOrderInfoRow(
                label = "订单来源",
                labelResId = R.string.pos_ui_order_source,
                value = this@buildOrderInfoRows.orderSource.orEmpty()
                    .ifBlank { resolveStoreOrderSource().name },
                valueResId = resolveOrderSourceLabelResId(),
            ),
        )
        add(
            fixedStoreOrderInfoRow(
                label = "桌号/取餐号",
                labelResId = R.string.pos_ui_table_pickup_no,
                value = title,
            ),
        )
        add(
            fixedStoreOrderInfoRow(
                label = "下单时间",
                labelResId = R.string.pos_ui_order_time,
                value = formatDateTimeText(createTime),
            ),
        )
        // A blank orderer name falls back to fixed English text with a matching string resource,
        // checked as guest, then member without a name, then unknown staff.
        add(
            fixedStoreOrderInfoRow(
                label = "下单人",
                labelResId = R.string.pos_store_order_orderer,
                value = resolvedOrdererName.ifBlank {
                    when {
                        isGuestOrderer -> "Guest"
                        isMemberOrdererWithoutName -> "Member"
                        else -> "Unknown staff"
                    }
                },
                valueResId = when {
                    isGuestOrderer -> R.string.pos_store_order_guest
                    isMemberOrdererWithoutName -> R.string.pos_member
                    resolvedOrdererName.isBlank() -> R.string.pos_order_batch_operator_unknown
                    else -> null
                },
            ),
        )
        // The server row appears only when the desk record has non-blank service staff text.
        if (!serviceStaff.isNullOrBlank()) {
            add(
                fixedStoreOrderInfoRow(
                    label = "服务员",
                    labelResId = CoreR.string.core_common_server,
                    value = serviceStaff,
                ),
            )
        }
        // A cashier name that isResolved as a guest checkout is shown with the guest resource, and
        // other names are shown raw. With no names the value is a dash.
        if (shouldShowStoreOrderCashier(recordedPaymentStatus)) {
            add(
                fixedStoreOrderInfoRow(
                    label = "收银员",
                    labelResId = R.string.pos_cashier,
                    value = cashierNames.joinToString("/").ifBlank { "—" },
                ).copy(
                    valueText = cashierNames.takeIf { it.isNotEmpty() }
                        ?.let { names ->
                            CoreText.composite(
                                parts = names.map { cashierName ->
                                    if (isStoreOrderGuestCheckout(cashierName)) {
                                        CoreText.resource(R.string.pos_store_order_guest)
                                    } else {
                                        CoreText.raw(cashierName)
                                    }
                                },
                                separator = "/",
                            )
                        },
                ),
            )
        }
        buildStoreOrderMemberInfoRow(
            memberPresentation = memberPresentation,
            memberText = memberInfo,
        )?.let(::add)
        // The diner count row appears whenever the desk record has a count, including zero.
        deskRecord?.dinerNumber?.let {
            add(
                fixedStoreOrderInfoRow(
                    label = "就餐人数",
                    labelResId = R.string.pos_number_of_people_dining,
                    value = it.toString(),
                ),
            )
        }
        openingNote.takeIf { it.isNotBlank() }?.let {
            add(
                fixedStoreOrderInfoRow(
                    label = "开台备注",
                    labelResId = R.string.pos_ui_opening_note,
                    value = it,
                ),
            )
        }
        add(
            fixedStoreOrderInfoRow(
                label = "支付状态",
                labelResId = R.string.pos_ui_payment_status,
                value = paymentStatus.value,
                valueResId = paymentStatus.resolvePaymentStatusLabelResId(),
            ),
        )
        remark?.takeIf { it.isNotBlank() }?.let {
            add(
                fixedStoreOrderInfoRow(
                    label = "备注",
                    labelResId = CoreR.string.core_common_note,
                    value = it,
                ),
            )
        }

        // A refused approval detail is looked up only for REFUSE orders. It is the first detail
        // for this order and dept with lot number 1 and REFUSE status.
        val refusedApprovalDetail = if (orderStatus == "REFUSE") {
            approvalDetails.firstOrNull { detail ->
                detail.orderId == id &&
                    detail.deptId == deptId &&
                    detail.lotNum == 1 &&
                    detail.approveStatus == "REFUSE"
            }
        } else {
            null
        }
        // For a refused order, the detail's remark comes first, then the order's reason, then
        // "--". Otherwise the order's reason is passed on unchanged.
        val approvalReason = if (refusedApprovalDetail != null) {
            refusedApprovalDetail.remark?.trim().orEmpty()
                .ifBlank { reason?.trim().orEmpty() }
                .ifBlank { "--" }
        } else {
            reason
        }
        // The reason row is added only when toVisibleStoreOrderReason returns a value. It is shown
        // with the accent style.
        approvalReason
            .toVisibleStoreOrderReason()
            ?.let {
                add(
                    fixedStoreOrderInfoRow(
                        label = "原因",
                        labelResId = R.string.pos_ui_reason,
                        value = it,
                        accent = true,
                    ),
                )
            }
    }
}

/**
 * Member payment lines need an absolute amount above the margin. The last such line with a
 * positive member id wins, then the order's positive member id, then the desk's. For example, with
 * no member payment, order member 0 and desk member 5, the result is 5.
 */
internal fun resolveStoreOrderMemberPresentation(
    orderMemberId: Long?,
    deskMemberId: Long?,
    paymentHistory: List<OrderPaymentHistoryLine>,
): StoreOrderMemberPresentation {
    val memberPaymentLines = paymentHistory.filter { line ->
        line.signedAmount.abs() > STORE_ORDER_AMOUNT_EPSILON && line.isStoreOrderMemberPayment()
    }
    val resolvedMemberId = memberPaymentLines.lastOrNull()?.memberId?.takeIf { it > 0 }
        ?: orderMemberId?.takeIf { it > 0 }
        ?: deskMemberId?.takeIf { it > 0 }
    return StoreOrderMemberPresentation(
        memberId = resolvedMemberId,
        hasMemberPayment = memberPaymentLines.isNotEmpty(),
    )
}

/**
 * Returns null when no member is presented. A blank member text falls back to a generic member
 * label with its resource.
 */
internal fun buildStoreOrderMemberInfoRow(
    memberPresentation: StoreOrderMemberPresentation,
    memberText: String,
): StoreOrderInfoRowUiState? {
    val memberId = memberPresentation.memberId
    if (memberId == null) {
        return null
    }

    return fixedStoreOrderInfoRow(
        label = "会员信息",
        labelResId = R.string.pos_member_information,
        value = memberText.ifBlank { "会员" },
        valueResId = if (memberText.isBlank()) R.string.pos_member else null,
    )
}

/**
 * The cashier is shown for every aggregate status except UNPAID, including REFUNDED.
 */
fun shouldShowStoreOrderCashier(paymentStatus: OrderAggregatePaymentStatus): Boolean {
    return paymentStatus != OrderAggregatePaymentStatus.UNPAID
}

private fun OrderPaymentHistoryLine.isStoreOrderMemberPayment(): Boolean {
    return paymentType.trim().uppercase(Locale.ROOT) in STORE_ORDER_MEMBER_PAYMENT_TYPES
}

/**
 * Non-blank desk text wins when no member is presented or the desk member is the presented one.
 * Otherwise a fetched record is used only when its id equals the presented member id. Name and
 * mobile give "name / mobile", and one of them alone is shown alone; with neither, the member
 * number is used.
 */
fun resolveStoreOrderMemberText(
    memberId: Long?,
    deskMemberId: Long?,
    deskMemberText: String?,
    detailMemberId: Long? = null,
    detailMemberName: String? = null,
    detailMemberNumber: String? = null,
    detailMemberMobile: String? = null,
): String {
    val orderMemberScopedInfo = deskMemberText
        .orEmpty()
        .trim()
        .takeIf { it.isNotBlank() }
        ?.takeIf { memberId == null || deskMemberId == memberId }
    if (orderMemberScopedInfo != null) {
        return orderMemberScopedInfo
    }
    if (memberId == null || detailMemberId != memberId) {
        return ""
    }

    val normalizedName = detailMemberName.orEmpty().trim()
    val normalizedMobile = detailMemberMobile.orEmpty().trim()
    return when {
        normalizedName.isNotBlank() && normalizedMobile.isNotBlank() -> {
            "$normalizedName / $normalizedMobile"
        }
        normalizedName.isNotBlank() -> normalizedName
        normalizedMobile.isNotBlank() -> normalizedMobile
        else -> detailMemberNumber.orEmpty().trim()
    }
}

/**
 * Returns a name only when the presented member id is positive and equals the fetched record's id.
 * Every other case gives an empty string.
 */
fun resolveStoreOrderMemberName(
    memberId: Long?,
    detailMemberId: Long? = null,
    detailMemberName: String? = null,
): String {
    if (memberId == null || memberId <= 0L || detailMemberId != memberId) {
        return ""
    }
    return detailMemberName.orEmpty().trim()
}

fun StoreOrderSource.usesMemberAsOrderer(): Boolean =
    this == StoreOrderSource.MOBILE_ORDERING || this == StoreOrderSource.KIOSK

fun resolveStoreOrderOrdererName(
    source: StoreOrderSource,
    memberName: String?,
    staffName: String?
): String {
    // Mobile-ordering and kiosk orders use the member name, and every other source uses the staff
    // name. A null becomes an empty string, and the result is trimmed.
    return (if (source.usesMemberAsOrderer()) memberName else staffName).orEmpty().trim()
}

/**
 * Placeholder creators such as blank, local, remote, staff: ids and device_ ids give an empty
 * name. Otherwise the lookup tries employees by user id or username, taking the name, then
 * nickname, then username. After that it tries logged-in staff accounts by id, job number or name.
 * An unresolved value is shown as it is unless it is all digits, so "1024" gives "" and "cashier2"
 * gives "cashier2".
 */
fun resolveStoreOrderStaffName(rawValue: String?): String {
    val normalized = rawValue.orEmpty().trim()
    if (normalized.isBlank() ||
        normalized.equals("local", ignoreCase = true) ||
        normalized.equals("remote", ignoreCase = true) ||
        normalized.startsWith("staff:", ignoreCase = true) ||
        normalized.startsWith("device_", ignoreCase = true)
    ) {
        return ""
    }

    val employee = EmployeeInfoManager.employeesForHistoryPresentation().firstOrNull { employee ->
        normalized == employee.userId.toString() ||
            normalized.equals(employee.username, ignoreCase = true)
    }
    val employeeName = employee?.name?.trim()?.takeIf { it.isNotBlank() }
        ?: employee?.nickname?.trim()?.takeIf { it.isNotBlank() }
        ?: employee?.username?.trim()?.takeIf { it.isNotBlank() }
    if (employeeName != null) return employeeName

    val account = PosStaffSession.getLoginStaffAccounts().firstOrNull { account ->
        normalized == account.id.toString() ||
            normalized.equals(account.jobNumber, ignoreCase = true) ||
            normalized.equals(account.name, ignoreCase = true)
    }
    account?.name?.trim()?.takeIf { it.isNotBlank() }?.let { return it }

    // A purely numeric value is an unresolved id and is not shown.
    return normalized.takeUnless { value -> value.all { it.isDigit() } }.orEmpty()
}

/**
 * The discount is (total − discounted total) + whole-order discount + coupon, floored at zero, and
 * the subtotal is total minus discount. For example, total 100, discounted 90, order discount 5
 * and coupon 3 give a discount of 18, a subtotal of 82 and an item discount of 10.
 */
private fun OrderInfoEntity.buildPaymentRows(
    additionalRecords: List<OrderAdditionalRecordEntity>,
    taxRecords: List<OrderTaxRecordEntity>,
    discount: OrderSettlementDiscount,
    summary: OrderSettlementSummary?
): List<StoreOrderInfoRowUiState> {
    val total = totalAmount ?: BigDecimal.ZERO
    val currentTotal = discountAmount ?: total
    val netAmount = (total.subtract(currentTotal))
        .add(discountDiffAmount ?: BigDecimal.ZERO)
        .add(couponAmount ?: BigDecimal.ZERO)
        .coerceAtLeast(BigDecimal.ZERO)
    val serviceCharge = serviceFee ?: BigDecimal.ZERO
    val additionalTotal = additionalFee ?: BigDecimal.ZERO
    val taxTotal = taxAmount ?: BigDecimal.ZERO
    val subtotal = total.subtract(netAmount).coerceAtLeast(BigDecimal.ZERO)
    // Fee details from the corrected summary take priority. Otherwise additional records are used,
    // and records whose status is false are left out while null statuses are kept.
    val additionalFeeDetails = summary?.additionalFeeDetails?.values
        ?: additionalRecords
            .filter { it.status != false }
            .map { (it.additionalName ?: "") to (it.additionalAmount ?: BigDecimal.ZERO) }
    val additionalRows = additionalFeeDetails
        .map { (name, amount) ->
            StoreOrderInfoDetailRowUiState(
                label = name.ifBlank { "附加费" },
                value = formatCurrency(amount),
                labelResId = if (name.isBlank()) CoreR.string.print_extra_fee else null
            )
        }
    // The tax details also prefer the corrected summary, else the tax records effective for this
    // order id and dept.
    val taxFeeDetails = summary?.taxFeeDetails?.values
        ?: taxRecords
            .filter { it.isEffectiveForOrder(id, deptId) }
            .map { (it.taxName ?: "") to (it.taxAmount ?: BigDecimal.ZERO) }
    val taxRows = taxFeeDetails
        .map { (name, amount) ->
            StoreOrderInfoDetailRowUiState(
                label = name.ifBlank { "税费" },
                value = formatCurrency(amount),
                labelResId = if (name.isBlank()) CoreR.string.print_tax else null
            )
        }
    val orderDiscount = (discountDiffAmount ?: BigDecimal.ZERO).coerceAtLeast(BigDecimal.ZERO)
    val couponDeduction = (couponAmount ?: BigDecimal.ZERO).coerceAtLeast(BigDecimal.ZERO)
    // The item discount is what remains of the total discount after the order discount and the
    // coupon. Each part gets its own detail row only when it exceeds the margin.
    val itemDiscount = netAmount.subtract(orderDiscount).subtract(couponDeduction)
        .coerceAtLeast(BigDecimal.ZERO)
    val discountDetails = buildList {
        if (itemDiscount > STORE_ORDER_AMOUNT_EPSILON) {
            add(
                StoreOrderInfoDetailRowUiState(
                    label = "菜品优惠",
                    value = formatCurrency(itemDiscount.negate()),
                    labelResId = CoreR.string.print_item_discount
                )
            )
        }
        if (orderDiscount > STORE_ORDER_AMOUNT_EPSILON) {
            // A blank discount label falls back to the default whole-order label. The string
            // resource depends on the discount type.
            val discountLabel = discount.label.orEmpty().ifBlank { "整单优惠" }
            add(
                StoreOrderInfoDetailRowUiState(
                    label = discountLabel,
                    value = formatCurrency(orderDiscount.negate()),
                    labelResId = storeOrderDiscountDetailLabelResId(discount.type)
                )
            )
        }
        if (couponDeduction > STORE_ORDER_AMOUNT_EPSILON) {
            add(
                StoreOrderInfoDetailRowUiState(
                    label = "优惠券抵扣",
                    value = formatCurrency(couponDeduction.negate()),
                    labelResId = R.string.pos_coupon_deduction
                )
            )
        }
    }

    val rows = mutableListOf<StoreOrderInfoRowUiState>()
    rows += fixedStoreOrderInfoRow(
        label = "菜品原价",
        labelResId = R.string.pos_ui_original_item_price,
        value = formatCurrency(total)
    )
    rows += fixedStoreOrderInfoRow(
        label = "订单优惠",
        labelResId = storeOrderDiscountSummaryLabelResId(),
        value = formatCurrency(netAmount.negate()),
        expandable = discountDetails.isNotEmpty(),
        detailRows = discountDetails
    )
    rows += fixedStoreOrderInfoRow(
        label = "小计",
        labelResId = CoreR.string.print_subtotal,
        value = formatCurrency(subtotal),
    )
    // The service, extra-fee and tax rows appear only for positive amounts. The rounding row
    // appears for any nonzero amount, including a negative one.
    if (serviceCharge > BigDecimal.ZERO) {
        rows += fixedStoreOrderInfoRow("服务费", CoreR.string.core_common_service_charge, formatCurrency(serviceCharge))
    }
    if (additionalTotal > BigDecimal.ZERO) {
        rows += fixedStoreOrderInfoRow(
            label = "附加费",
            labelResId = CoreR.string.print_extra_fee,
            value = formatCurrency(additionalTotal),
            expandable = additionalRows.isNotEmpty(),
            detailRows = additionalRows
        )
    }
    if (taxTotal > BigDecimal.ZERO) {
        rows += fixedStoreOrderInfoRow(
            label = "税费",
            labelResId = CoreR.string.print_tax,
            value = formatCurrency(taxTotal),
            expandable = taxRows.isNotEmpty(),
            detailRows = taxRows
        )
    }
    (eraseAmount ?: BigDecimal.ZERO).takeIf { it.signum() != 0 }?.let { rounding ->
        rows += fixedStoreOrderInfoRow("抹零", CoreR.string.print_rounding, formatCurrency(rounding))
    }
    // The amount receivable uses the display amount of this order, which is the corrected order
    // when corrected pricing applied.
    rows += fixedStoreOrderInfoRow(
        label = "应收金额",
        labelResId = R.string.pos_store_order_amount_receivable,
        value = formatCurrency(resolveDisplayAmount()),
    )
    return rows
}

fun storeOrderDiscountSummaryLabelResId(): Int =
    R.string.pos_ui_order_discount

/**
 * Only FREE gets the complimentary label. The percentage, fixed-amount and no-discount types share
 * the order-discount label.
 */
fun storeOrderDiscountDetailLabelResId(type: OrderSettlementDiscountType): Int {
    return when (type) {
        OrderSettlementDiscountType.FREE -> com.selvero.xyxpos.core.R.string.core_ui_complimentary_order
        OrderSettlementDiscountType.PERCENTAGE,
        OrderSettlementDiscountType.FIXED_AMOUNT,
        OrderSettlementDiscountType.NONE -> com.selvero.xyxpos.core.R.string.print_order_discount
    }
}

/**
 * Returns no rows for an empty history. Otherwise there is one row per line, a change row when the
 * total change of unrefunded lines is positive, and the net received row. A remaining row is added
 * only when both the net and the remainder exceed the margin. For example, due 100 and net 60 give
 * 40 remaining.
 */
fun buildPaidRows(
    paymentHistory: List<OrderPaymentHistoryLine>,
    netReceivedAmount: BigDecimal,
    amountDue: BigDecimal
): List<StoreOrderInfoRowUiState> {
    if (paymentHistory.isEmpty()) {
        return emptyList()
    }
    val rows = buildList {
        paymentHistory.forEachIndexed { index, line ->
            val label = line.toStoreOrderPaymentLabel()
            add(
                StoreOrderInfoRowUiState(
                    itemKey = line.paymentId?.let { "payment:$it:${line.refunded}" }
                        ?: "payment_fallback:$index:${line.targetPaymentId}:${line.occurredAt}:${line.paymentType}:${line.signedAmount.stripTrailingZeros().toPlainString()}:${line.refunded}",
                    label = label.text,
                    labelResId = label.resId,
                    labelArguments = label.arguments,
                    labelArgumentResIds = label.argumentResIds,
                    value = formatCurrency(line.signedAmount)
                )
            )
        }
        val confirmedChangeAmount = paymentHistory
            .filterNot { it.refunded }
            .fold(BigDecimal.ZERO) { total, line -> total.add(line.confirmedChangeAmount) }
        if (confirmedChangeAmount.signum() > 0) {
            add(
                fixedStoreOrderInfoRow(
                    itemKey = "summary:confirmed_change",
                    label = "找零",
                    labelResId = com.selvero.xyxpos.core.R.string.print_change,
                    value = formatCurrency(confirmedChangeAmount)
                )
            )
        }
        add(
            fixedStoreOrderInfoRow(
                itemKey = "summary:net_received",
                label = "实收金额",
                labelResId = R.string.pos_amount_actually_received,
                value = formatCurrency(netReceivedAmount)
            )
        )
        val remainingReceivable = amountDue
            .subtract(netReceivedAmount)
            .coerceAtLeast(BigDecimal.ZERO)
        if (remainingReceivable > STORE_ORDER_AMOUNT_EPSILON && netReceivedAmount > STORE_ORDER_AMOUNT_EPSILON) {
            add(
                fixedStoreOrderInfoRow(
                    itemKey = "summary:remaining_receivable",
                    label = "剩余待收",
                    labelResId = R.string.pos_store_order_remaining_receivable,
                    value = formatCurrency(remainingReceivable)
                )
            )
        }
    }
    return rows
}

/**
 * The checks run in order: CASH, member types, card types, any type containing QRIS, then a type
 * name that differs from the code. Anything else is humanised, so "E_WALLET" becomes "E wallet".
 * Refunded lines get the cash-refund label or the refund format around the base label, unless
 * includeRefund is false.
 */
private fun OrderPaymentHistoryLine.toStoreOrderPaymentLabel(includeRefund: Boolean = true): StoreOrderPaymentLabel {
    val normalizedPaymentType = paymentType.trim().uppercase(Locale.ROOT)
    val base = when {
        normalizedPaymentType == "CASH" -> StoreOrderPaymentLabel(
            text = "现金",
            resId = R.string.pos_cash
        )
        normalizedPaymentType in STORE_ORDER_MEMBER_PAYMENT_TYPES -> StoreOrderPaymentLabel(
            "会员余额",
            resId = R.string.pos_store_order_member_balance
        )
        normalizedPaymentType in STORE_ORDER_CARD_PAYMENT_TYPES -> StoreOrderPaymentLabel(
            "银行卡",
            resId = R.string.pos_card
        )
        normalizedPaymentType.contains("QRIS") -> StoreOrderPaymentLabel(
            text = "QRIS",
            resId = R.string.pos_qris_payment
        )
        paymentTypeName.isNotBlank() && !paymentTypeName.equals(paymentType, ignoreCase = true) -> StoreOrderPaymentLabel(
            text = paymentTypeName
        )
        else -> StoreOrderPaymentLabel(
            text = paymentType.replace('_', ' ')
                .lowercase(Locale.ROOT)
                .replaceFirstChar { char -> char.titlecase(Locale.getDefault()) }
        )
    }
    return if (refunded && includeRefund) {
        if (normalizedPaymentType == "CASH") {
            StoreOrderPaymentLabel(
                text = "现金退款",
                resId = R.string.pos_cash_refund
            )
        } else {
            StoreOrderPaymentLabel(
                text = "退款${base.text}",
                resId = R.string.pos_refund_format,
                arguments = listOf(base.text),
                argumentResIds = listOf(base.resId)
            )
        }
    } else {
        base
    }
}

/**
 * All signed amounts are summed, and the confirmed change of unrefunded lines is subtracted. For
 * example, lines of 100 and -30 with 20 change give 50.
 */
fun resolveStoreOrderNetReceivedAmount(
    paymentHistory: List<OrderPaymentHistoryLine>
): BigDecimal {
    val paidAmount = paymentHistory.fold(BigDecimal.ZERO) { total, line ->
        total.add(line.signedAmount)
    }
    val confirmedChangeAmount = paymentHistory
        .filterNot { it.refunded }
        .fold(BigDecimal.ZERO) { total, line ->
            total.add(line.confirmedChangeAmount)
        }
    return paidAmount.subtract(confirmedChangeAmount)
}

private fun resolveStoreOrderPlacementOperatorResId(
    operatorName: String,
    orderSource: String?
): Int? {
    // A self-service kiosk source with a blank operator, or an operator that is a guest checkout,
    // gets the guest label. Any other blank operator gets the unknown-operator label.
    val isSelfService = resolveStoreOrderSourceResId(orderSource) ==
        com.selvero.xyxpos.core.R.string.core_common_self_order_kiosk
    return if (isStoreOrderGuestCheckout(operatorName) || (isSelfService && operatorName.isBlank())) {
        R.string.pos_store_order_guest
    } else if (operatorName.isBlank()) {
        R.string.pos_order_batch_operator_unknown
    } else {
        null
    }
}

/**
 * Process rows, payment lines, a created entry, a settled entry and rejection entries are
 * collected as raw-time pairs. They are then sorted descending by the raw time string. The sort is
 * stable, so equal times keep that collection order.
 */
fun OrderInfoEntity.buildStoreOrderLogs(
    approvalDetails: List<OrderInfoDetailEntity>,
    memberName: String,
    paymentHistory: List<OrderPaymentHistoryLine>,
    processRows: List<OrderProcessEntity>,
    deskRecord: DeskRecordEntity?,
    processDishSummaries: Map<Long, String>,
    resolvedTitle: String
): List<StoreOrderLogUiState> {
    val entries = mutableListOf<Pair<String, StoreOrderLogUiState>>()
    // A PLACE_ORDER or SETTLE process row suppresses the synthesized created or settled entry
    // below, so the event is not logged twice.
    val hasProcessTypes = processRows.mapNotNull { processRow -> toOrderProcessType(processRow.processType) }.toSet()
    val hasRefundLine = paymentHistory.any { it.refunded }
    val orderAuditTableName = resolveOriginalStoreOrderTableName(processRows, resolvedTitle)
    val orderAuditDinerText = deskRecord?.dinerNumber?.toString().orEmpty().ifBlank { "--" }
    val orderAuditAmountText = formatCurrency(resolveDisplayAmount())
    val orderAuditPaymentTimeline = OrderPaymentTimeline(paymentHistory)

    // Repeated open-table rows are collapsed. REFUND process rows are dropped when the payment
    // history has refund lines, because those lines produce their own refund entries.
    processRows
        .collapseDuplicateOpenTableProcesses()
        .filterNot { processRow ->
            hasRefundLine && toOrderProcessType(processRow.processType) == OrderProcessType.REFUND
        }.forEach { processRow ->
            val createdAt = processRow.createTime.orEmpty()
            val processType = toOrderProcessType(processRow.processType)
            val rawProcessDescription = processRow.description.orEmpty().trim()
            val operationLabel = resolveStoreOrderOperationLabel(
                processType = processType,
                description = rawProcessDescription
            )
            val processDescription = resolveStoreOrderProcessDescription(
                processType = processType,
                rawDescription = rawProcessDescription,
                operatorText = operationLabel,
                sourceDeskName = processRow.sourceDeskName,
                targetDeskName = processRow.targetDeskName
            )
            val text = processDescription.text
            val resId = processDescription.resId
            val arguments = processDescription.arguments
            val orderAuditProcessItemSummary =
                processDishSummaries[processRow.id].orEmpty()
            // A process row's own order amount is shown when it has one. Otherwise the order's
            // current display amount is used. The received amount is the net received as of the
            // row's create time, or "--".
            val orderAuditOrderAmountText =
                processRow.orderAmount?.let(::formatCurrency) ?: orderAuditAmountText
            val orderAuditNetReceivedText =
                orderAuditPaymentTimeline.netReceivedAt(createdAt)?.let(::formatCurrency) ?: "--"
            var orderAuditContent = resolveStoreOrderProcessAuditContent(
                processType = processType,
                fallbackText = text,
                fallbackResId = resId,
                fallbackArguments = arguments,
                tableName = orderAuditTableName,
                dinerCountText = orderAuditDinerText,
                dishSummary = orderAuditProcessItemSummary,
                amountDueText = orderAuditOrderAmountText,
                amountReceivedText = orderAuditNetReceivedText
            )
            // Return-food rows have the return reason added to their audit content.
            if (processType == OrderProcessType.RETURN_FOOD) {
                orderAuditContent = processRow.withReturnReason(orderAuditContent)
            }
            val operationSource = processRow.operationSource
            // A non-blank operator name is preferred over the row's creator.
            val processOperatorRaw = processRow.operatorName?.takeIf(String::isNotBlank) ?: processRow.createBy
            var autoLabelOperator = resolveStoreOrderProcessOperator(
                processType = processType,
                rawValue = processOperatorRaw,
                operationSource = operationSource,
                memberName = memberName
            )
            // Automatic table clearing without a real operator is attributed to the system.
            if (
                autoLabelOperator.isBlank() &&
                (processOperatorRaw.isNullOrBlank() ||
                    processOperatorRaw.equals("local", ignoreCase = true) ||
                    processOperatorRaw.equals("remote", ignoreCase = true)) &&
                processType == OrderProcessType.CANCEL_TABLE &&
                rawProcessDescription in STORE_ORDER_AUTOMATIC_CLEAR_DESCRIPTIONS
            ) {
                autoLabelOperator = "SYSTEM_AUTO"
            }
            entries += createdAt to StoreOrderLogUiState(
                timeText = formatDateTimeText(createdAt),
                operatorText = autoLabelOperator,
                contentText = orderAuditContent.text,
                eventKey = "process_${processRow.id}",
                operatorResId = if (processType == OrderProcessType.PLACE_ORDER) {
                    // Place-order rows use the placement rule, which adds the guest case for kiosk
                    // orders. All other rows use the generic operator resource.
                    resolveStoreOrderPlacementOperatorResId(autoLabelOperator, operationSource)
                } else {
                    storeOrderLogOperatorResId(autoLabelOperator)
                },
                operatorSourceResId = resolveStoreOrderSourceResId(operationSource),
                actionText = operationLabel,
                actionResId = resolveStoreOrderOperationLabelResId(processType, rawProcessDescription),
                contentResId = orderAuditContent.resId,
                contentArguments = orderAuditContent.arguments
            )
        }

    // Every payment line becomes an entry with the absolute amount. Refund entries show the refund
    // reason in a three-part format only when a remark exists.
    paymentHistory.forEach { paymentLine ->
        val paymentLabel = paymentLine.toStoreOrderPaymentLabel(includeRefund = false)
        val timeText = paymentLine.occurredAt
        val operator = paymentLine.operatorName
        val source = paymentLine.source.ifBlank { this.orderSource }
        val autoLabelOperator = resolveStoreOrderEventOperator(
            rawValue = operator,
            source = source,
            memberName = memberName
        )
        // Refunds prefer the line's own reason over the order's visible reason. Payments prefer
        // the order's visible reason over the line's.
        val remark = if (paymentLine.refunded) {
            paymentLine.reason.ifBlank { this.reason.toVisibleStoreOrderReason().orEmpty() }
        } else {
            this.reason.toVisibleStoreOrderReason().orEmpty().ifBlank { paymentLine.reason }
        }
        val detailResId = if (paymentLine.refunded && remark.isNotBlank()) {
            R.string.pos_store_order_refund_log_format
        } else {
            R.string.pos_store_order_payment_log_format
        }
        val detailParts = buildList {
            add(paymentLabel.text)
            add(formatCurrency(paymentLine.signedAmount.abs()))
            if (paymentLine.refunded && remark.isNotBlank()) {
                add(remark)
            }
        }
        entries += timeText to StoreOrderLogUiState(
            timeText = formatDateTimeText(timeText),
            operatorText = autoLabelOperator,
            contentText = detailParts.joinToString(" · "),
            eventKey = "payment_${paymentLine.paymentId ?: paymentLine.targetPaymentId ?: timeText}_${paymentLine.refunded}",
            operatorResId = storeOrderLogOperatorResId(autoLabelOperator),
            operatorSourceResId = resolveStoreOrderSourceResId(source),
            actionText = "",
            actionResId = if (paymentLine.refunded) {
                R.string.pos_refund
            } else {
                R.string.pos_collection
            },
            contentResId = detailResId,
            contentArguments = detailParts,
            contentArgumentResIds = buildList {
                add(paymentLabel.resId)
                add(null)
                if (paymentLine.refunded && remark.isNotBlank()) {
                    add(null)
                }
            }
        )
    }

    // The created entry is synthesized from the order's create time only when it is non-blank and
    // no PLACE_ORDER process row exists.
    this.createTime
        ?.takeIf { createdAt -> createdAt.isNotBlank() && OrderProcessType.PLACE_ORDER !in hasProcessTypes }
        ?.let { createdAt ->
            val createdActorName = this.createBy
            val autoLabelOperator = resolveStoreOrderEventOperator(
                rawValue = createdActorName,
                source = this.orderSource,
                memberName = memberName
            )
            entries += createdAt to StoreOrderLogUiState(
                timeText = formatDateTimeText(createdAt),
                operatorText = autoLabelOperator,
                contentText = "",
                eventKey = "created",
                operatorResId = resolveStoreOrderPlacementOperatorResId(autoLabelOperator, this.orderSource),
                operatorSourceResId = resolveStoreOrderSourceResId(this.orderSource),
                actionText = "",
                actionResId = CoreR.string.core_common_order_created,
                contentResId = CoreR.string.core_common_order_created_format,
                contentArguments = listOf(resolvedTitle)
            )
        }

    this.settleTime
        ?.takeIf { settleTime -> settleTime.isNotBlank() && OrderProcessType.SETTLE !in hasProcessTypes }
        ?.let { settleTime ->
            val isPayment = resolveStoreOrderStatus() == StoreOrderStatus.PAY
            val settlePaymentLine = paymentHistory.lastOrNull { !it.refunded }
            val settleActorName = settlePaymentLine?.operatorName
            val settleSource = settlePaymentLine?.source?.takeIf { it.isNotBlank() }
                ?: this.orderSource
            val autoLabelOperator = resolveStoreOrderEventOperator(
                rawValue = settleActorName,
                source = settleSource,
                memberName = memberName
            )
            entries += settleTime to StoreOrderLogUiState(
                timeText = formatDateTimeText(settleTime),
                operatorText = autoLabelOperator,
                contentText = "",
                eventKey = "settled",
                operatorResId = storeOrderLogOperatorResId(autoLabelOperator),
                operatorSourceResId = resolveStoreOrderSourceResId(this.orderSource),
                actionText = "",
                actionResId = if (isPayment) {
                    R.string.pos_collection
                } else {
                    CoreR.string.core_common_order_settled
                },
                contentResId = if (isPayment) {
                    CoreR.string.core_common_payment_received_format
                } else {
                    CoreR.string.core_common_checkout_format
                },
                contentArguments = listOf(
                    orderAuditPaymentTimeline.netReceivedAt(settleTime)?.let(::formatCurrency) ?: "--"
                )
            )
        }

    // The rejection entries format their raw times with the same date-time formatter as every
    // other entry.
    entries += buildOrderRejectionLogs(
        orderId = this.id,
        shopId = this.deptId,
        details = approvalDetails
    ) { rawTime -> formatDateTimeText(rawTime) }

    return entries
        .sortedByDescending(Pair<String, StoreOrderLogUiState>::first)
        .map(Pair<String, StoreOrderLogUiState>::second)
}

// Keeps only the first open-table process row; all other rows pass through.
private fun List<OrderProcessEntity>.collapseDuplicateOpenTableProcesses(): List<OrderProcessEntity> {
    // Rows are checked in input order, so the earliest open-table row in the list is the one kept.
    // The relative order of the kept rows does not change.
    val result = ArrayList<OrderProcessEntity>(size)
    var hasOpenTableProcess = false
    for (process in this) {
        val isOpenTable = toOrderProcessType(process.processType) == OrderProcessType.OPEN_TABLE
        if (!isOpenTable) {
            result += process
        } else if (!hasOpenTableProcess) {
            hasOpenTableProcess = true
            result += process
        }
    }
    return result
}

/**
 * Returns null for an unknown or null remote value. The operation label then reads as an order
 * update.
 */
internal fun toOrderProcessType(remoteValue: String?): OrderProcessType? =
    OrderProcessType.values().firstOrNull { processType -> processType.remoteValue == remoteValue }

/**
 * CANCEL_TABLE is the only type whose label depends on the description: the exact cancel-ordering
 * text, a clear description, or else the cancel-table label.
 */
fun resolveStoreOrderOperationLabel(
    processType: OrderProcessType?,
    description: String
): String = when (processType) {
    OrderProcessType.OPEN_TABLE -> "开桌"
    OrderProcessType.PLACE_ORDER -> "下单"
    OrderProcessType.ADD_FOOD -> "加菜"
    OrderProcessType.SETTLE -> "结算"
    OrderProcessType.REFUND -> "退款"
    OrderProcessType.RETURN_FOOD -> "退菜"
    OrderProcessType.GIFT_FOOD -> "赠菜"
    OrderProcessType.GOODS_MANUAL_DISCOUNT -> "菜品手动折扣"
    OrderProcessType.GOODS_MANUAL_REDUCTION -> "菜品手动减免"
    OrderProcessType.CANCEL_ORDER -> "撤单"
    OrderProcessType.REOPEN_ACCOUNT -> "反结账"
    OrderProcessType.FREE_ORDER -> "免单"
    OrderProcessType.MANUAL_DISCOUNT -> "整单手动折扣"
    OrderProcessType.MANUAL_REDUCTION -> "整单手动减免"
    OrderProcessType.CANCEL_TABLE -> when {
        description == "取消点餐" -> "取消点餐"
        description in STORE_ORDER_CLEAR_DESCRIPTIONS -> "清台完成"
        else -> "取消开桌"
    }
    OrderProcessType.MOVE_TABLE -> "换桌"
    OrderProcessType.SPLIT_ORDER -> "拆单"
    null -> "订单更新"
}

/**
 * Unknown or null sources map to ALL. Each known scan-config source maps to one store-order
 * source.
 */
private fun OrderInfoEntity.resolveStoreOrderSource(): StoreOrderSource {
    return when (ShopScanConfigSource.fromValue(orderSource) ?: return StoreOrderSource.ALL) {
        ShopScanConfigSource.CASHIER -> StoreOrderSource.POS
        ShopScanConfigSource.WAITER -> StoreOrderSource.PAD_ORDERING
        ShopScanConfigSource.SELF -> StoreOrderSource.KIOSK
        ShopScanConfigSource.SCAN -> StoreOrderSource.MOBILE_ORDERING
    }
}

private fun OrderInfoEntity.resolveOrderSourceLabelResId(): Int {
    return resolveStoreOrderSourceResId(orderSource)
}

/**
 * Unknown or null sources give the all-sources label. The kiosk resource returned here is the one
 * that the placement operator rule compares against.
 */
private fun resolveStoreOrderSourceResId(rawSource: String?): Int {
    return when (ShopScanConfigSource.fromValue(rawSource) ?: return R.string.core_common_all_sources) {
        ShopScanConfigSource.CASHIER -> com.selvero.xyxpos.pos.R.string.pos_ui_front_pos
        ShopScanConfigSource.WAITER -> R.string.core_common_pad_orders
        ShopScanConfigSource.SELF -> R.string.core_common_self_order_kiosk
        ShopScanConfigSource.SCAN -> R.string.core_common_mobile_orders
    }
}

/**
 * DINE_IN and NO_TABLE_IN share one label. An unknown order type gives the in-store order label.
 */
private fun OrderInfoEntity.resolveDiningTypeLabel(): String {
    return when (OrderType.fromValue(orderType) ?: return "店内订单") {
        OrderType.DINE_IN,
        OrderType.NO_TABLE_IN,
        -> "堂食"
        OrderType.TAKE_OUT -> "外带"
    }
}

private fun OrderInfoEntity.resolveStoreOrderDiningType(): StoreOrderDiningType? {
    return when (OrderType.fromValue(orderType) ?: return null) {
        OrderType.DINE_IN,
        OrderType.NO_TABLE_IN,
        -> StoreOrderDiningType.DINE_IN
        OrderType.TAKE_OUT -> StoreOrderDiningType.TAKEAWAY
    }
}

private fun OrderInfoEntity.resolveDiningTypeLabelResId(): Int {
    return when (OrderType.fromValue(orderType) ?: return com.selvero.xyxpos.pos.R.string.pos_in_store_orders) {
        OrderType.DINE_IN,
        OrderType.NO_TABLE_IN,
        -> R.string.core_common_dine_in
        OrderType.TAKE_OUT -> R.string.core_common_takeaway
    }
}

/**
 * REFUNDED uses the same label resource as UNPAID.
 */
private fun OrderAggregatePaymentStatus.resolvePaymentStatusLabelResId(): Int {
    return when (this) {
        OrderAggregatePaymentStatus.PAID -> R.string.core_common_paid_2
        OrderAggregatePaymentStatus.PARTIALLY_PAID -> R.string.core_paying
        OrderAggregatePaymentStatus.UNPAID -> com.selvero.xyxpos.pos.R.string.pos_ui_unpaid
        OrderAggregatePaymentStatus.REFUNDED -> com.selvero.xyxpos.pos.R.string.pos_ui_unpaid
    }
}

/**
 * Null or blank text gives "--". Storage time is converted to shop time and then shown day-first,
 * so a shop text of "2024-03-05 09:30" shows as "05/03/2024 09:30".
 */
fun formatDateTimeText(rawText: String?): String {
    return rawText?.takeIf(String::isNotBlank)?.let(::toShopDisplayTimeText)?.let(::formatStoreOrderDisplayDateTime) ?: "--"
}

/**
 * Text without a yyyy-MM-dd date comes back unchanged. Without a time, only the reordered date is
 * returned.
 */
fun formatStoreOrderDisplayDateTime(displayText: String): String {
    val dateToken = extractDateToken(displayText) ?: return displayText
    val timeToken = extractTimeToken(displayText)
    return when {
        timeToken == null -> formatDateToken(dateToken)
        else -> "${formatDateToken(dateToken)} $timeToken"
    }
}

private fun formatDateText(rawText: String?): String {
    // Only text with a time is converted from storage to shop time, since that conversion can move
    // the date. Date-only text is reordered as it is, and text without a date gives "--".
    val normalized = if (rawText != null && extractTimeToken(rawText) != null) {
        toShopDisplayTimeText(rawText)
    } else {
        rawText
    }
    return formatStoreOrderDisplayDate(normalized)
}

fun formatStoreOrderDisplayDate(displayText: String?): String {
    val dateToken = extractDateToken(displayText) ?: return "--"
    return formatDateToken(dateToken)
}

internal fun toShopDisplayTimeText(text: String?): String {
    // Null or blank input gives an empty string. When the storage conversion returns null, the
    // trimmed input is returned.
    val normalized = text?.trim()?.takeIf(String::isNotBlank) ?: return ""
    return CoreTimeManager.storageDateTimeToShop(normalized) ?: normalized
}

private fun formatCurrency(amount: BigDecimal): String {
    return CoreMoneyFormatter.format(amount)
}

/**
 * Slashes become dashes before the search, so "2024/03/05 10:00" gives "2024-03-05". Null or blank
 * input gives null.
 */
internal fun extractDateToken(rawText: String?): String? {
    val normalized = rawText?.takeIf(String::isNotBlank)?.trim()?.replace('/', '-') ?: return null
    return STORE_ORDER_STORAGE_DATE_REGEX.find(normalized)?.value
}

// Turns a dd/MM/yyyy date into yyyy-MM-dd.
internal fun extractDisplayDateToken(rawText: String?): String? {
    val normalized = rawText?.takeIf(String::isNotBlank)?.trim() ?: return null
    val match = STORE_ORDER_DISPLAY_DATE_REGEX.find(normalized) ?: return null
    return "${match.groupValues[3]}-${match.groupValues[2]}-${match.groupValues[1]}"
}

/**
 * Returns the first HH:mm or HH:mm:ss found, or null when there is none.
 */
fun extractTimeToken(rawText: String?): String? {
    val normalized = rawText?.takeIf(String::isNotBlank)?.trim() ?: return null
    return STORE_ORDER_TIME_REGEX.find(normalized)?.value
}

// Turns a yyyy-MM-dd date into dd/MM/yyyy.
internal fun formatDateToken(dateToken: String): String {
    val parts = dateToken.split("-")
    // Anything that does not split into exactly three parts comes back unchanged. For example,
    // "2024-03-05" becomes "05/03/2024".
    if (parts.size != 3) {
        return dateToken
    }
    return "${parts[2]}/${parts[1]}/${parts[0]}"
}
