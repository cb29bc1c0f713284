/*
 * Holds what one store order's detail view shows: ids, times, status, dish lines, info, payment
 * and paid rows, and logs.
 */
package com.selvero.xyxpos.pos.bean.orderlist

/**
 * Callers may omit deskId, the refund dialog state, hasCompletedPayment and the dish summary
 * resource with its arguments, since these have defaults; settlementTime must be passed but may be
 * null.
 */
data class StoreOrderDetailUiState(
    val id: Long,
    val deskId: Long?=null,
    val title: String,
    val orderNo: String,
    val businessDate: String,
    val orderTime: String,
    val settlementTime: String?,
    val status: StoreOrderStatus,
    val dishSummaryText: String,
    val dishes: List<StoreOrderDishLineUiState>,
    val orderInfoRows: List<StoreOrderInfoRowUiState>,
    val paymentRows: List<StoreOrderInfoRowUiState>,
    val paidRows: List<StoreOrderInfoRowUiState>,
    val logs: List<StoreOrderLogUiState>,
    val refundDialogState: StoreOrderRefundDialogUiState = StoreOrderRefundDialogUiState(),
    val hasCompletedPayment:Boolean=false,
    val dishSummaryResId: Int? = null,
    val dishSummaryArguments: List<String> = emptyList(),
)
