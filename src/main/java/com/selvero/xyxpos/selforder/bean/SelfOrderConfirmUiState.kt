/*
 * Holds the display data for a self-order confirmation screen: the cart items and their count,
 * each amount as formatted text with its visibility flag, per-fee breakdowns, and the submit and
 * error status.
 */
package com.selvero.xyxpos.selforder.bean

/**
 * Every show flag except showEraseAmount defaults to true, so callers must always pass the erase
 * flag.
 */
data class SelfOrderConfirmUiState(
    val items: List<SelfOrderCartItemUiState>,
    val totalCount: Int,
    val subtotalAmountText: String,
    val discountAmountText: String,
    val serviceFeeAmountText: String,
    val additionalFeeAmountText: String,
    val taxAmountText: String,
    val eraseAmountText: String,
    val showDiscountAmount: Boolean = true,
    val showServiceFeeAmount: Boolean = true,
    val showAdditionalFeeAmount: Boolean = true,
    val showTaxAmount: Boolean = true,
    val showEraseAmount: Boolean,
    val totalAmountText: String,
    val additionalFeeDetails: List<SelfOrderConfirmFeeUiState> = emptyList(),
    val taxFeeDetails: List<SelfOrderConfirmFeeUiState> = emptyList(),
    val submitting: Boolean = false,
    val errorMessage: String? = null,
)
