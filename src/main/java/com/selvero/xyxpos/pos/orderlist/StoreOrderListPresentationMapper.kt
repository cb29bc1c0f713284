/*
 * Turns raw order rows and an applied filter into the order-list presentation state. Each order
 * must pass area visibility, an optional source policy, then keyword, source, dining type,
 * current-cashier and date-range checks. Passing orders are counted per status, but only those
 * matching the selected status tab are kept as visible. The date filter text has the form "from -
 * to" and is parsed into inclusive millisecond bounds in the shop time zone. Tab counts therefore
 * reflect every other filter while ignoring the selected status.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.order.OrderReceiveAreaPolicy
import com.selvero.xyxpos.core.data.order.OrderReceiveSource
import com.selvero.xyxpos.core.data.order.OrderReceiveSourcePolicy
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderFilterUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListItemUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListPresentationUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderSource
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatusFilterUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderTimeType
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Tried in this order and the first pattern that parses wins; only a match on the last, date-only
 * pattern gets the end-of-day adjustment for an end bound.
 */
private val STORE_ORDER_FILTER_DATE_PATTERNS = listOf(
    "dd/MM/yyyy HH:mm:ss",
    "dd/MM/yyyy HH:mm",
    "dd/MM/yyyy"
)

fun StoreOrderFilterUiState.withStoreOrderTimeType(
    type: StoreOrderTimeType,
    displayedDefaultRange: String
): StoreOrderFilterUiState {
    // A blank range falls back to the range the screen shows by default, so switching the time
    // type reformats what the user sees rather than an empty string.
    val currentText = dateRangeText.ifBlank { displayedDefaultRange }
    return copy(
        selectedTimeType = type,
        dateRangeText = formatStoreOrderDateRangeForTimeType(currentText, type)
    )
}

internal fun buildStoreOrderListPresentationUiState(
    orders: List<StoreOrderListItemUiState>,
    appliedFilterState: StoreOrderFilterUiState,
    filterTabs: List<StoreOrderStatusFilterUiState>,
    filterIndex: StoreOrderFilterIndex? = null,
    acceptedOrderSources: Set<OrderReceiveSource>? = null,
    currentCashierDeviceSn: String = DeviceIdentifierUtils.cachedDeviceSn(),
    areaSettings: TableDisplayAreaSettings = TableDisplayAreaSettings()
): StoreOrderListPresentationUiState {
    // Status is cleared here and checked separately below, so the per-status counts include orders
    // of every status.
    val listFilter = appliedFilterState.copy(selectedOrderStatus = StoreOrderStatus.ALL)
    // If the text cannot be parsed, the range is null and the date check passes every order.
    val dateRangeMillis = parseStoreOrderDateRangeMillis(
        formatStoreOrderDateRangeForTimeType(
            listFilter.dateRangeText,
            listFilter.selectedTimeType
        )
    )
    // The device serial is only kept when the cashier filter is on; otherwise it becomes empty and
    // is never read.
    val localDeviceSn = currentCashierDeviceSn.takeIf {
        listFilter.onlyCurrentCashier
    }.orEmpty().trim()
    val countMap = mutableMapOf<StoreOrderStatus, Int>()
    // These four collections are filled together, so they hold the same orders in the same input
    // order.
    val visibleOrders = mutableListOf<StoreOrderListItemUiState>()
    val orderIds = mutableListOf<Long>()
    val orderIdSet = mutableSetOf<Long>()
    val orderById = mutableMapOf<Long, StoreOrderListItemUiState>()
    orders.forEach { order ->
        if (OrderReceiveAreaPolicy.isVisible(
                areaSettings,
                order.sourceText,
                order.diningTypeText,
                order.deskAreaId
            )
        ) {
            // A null accepted-source set skips the source policy entirely.
            if (acceptedOrderSources == null ||
                OrderReceiveSourcePolicy.isVisible(
                    acceptedOrderSources,
                    order.sourceText,
                    order.diningTypeText
                )
            ) {
            // The index entry is optional; without one, the checks fall back to the order's own
            // fields.
            val filterIndexEntry = filterIndex?.entries?.get(order.id)
            if (matchesStoreOrderFilter(
                    item = order,
                    filter = listFilter,
                    dateRangeMillis = dateRangeMillis,
                    localDeviceSn = localDeviceSn,
                    filterIndexEntry = filterIndexEntry
                )
            ) {
                // Counted before the status restriction, which feeds the tab badges.
                countMap[order.status] = (countMap[order.status] ?: 0) + 1
                if (order.status.matchesStatusFilter(appliedFilterState.selectedOrderStatus)) {
                    visibleOrders += order
                    orderIds += order.id
                    orderIdSet += order.id
                    orderById[order.id] = order
                }
            }
            }
        }
    }
    return StoreOrderListPresentationUiState(
        visibleOrders.toList(),
        orderIds.toList(),
        orderIdSet.toSet(),
        orderById.toMap(),
        filterTabs.map { tab ->
            tab.copy(
                count = if (tab.status == StoreOrderStatus.ALL) {
                    // The ALL tab sums every status except VOID, so SETTLE=3 and VOID=2 shows 3;
                    // any other tab shows its own count, or 0 if absent.
                    countMap.filterKeys { it != StoreOrderStatus.VOID }.values.sum()
                } else {
                    countMap[tab.status] ?: 0
                },
                selected = tab.status == appliedFilterState.selectedOrderStatus
            )
        },
        true
    )
}

