package com.selvero.xyxpos.pos.bean.orderlist

import androidx.compose.runtime.Stable

/**
 * 稳定索引记录列表中订单的身份、各订单 revision 以及各状态下的首个和已选订单。
 */
@Stable
data class StoreOrderListStableIndexUiState(
    val orderIds: List<Long> = emptyList(),
    val orderIdSet: Set<Long> = emptySet(),
    val orderById: Map<Long, StoreOrderListItemUiState> = emptyMap(),
    val orderRevisions: Map<Long, Long> = emptyMap(),
    val firstOrderIdByStatus: Map<StoreOrderStatus, Long?> = emptyMap(),
    val selectedOrderIdByStatus: Map<StoreOrderStatus, Long?> = emptyMap(),
)
