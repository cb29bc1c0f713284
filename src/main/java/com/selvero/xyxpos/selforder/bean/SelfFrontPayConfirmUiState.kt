/*
 * Pairs a take number with amount text for the front-pay confirmation.
 */
package com.selvero.xyxpos.selforder.bean

data class SelfFrontPayConfirmUiState(
    val takeNo: String,
    val amountText: String
)
