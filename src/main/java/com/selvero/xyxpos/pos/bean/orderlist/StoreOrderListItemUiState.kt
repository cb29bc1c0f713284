/*
 * Holds one order row: preformatted text for display next to raw status, source, millisecond
 * values and ids, immutable once built.
 */
package com.selvero.xyxpos.pos.bean.orderlist

/**
 * Only the first seven fields are required; the rest default to empty text, null or ALL.
 */
data class StoreOrderListItemUiState(
    val id: Long,
    val title: String,
    val orderTailNo: String,
    val timeText: String,
    val amountText: String,
    val status: StoreOrderStatus,
    val selected: Boolean,
    val source: StoreOrderSource = StoreOrderSource.ALL,
    val diningType: StoreOrderDiningType? = null,
    val sourceText: String = "",
    val diningTypeText: String = "",
    val businessDateText: String = "",
    val settlementTimeText: String? = null,
    val searchText: String = "",
    val orderTimeFilterMillis: Long? = null,
    val businessDateFilterMillis: Long? = null,
    val settlementTimeFilterMillis: Long? = null,
    val settlementDeviceSn: String = "",
    val deskAreaId: Long? = null
)
