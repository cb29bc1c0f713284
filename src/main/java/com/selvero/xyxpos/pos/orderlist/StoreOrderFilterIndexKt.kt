/*
 * Decides whether a filter state needs the order filter index.
 */
@file:JvmName("StoreOrderFilterIndexKt")

package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderFilterUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderTimeType

internal fun StoreOrderFilterUiState.requiresStoreOrderFilterIndex(): Boolean {
    // A date range counts only when the selected time type is settlement time.
    val hasSettlementTimeFilter = dateRangeText.isNotBlank() &&
        selectedTimeType == StoreOrderTimeType.SETTLEMENT_TIME
    return keyword.isBlank().not() || hasSettlementTimeFilter
}
