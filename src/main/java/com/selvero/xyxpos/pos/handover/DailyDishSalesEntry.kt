/*
 * One dish sales row; children nest further rows, which package weighting reads back.
 */
package com.selvero.xyxpos.pos.handover

import java.math.BigDecimal

data class DailyDishSalesEntry(
    val stableKey: String,
    val goodsId: Long?,
    val name: String,
    val code: String,
    val salesQuantity: Int,
    val salesAmount: BigDecimal,
    val children: List<DailyDishSalesEntry> = emptyList()
)
