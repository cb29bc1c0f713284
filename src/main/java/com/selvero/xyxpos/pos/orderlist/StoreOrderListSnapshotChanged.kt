/*
 * Reports whether two ready order-list snapshots differ by the UI state's equals.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListUiState

private fun storeOrderListSnapshotChanged(
    readyState: StoreOrderListUiState,
    currentReadyState: StoreOrderListUiState,
): Boolean = readyState != currentReadyState
