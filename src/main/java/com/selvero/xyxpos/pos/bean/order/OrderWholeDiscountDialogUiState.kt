/*
 * Immutable state for a whole-order discount dialog: a title, an available amount, the current
 * discount and the choices of reason.
 */
package com.selvero.xyxpos.pos.bean.order

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import java.math.BigDecimal

/**
 * The title and confirm label each come as a string and an optional resource id; the confirm id
 * defaults to the shared confirm string while its text defaults to empty.
 */
data class OrderWholeDiscountDialogUiState(
    val title: String,
    val availableAmount: BigDecimal,
    val currentDiscount: OrderSettlementDiscount,
    val reasons: List<String>,
    val defaultReason: String? = null,
    val titleResId: Int? = null,
    val confirmButtonText: String = "",
    val confirmButtonTextResId: Int? = R.string.core_common_confirm,
)
