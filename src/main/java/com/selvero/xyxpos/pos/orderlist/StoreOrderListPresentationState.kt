/*
 * Builds the order-list presentation state from the current order rows, filter tabs and applied
 * filter, plus the filter index, accepted order sources and table area settings, by delegating to
 * buildStoreOrderListPresentationUiState.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.order.OrderReceiveSource
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderFilterUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListPresentationUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListUiState

internal fun storeOrderListPresentationState(
    requiredFilterIndex: StoreOrderFilterIndex,
    acceptedOrderSources: Set<OrderReceiveSource>,
    currentAreaSettings: TableDisplayAreaSettings,
    uiState: State<StoreOrderListUiState>,
    appliedFilterState: MutableState<StoreOrderFilterUiState>,
): StoreOrderListPresentationUiState {
    // Both State values are read at call time, so inside a composition or derivedStateOf a change
    // to either state triggers recomputation.
    return buildStoreOrderListPresentationUiState(
        orders = uiState.value.orders,
        appliedFilterState = appliedFilterState.value,
        filterTabs = uiState.value.filterTabs,
        filterIndex = requiredFilterIndex,
        acceptedOrderSources = acceptedOrderSources,
        areaSettings = currentAreaSettings,
    )
}