/**
 * Checks run cheapest-first and stop at the first failure; the date range is checked last.
 */
private fun matchesStoreOrderFilter(
    item: StoreOrderListItemUiState,
    filter: StoreOrderFilterUiState,
    dateRangeMillis: Pair<Long, Long>?,
    localDeviceSn: String,
    filterIndexEntry: StoreOrderFilterIndexEntry?
): Boolean {
    // A blank keyword disables keyword matching.
    val normalizedKeyword = filter.keyword.trim()
    if (normalizedKeyword.isNotBlank() &&
        !matchesKeyword(item, normalizedKeyword, filterIndexEntry)
    ) {
        return false
    }
    // ALL disables the source check, and a null dining type disables the dining-type check.
    if (filter.selectedSource != StoreOrderSource.ALL &&
        item.source != filter.selectedSource
    ) {
        return false
    }
    filter.selectedDiningType?.let { selectedType ->
        if (item.diningType != selectedType) {
            return false
        }
    }
    if (filter.onlyCurrentCashier &&
        !matchesCurrentCashier(item, localDeviceSn)
    ) {
        return false
    }
    return matchesStoreOrderDateRange(
        item = item,
        filter = filter,
        range = dateRangeMillis,
        filterIndexEntry = filterIndexEntry
    )
}

private fun matchesStoreOrderDateRange(
    item: StoreOrderListItemUiState,
    filter: StoreOrderFilterUiState,
    range: Pair<Long, Long>?,
    filterIndexEntry: StoreOrderFilterIndexEntry?
): Boolean {
    if (range == null) return true
    // Settlement time prefers the index entry's value; if the chosen time type has no value, the
    // order fails whenever a range is set.
    val orderTimeMillis = when (filter.selectedTimeType) {
        StoreOrderTimeType.BUSINESS_DATE -> item.businessDateFilterMillis
        StoreOrderTimeType.SETTLEMENT_TIME -> filterIndexEntry?.settlementTimeFilterMillis
            ?: item.settlementTimeFilterMillis
        StoreOrderTimeType.ORDER_TIME -> item.orderTimeFilterMillis
    } ?: return false
    // Both bounds are inclusive.
    return orderTimeMillis in range.first..range.second
}

fun parseStoreOrderDateRangeMillis(text: String): Pair<Long, Long>? {
    // A double-spaced separator is normalised first, then the text is split at the first " - "
    // only; text without a separator yields null.
    val parts = text.replace("  -  ", " - ").split(" - ", limit = 2)
    if (parts.size != 2) return null
    val from = parseStoreOrderTimeMillis(parts[0].trim()) ?: return null
    // The end bound is parsed with isEndDate so a date-only value reaches the last millisecond of
    // that day.
    val to = parseStoreOrderTimeMillis(parts[1].trim(), isEndDate = true) ?: return null
    return from to to
}

private fun parseStoreOrderTimeMillis(
    value: String,
    isEndDate: Boolean = false
): Long? {
    // A blank bound makes the whole range null.
    if (value.isBlank()) return null
    STORE_ORDER_FILTER_DATE_PATTERNS.forEach { pattern ->
        val parsedDate = parseStoreOrderDate(value, pattern) ?: return@forEach
        // A date-only end bound covers the whole day.
        if (pattern == "dd/MM/yyyy" && isEndDate) {
            // Setting 23:59:59.999 in the shop time zone, combined with the inclusive check, keeps
            // orders from the entire final day.
            return Calendar.getInstance(CoreTimeManager.currentShopTimeZone()).apply {
                time = parsedDate
                set(Calendar.HOUR_OF_DAY, 23)
                set(Calendar.MINUTE, 59)
                set(Calendar.SECOND, 59)
                set(Calendar.MILLISECOND, 999)
            }.timeInMillis
        }
        return parsedDate.time
    }
    return null
}

/**
 * Each pattern is parsed on its own, in the shop time zone with Locale.US.
 */
private fun parseStoreOrderDate(value: String, pattern: String): Date? {
    return CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
        value.trim(),
        listOf(pattern),
        CoreTimeManager.currentShopTimeZone(),
        Locale.US,
        false,
        true
    )
}

private fun matchesKeyword(
    item: StoreOrderListItemUiState,
    keyword: String,
    filterIndexEntry: StoreOrderFilterIndexEntry?
): Boolean {
    val normalizedKeyword = keyword.lowercase()
    // When there is no prepared search text, title and tail number are joined with a NUL
    // character, so a keyword cannot match across both fields.
    val searchText = item.searchText.ifBlank {
        "${item.title}\u0000${item.orderTailNo}".lowercase()
    }
    // Without an index entry, the extended text adds no match, because the keyword is never blank
    // here.
    return normalizedKeyword in searchText ||
        normalizedKeyword in filterIndexEntry?.extendedSearchText.orEmpty()
}

private fun matchesCurrentCashier(
    item: StoreOrderListItemUiState,
    localDeviceSn: String
): Boolean {
    // Only settled orders are restricted to the current cashier; unsettled orders always pass.
    if (item.status != StoreOrderStatus.SETTLE) return true
    // A blank local serial matches no settled order; the stored serial is trimmed and compared
    // case-insensitively.
    return localDeviceSn.isNotBlank() &&
        item.settlementDeviceSn.trim().equals(localDeviceSn, ignoreCase = true)
}
