/*
 * A labelled settlement fee amount keyed by id, with highlight, expandable and optional
 * action-text settings.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

data class OrderSettlementFeeLine(
    val id: String,
    val label: String,
    val amount: BigDecimal,
    val highlight: Boolean = false,
    val actionText: String? = null,
    val expandable: Boolean = false
)
