/*
 * Builds a fixed order-list state for previews. It has six orders, with the first one selected,
 * the ALL filter applied and hard-coded tab counts. The stable index and the presentation state
 * come from the shared builders, using the same orders, filter and tabs. This lets the preview run
 * the real derivation logic instead of fixed results.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderFilterUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListItemUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatusFilterUiState

fun previewStoreOrderListUiState(): StoreOrderListUiState {
    // The six statuses are SETTLE, PAY, INIT, REFUSE, CANCEL and RETURN. They cover the refund
    // path, the cancel path and statuses that freeze to no operation target.
    val orders = listOf(
        StoreOrderListItemUiState(
            id = 1L,
            title = "2 IND LT-1",
            orderTailNo = "1004",
            timeText = "12/02/2026 15:50",
            amountText = "$102.70",
            status = StoreOrderStatus.SETTLE,
            selected = true
        ),
        StoreOrderListItemUiState(
            id = 2L,
            title = "# T00022",
            orderTailNo = "1002",
            timeText = "12/02/2026 14:50",
            amountText = "$92.40",
            status = StoreOrderStatus.PAY,
            selected = false
        ),
        StoreOrderListItemUiState(
            id = 3L,
            title = "# T00021",
            orderTailNo = "1001",
            timeText = "12/02/2026 13:50",
            amountText = "$92.40",
            status = StoreOrderStatus.INIT,
            selected = false
        ),
        StoreOrderListItemUiState(
            id = 4L,
            title = "# T00020",
            orderTailNo = "1001",
            timeText = "12/02/2026 13:50",
            amountText = "$92.40",
            status = StoreOrderStatus.REFUSE,
            selected = false
        ),
        StoreOrderListItemUiState(
            id = 5L,
            title = "# T00019",
            orderTailNo = "1001",
            timeText = "12/02/2026 13:50",
            amountText = "$92.40",
            status = StoreOrderStatus.CANCEL,
            selected = false
        ),
        StoreOrderListItemUiState(
            id = 6L,
            title = "# T00018",
            orderTailNo = "1001",
            timeText = "12/02/2026 13:50",
            amountText = "$92.40",
            status = StoreOrderStatus.RETURN,
            selected = false
        )
    )
    val filters = StoreOrderFilterUiState(
        selectedOrderStatus = StoreOrderStatus.ALL,
    )
    // Tabs follow the order of visibleFilterStatuses. The counts are fixed numbers and are not
    // computed from the orders above. Because this when has no else branch, adding a status to
    // StoreOrderStatus requires a matching branch here.
    val statusCounts = StoreOrderStatus.visibleFilterStatuses.map { status ->
        StoreOrderStatusFilterUiState(
            status = status,
            count = when (status) {
                StoreOrderStatus.VOID -> 0
                StoreOrderStatus.UNSETTLED -> 5
                StoreOrderStatus.INIT -> 3
                StoreOrderStatus.PAY -> 2
                StoreOrderStatus.SETTLE -> 3
                StoreOrderStatus.CANCEL -> 2
                StoreOrderStatus.REFUSE -> 1
                StoreOrderStatus.RETURN -> 1
                StoreOrderStatus.ALL -> 10
            },
            selected = status == StoreOrderStatus.ALL
        )
    }
    // presentationState is built from the same filters and statusCounts passed as filterState and
    // filterTabs, so the presentation agrees with the filter state and tabs shown.
    return StoreOrderListUiState(
        businessDateText = "12/02/2026  -  12/02/2026",
        filterTabs = statusCounts,
        selectedStatus = StoreOrderStatus.ALL,
        orders = orders,
        orderDetails = listOf(previewStoreOrderDetail()),
        selectedOrder = previewStoreOrderDetail(),
        filterState = filters,
        stableIndex = buildStoreOrderListStableIndex(orders),
        presentationState = buildStoreOrderListPresentationUiState(
            orders = orders,
            appliedFilterState = filters,
            filterTabs = statusCounts
        )
    )
}
