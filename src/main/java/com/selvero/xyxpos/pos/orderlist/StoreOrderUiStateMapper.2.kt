package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDetailUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatusFilterUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadStoreOrderListIncrementalUiState(
    currentState: StoreOrderListUiState,
    changedOrderIds: Set<Long>,
    selectedStatus: StoreOrderStatus,
    expectedShopId: Long
): StoreOrderListUiState? {
    return withContext(Dispatchers.Default) {
        // The token is captured before any read so the cancellation amounts are loaded against the
        // same data scope.
        val captureToken = ShopDataScope.captureToken()
        // The shop check runs before, after the reads and after building, so a shop switch at any
        // stage throws rather than mixing data from two shops.
        ShopDataScope.requireUnchanged(expectedShopId)
        // An empty change set returns the current state untouched, after the shop check but
        // without any database read.
        if (changedOrderIds.isEmpty()) {
            return@withContext currentState
        }
        val recentRange = buildRecentStoreOrderRange()
        val pendingVoidIds = withContext(Dispatchers.IO) {
            orderInfoDao.findOrderIdsByOrderStatus(VOID_DESIGNATING_STATUS, expectedShopId).toHashSet()
        }
        val rawOrders = OrderUtil.loadOrdersByIds(changedOrderIds, expectedShopId)
        val retainedVoidIds = withContext(Dispatchers.IO) {
            changedOrderIds
                .filter { orderId ->
                    erpOrdersDao.findByLocalOrderIdAndOrderStatus(
                        localOrderId = orderId,
                        orderStatus = "VOID",
                        erpId = expectedShopId
                    ) != null
                }
                .toHashSet()
        }
        // Voided orders are kept only when retained; orders pending a void are always dropped.
        val orders = rawOrders.filter { entity ->
            !(entity.orderStatus == "VOID" && entity.id !in retainedVoidIds) &&
                entity.id !in pendingVoidIds
        }
        // A changed order outside the recent range cannot be merged into the loaded list, so null
        // is returned instead of a partial result.
        if (orders.any { entity -> !isWithinRecentStoreOrderRange(entity, recentRange) }) {
            return@withContext null
        }
        val orderSearchSummaries = OrderUtil.loadOrderDeskSearchSummaries(
            orders = orders,
            erpId = expectedShopId
        )
        val displayAmountOverrides = loadHistoricalCancellationAmounts(
            orders = orders,
            dataScopeToken = captureToken
        )
        ShopDataScope.requireUnchanged(expectedShopId)
        val timeMapper = StoreOrderListTimeMapper()
        val convertedOrders = orders.associate { entity ->
            val orderId = requireNotNull(entity.id)
            val orderSearchSummary = orderSearchSummaries[orderId]
            orderId to entity.toStoreOrderListItemUiState(
                deskName = orderSearchSummary?.deskName.orEmpty(),
                payableAmount = displayAmountOverrides[orderId]
                    ?: resolveDisplayAmount(entity),
                timeMapper = timeMapper
            )
        }
        // Pending-void ids are removed from the existing rows too, so an order dropped elsewhere
        // vanishes even when it is not in changedOrderIds.
        val retainedOrders = currentState.orders.filterNot { item ->
            item.id in changedOrderIds || item.id in pendingVoidIds
        }
        val mergedItems = sortStoreOrderListItemsByOrderTimeDescending(
            retainedOrders + convertedOrders.values
        )
        val orderListItems = mergedItems
        val statusCounts = orderListItems
            .groupingBy { item -> item.status }
            .eachCount()
        // With no open detail, the ALL-status selection from the stable index is the preferred
        // fallback.
        val preferredId = resolveStoreOrderSelectionId(
            orderListItems = orderListItems,
            preferredId = currentState.selectedOrder?.id
                ?: currentState.stableIndex.selectedOrderIdByStatus[StoreOrderStatus.ALL],
            selectedStatus = selectedStatus
        )
        // This is -1 when there is no preferred id or it left the list, and then no row is marked
        // selected.
        val selectedIndex = orderListItems.indexOfFirst { item ->
            preferredId != null && item.id == preferredId
        }
        val businessDateText = buildBusinessDateTextFromItems(orderListItems)
        val statusFilters = StoreOrderStatus.visibleFilterStatuses.map { status ->
            StoreOrderStatusFilterUiState(
                status = status,
                count = status.countMatchingOrders(orderListItems, statusCounts),
                selected = status == selectedStatus
            )
        }
        val selectedOrder = orderListItems.mapIndexed { index, item ->
            item.copy(selected = index == selectedIndex)
        }
        val updatedFilterState = currentState.filterState.copy(
            statusFilter = selectedStatus
        )
        val stableIndex = buildStoreOrderListStableIndex(selectedOrder)
        // The open detail is cleared and the stable index is rebuilt from the merged rows.
        currentState.copy(
            businessDateText = businessDateText,
            statusFilters = statusFilters,
            selectedStatus = selectedStatus,
            orders = selectedOrder,
            selectedOrderItems = emptyList(),
            selectedOrder = null,
            filterState = updatedFilterState,
            stableIndex = stableIndex,
            presentation = buildStoreOrderListPresentationUiState(
                orders = selectedOrder,
                filterState = updatedFilterState,
                statusFilters = statusFilters
            )
        ).also {
            ShopDataScope.requireUnchanged(expectedShopId)
        }
    }
}

internal suspend fun loadStoreOrderDetailUiState(
    orderId: Long
): StoreOrderDetailUiState? {
    return withContext(Dispatchers.Default) {
        val expectedShopId = ShopDataScope.requireCurrentShopId()
        val pendingVoidIds = withContext(Dispatchers.IO) {
            orderInfoDao.findOrderIdsByOrderStatus(VOID_DESIGNATING_STATUS, expectedShopId).toHashSet()
        }
        val isRetainedVoid = withContext(Dispatchers.IO) {
            erpOrdersDao.findByLocalOrderIdAndOrderStatus(
                localOrderId = orderId,
                orderStatus = "VOID",
                erpId = expectedShopId
            ) != null
        }
        // The same void rules as the list apply, so the detail never shows an order the list would
        // hide.
        OrderUtil.loadOrderById(orderId)
            ?.takeIf { orderId !in pendingVoidIds && (it.orderStatus != "VOID" || isRetainedVoid) }
            ?.toStoreOrderDetailUiState(expectedShopId = expectedShopId)
            ?.also { ShopDataScope.requireUnchanged(expectedShopId) }
    }
}
