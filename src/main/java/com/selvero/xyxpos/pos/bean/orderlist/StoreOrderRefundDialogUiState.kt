/*
 * Holds the refund dialog's amount text and payment lines, with guest and kitchen ticket printing
 * both on by default.
 */
package com.selvero.xyxpos.pos.bean.orderlist

data class StoreOrderRefundDialogUiState(
    val amountText: String = "",
    val paymentLines: List<StoreOrderRefundPaymentLineUiState> = emptyList(),
    val printGuestTicketByDefault: Boolean = true,
    val printKitchenTicketByDefault: Boolean = true
)
