package com.selvero.xyxpos.pos.orderlist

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
import kotlinx.coroutines.withContext

private const val STORE_ORDER_DATE_PATTERN = "yyyy-MM-dd"
private const val STORE_ORDER_PAYMENT_TYPE_CASH = "CASH"
private val STORE_ORDER_AMOUNT_EPSILON = BigDecimal("0.000001")
private val STORE_ORDER_MEMBER_PAYMENT_TYPES = setOf("MEMBER_PAY", "MEMBER_BALANCE", "MEMBER", "BALANCE")
private val STORE_ORDER_CARD_PAYMENT_TYPES = setOf("CARD", "BANK_CARD", "CREDIT_CARD", "DEBIT_CARD")
private val STORE_ORDER_DATE_PATTERNS = listOf(STORE_ORDER_DATE_PATTERN)
private val STORE_ORDER_FILTER_SOURCE_PATTERNS = listOf(
    "yyyy-MM-dd HH:mm:ss",
    "yyyy-MM-dd HH:mm",
    "yyyy-MM-dd",
    "dd/MM/yyyy HH:mm:ss",
    "dd/MM/yyyy HH:mm",
    "dd/MM/yyyy"
)
private val STORE_ORDER_AUTOMATIC_CLEAR_DESCRIPTIONS = setOf("结算后自动清台", "自动清台完成")
private val STORE_ORDER_CLEAR_DESCRIPTIONS = setOf("结算后自动清台", "自动清台完成", "清台完成")
private val STORE_ORDER_STORAGE_DATE_REGEX = Regex("(\\d{4})-(\\d{2})-(\\d{2})")
private val STORE_ORDER_DISPLAY_DATE_REGEX = Regex("(\\d{2})/(\\d{2})/(\\d{4})")
private val STORE_ORDER_TIME_REGEX = Regex("(\\d{2}:\\d{2}(?::\\d{2})?)")

/**
 * Loads the recent store orders for the expected shop and maps them into list state. Every default
 * is read from the fallback state or the current shop scope.
 */
