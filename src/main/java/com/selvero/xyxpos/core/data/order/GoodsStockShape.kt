/*
 * Shape of a goods stock row; every field but refundCount is nullable.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

internal data class GoodsStockShape(
    val id: Long?,
    val detailId: Long?,
    val targetId: Long?,
    val specId: Long?,
    val quantity: BigDecimal?,
    val refundCount: BigDecimal
)
