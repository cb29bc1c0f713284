/*
 * Holds the display state of an order payment dialog: amounts, quick-pick amounts, editor flags,
 * and texts that each come with an optional Int resource id.
 */
package com.selvero.xyxpos.pos.bean.order

import java.math.BigDecimal

data class OrderPaymentDialogUiState(
    val title: String,
    val remainingAmount: BigDecimal,
    val initialAmount: BigDecimal,
    val confirmButtonText: String,
    val accountingNotice: String? = null,
    val quickAmounts: List<BigDecimal> = emptyList(),
    val useShopCashDenominations: Boolean = false,
    val useInlineAmountEditor: Boolean = false,
    val maximumAmount: BigDecimal? = null,
    val titleResId: Int? = null,
    val confirmButtonTextResId: Int? = null,
    val accountingNoticeResId: Int? = null
)