suspend fun loadStoreOrderListUiState(
    fallbackState: StoreOrderListUiState = StoreOrderRuntimeData.emptyListUiState(),
    selectedStatus: StoreOrderStatus = fallbackState.selectedStatus,
    selectedOrderId: Long? = fallbackState.selectedOrder?.id,
    expectedShopId: Long = ShopDataScope.requireCurrentShopId()
): StoreOrderListUiState = withContext(Dispatchers.Default) {
    val startElapsedMs = SystemClock.elapsedRealtime()
    // Captured before any loading so that the cancellation lookup uses the shop context in place
    // at the start.
    val token = ShopDataScope.captureToken()
    // The shop id is checked again after each load and before returning, so data fetched for one
    // shop is checked before it is used.
    ShopDataScope.requireUnchanged(expectedShopId)
    val recentRange = buildRecentStoreOrderRange()
    val startDate = CoreTimeManager.formatShopDateTime(recentRange.first, STORE_ORDER_DATE_PATTERN)
    // The range's last value is inclusive, so adding one millisecond turns it into an exclusive
    // end date for the query.
    val endDateExclusive = CoreTimeManager.formatShopDateTime(recentRange.last + 1L, STORE_ORDER_DATE_PATTERN)
    // Truncated to ten characters so the storage bounds compare as dates, not full timestamps.
    val startStorageDate = CoreTimeManager.formatStorageDateTime(recentRange.first).take(10)
    val endStorageDateExclusive = CoreTimeManager.formatStorageDateTime(recentRange.last + 1L).take(10)
    // Only persisted orders inside the recent range are listed.
    val orders = OrderUtil.loadStoreOrderEntities(
        startDate = startDate,
        endDateExclusive = endDateExclusive,
        startStorageDate = startStorageDate,
        endStorageDateExclusive = endStorageDateExclusive,
        expectedShopId = expectedShopId
    ).filter { it.id != null }.filter { it.isWithinRecentStoreOrderRange(recentRange) }
    ShopDataScope.requireUnchanged(expectedShopId)
    val afterOrdersMs = SystemClock.elapsedRealtime()
    CoreLogger.perf(
        tag = "RefreshTrace",
        message = "store_order_load stage=orders count=${orders.size} cost=${afterOrdersMs - startElapsedMs}ms"
    )
    // With no orders, the fallback tabs are kept but their counts are zeroed, and the date text
    // and selection are cleared.
    if (orders.isEmpty()) {
        val emptyFilterState = fallbackState.filterState.copy(status = selectedStatus)
        val emptyTabs = fallbackState.filterTabs.map { tab ->
            tab.copy(
                count = 0,
                selected = tab.status == selectedStatus
            )
        }
        return@withContext fallbackState.copy(
            dateText = "",
            filterTabs = emptyTabs,
            selectedStatus = selectedStatus,
            orderListItems = emptyList(),
            selectedOrderActionMessages = emptyList(),
            selectedOrder = null,
            filterState = emptyFilterState,
            stableIndex = buildStoreOrderListStableIndex(emptyList()),
            presentationState = buildStoreOrderListPresentationUiState(
                orderListItems = emptyList(),
                filterState = emptyFilterState,
                filterTabs = emptyTabs
            )
        )
    }
    val deskSummaries = OrderUtil.loadOrderDeskSearchSummaries(orders, expectedShopId)
    val afterDesksMs = SystemClock.elapsedRealtime()
    CoreLogger.perf(
        tag = "RefreshTrace",
        message = "store_order_load stage=desks cost=${afterDesksMs - afterOrdersMs}ms"
    )
    val cancellationAmountByOrderId = loadHistoricalCancellationAmounts(orders, token)
    val afterCancellationMs = SystemClock.elapsedRealtime()
    CoreLogger.perf(
        tag = "RefreshTrace",
        message = "store_order_load stage=cancellation_amounts cost=${afterCancellationMs - afterDesksMs}ms"
    )
    ShopDataScope.requireUnchanged(expectedShopId)
    val timeMapper = StoreOrderListTimeMapper()
    val orderListItems = orders.map { entity ->
        val orderId = requireNotNull(entity.id)
        entity.toStoreOrderListItemUiState(
            deskName = deskSummaries[orderId]?.deskName ?: "",
            payableAmount = cancellationAmountByOrderId[orderId] ?: entity.resolveDisplayAmount(),
            timeMapper = timeMapper
        )
    }
        .let(::sortStoreOrderListItemsByOrderTimeDescending)
    val statusCounts = orderListItems.groupingBy { item -> item.status }.eachCount()
    val afterItemsMs = SystemClock.elapsedRealtime()
    CoreLogger.perf(
        tag = "RefreshTrace",
        message = "store_order_load stage=items cost=${afterItemsMs - afterCancellationMs}ms"
    )
    val dateText = buildBusinessDateText(orders)
    val resolvedSelectionId = resolveStoreOrderSelectionId(orderListItems, selectedOrderId, selectedStatus)
    // This is -1 when no item matches, and then no item is marked selected.
    val selectedIndex = orderListItems.indexOfFirst { item -> item.id == resolvedSelectionId }
    val filterTabs = StoreOrderStatus.visibleFilterStatuses.map { status ->
        StoreOrderStatusFilterUiState(
            status = status,
            count = status.countMatchingOrders(orderListItems, statusCounts),
            selected = status == selectedStatus
        )
    }
    // Marked after sorting, so the index refers to the sorted order.
    val markedOrderListItems = orderListItems.mapIndexed { index, item ->
        item.copy(selected = index == selectedIndex)
    }
    val filterState = fallbackState.filterState.copy(status = selectedStatus)
    val stableIndex = buildStoreOrderListStableIndex(markedOrderListItems)
    val afterIndexMs = SystemClock.elapsedRealtime()
    CoreLogger.perf(
        tag = "RefreshTrace",
        message = "store_order_load stage=index cost=${afterIndexMs - afterItemsMs}ms"
    )
    val presentationState = buildStoreOrderListPresentationUiState(
        orderListItems = markedOrderListItems,
        filterState = filterState,
        filterTabs = filterTabs
    )
    StoreOrderListUiState(
        dateText = dateText,
        filterTabs = filterTabs,
        selectedStatus = selectedStatus,
        orderListItems = markedOrderListItems,
        selectedOrderActionMessages = emptyList(),
        selectedOrder = null,
        filterState = filterState,
        stableIndex = stableIndex,
        presentationState = presentationState
    ).also {
        ShopDataScope.requireUnchanged(expectedShopId)
        val finishElapsedMs = SystemClock.elapsedRealtime()
        // Measured from the cancellation stage, so this figure overlaps the items and index stages
        // rather than adding to them.
        CoreLogger.perf(
            tag = "RefreshTrace",
            message = "store_order_load stage=mapping cost=${finishElapsedMs - afterCancellationMs}ms total=${finishElapsedMs - startElapsedMs}ms"
        )
    }
}

private fun StoreOrderStatus.countMatchingOrders(
    orderListItems: List<StoreOrderListItemUiState>,
    statusCounts: Map<StoreOrderStatus, Int>
): Int {
    // The recharge tab also counts refund items, so its count can exceed the recharge entry in the
    // status counts.
    return if (this == StoreOrderStatus.RECHARGE) {
        orderListItems.count { it.status == StoreOrderStatus.RECHARGE || it.status == StoreOrderStatus.REFUND }
    } else {
        statusCounts[this] ?: 0
    }
}

fun OrderInfoEntity.isWithinRecentStoreOrderRange(recentRange: LongRange): Boolean {
    // A parsed timestamp is reformatted to the order timestamp pattern, so both sources go through
    // the same shop-time parse below. Blank or unparseable times exclude the order.
    val orderTimeMs = CoreTimeManager.parseOrderTimestampToShopMs(timestamp)
    val fallbackTime = createTime
    val timeText = when {
        orderTimeMs != null -> CoreTimeManager.formatShopDateTime(
            orderTimeMs,
            OrderConstants.ORDER_TIMESTAMP_PATTERN
        )
        fallbackTime.isNotBlank() -> fallbackTime
        else -> return false
    }
    val timeMs = CoreTimeManager.parseShopDateTime(timeText) ?: return false
    return timeMs in recentRange
}

private fun buildRecentStoreOrderRange(): LongRange {
    // Seven full shop days, not including today.
    return CoreTimeManager.buildRecentShopDayRange(days = 7, includeToday = false)
}
