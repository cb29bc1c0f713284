/*
 * Holds one dish line for an order audit; the priced quantity defaults to the count.
 */
package com.selvero.xyxpos.pos.order

import java.math.BigDecimal

internal data class OrderAuditDishSnapshot(
    val name: String,
    val quantity: Int,
    val amountQuantity: BigDecimal = BigDecimal.valueOf(quantity.toLong()),
    val lineAmount: BigDecimal?,
    val detailLines: List<String> = emptyList(),
) {
    /**
     * Construction fails with IllegalArgumentException if either quantity is zero or negative.
     */
    init {
        require(quantity > 0) { "审核菜品数量必须大于零" }
        require(amountQuantity > BigDecimal.ZERO) { "审核菜品计价数量必须大于零" }
    }
}
