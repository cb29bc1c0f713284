package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.OrderDeskSearchSummary
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListItemUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import java.math.BigDecimal
import java.util.Locale

/**
 * ALL is counted from the list itself, excluding VOID, and UNSETTLED is INIT plus PAY; a status
 * missing from statusCounts counts as zero.
 */
private fun StoreOrderStatus.countMatchingOrders(
    orderListItems: List<StoreOrderListItemUiState>,
    statusCounts: Map<StoreOrderStatus, Int>
): Int {
    return when (this) {
        StoreOrderStatus.ALL -> orderListItems.count { it.status != StoreOrderStatus.VOID }
        StoreOrderStatus.UNSETTLED -> (statusCounts[StoreOrderStatus.INIT] ?: 0) +
            (statusCounts[StoreOrderStatus.PAY] ?: 0)

        else -> statusCounts[this] ?: 0
    }
}

/**
 * Must stay in step with countMatchingOrders so a tab's count equals the rows it shows.
 */
fun StoreOrderStatus.matchesStatusFilter(selectedStatus: StoreOrderStatus): Boolean {
    return when (selectedStatus) {
        StoreOrderStatus.ALL -> this != StoreOrderStatus.VOID
        StoreOrderStatus.UNSETTLED -> this == StoreOrderStatus.INIT || this == StoreOrderStatus.PAY
        else -> this == selectedStatus
    }
}

private fun OrderInfoEntity.toStoreOrderListItemUiState(
    deskName: String?,
    payableAmount: BigDecimal,
    timeMapper: StoreOrderListTimeMapper
): StoreOrderListItemUiState {
    val status = resolveStoreOrderStatus()
    val title = resolveOrderTitle(deskName)
    val tailNo = resolveOrderTailNo()
    val source = resolveStoreOrderSource()
    val diningType = resolveStoreOrderDiningType()
    val sourceText = orderSource.orEmpty()
    val diningTypeText = OrderType.fromValue(orderType)?.apiValue.orEmpty()
    val orderDateTime = createTime
    // Business date falls back from billing to creation, settlement, then update time.
    val businessDate = billingDate ?: createTime ?: settleTime ?: updateTime
    val settleDateTime = settleTime
    val searchText = buildStoreOrderSearchText(
        title = title,
        orderTailNo = tailNo,
        sourceText = sourceText,
        diningTypeText = diningTypeText
    )

    return StoreOrderListItemUiState(
        orderId = id ?: 0L,
        title = title,
        orderTailNo = tailNo,
        orderDateTime = timeMapper.dateTime(orderDateTime),
        amountText = formatCurrency(payableAmount),
        status = status,
        paymentPreviewLoading = false,
        sourceKind = source,
        diningTypeKind = diningType,
        sourceText = sourceText,
        diningTypeText = diningTypeText,
        businessDate = timeMapper.date(businessDate),
        settleDateTime = settleDateTime?.let { timeMapper.dateTime(it) },
        searchText = searchText,
        orderDateTimeMillis = timeMapper.millis(orderDateTime),
        businessDateMillis = timeMapper.millis(businessDate),
        settleDateTimeMillis = timeMapper.millis(settleDateTime),
        deviceSn = deviceSn.orEmpty(),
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
    // Null fields are skipped, and because a typed query holds no NUL, a substring match cannot
    // span two fields.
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

suspend fun loadStoreOrderFilterIndex(
    expectedShopId: Long,
    orderRevisions: Map<Long, Long>,
    expectedOrderRevision: Long
): StoreOrderFilterIndex = withContext(Dispatchers.Default) {
    // The shop scope is checked before loading and again on every return, so an index is only
    // handed back if the shop did not change while it was built; otherwise requireUnchanged fails
    // instead.
    val checkedShopId = ShopDataScope.requireUnchanged(expectedShopId)
    // Non-positive ids are never loaded, but they stay in orderRevisions and simply get no entry
    // in orders.
    val orderIds = orderRevisions.keys.filter { it > 0L }
    if (orderIds.isEmpty()) {
        return@withContext StoreOrderFilterIndex(
            shopId = checkedShopId,
            orderRevision = expectedOrderRevision,
            orderRevisions = orderRevisions,
            orders = emptyMap()
        ).also { ShopDataScope.requireUnchanged(checkedShopId) }
    }

    val orders = OrderUtil.loadOrdersByIdsReadOnly(orderIds, checkedShopId)
    // Orders without an id are dropped; a repeated id keeps the last order.
    val ordersById = orders.mapNotNull { order -> order.id?.let { orderId -> orderId to order } }
        .toMap()
    // Every requested id must come back exactly once, e.g. asking for 1, 2, 3 and getting 1, 2
    // fails here rather than producing a partial index.
    require(ordersById.keys == orderIds.toSet()) {
        "店内订单筛选索引与当前列表主键不一致"
    }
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
        orders = ordersById.mapValues { (orderId, order) ->
            StoreOrderFilterIndexEntry(
                extendedSearchText = summariesById[orderId].toExtendedStoreOrderSearchText(),
                settledAtMillis = parseStoreOrderFilterMillis(order.settleTime)
            )
        }
    ).also { ShopDataScope.requireUnchanged(checkedShopId) }
}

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

fun parseStoreOrderFilterMillis(rawText: String?): Long? {
    if (rawText.isNullOrBlank()) return null
    // Text carrying a time part goes through the storage parser; date-only text is tried against
    // the filter patterns in the shop's time zone, strictly and with no trailing text, giving null
    // when nothing matches.
    if (extractTimeToken(rawText) != null) {
        return CoreTimeManager.parseStorageDateTimeMillis(rawText)
    }
    return CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
        value = rawText.trim(),
        patterns = STORE_ORDER_FILTER_SOURCE_PATTERNS,
        timeZone = CoreTimeManager.currentShopTimeZone(),
        locale = Locale.US,
        isLenient = false,
        rejectTrailingText = true
    )?.time
}
