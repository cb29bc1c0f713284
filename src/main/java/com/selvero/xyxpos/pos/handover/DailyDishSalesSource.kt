/*
 * Pairs one daily dish sales entry with its list of income weights.
 */
package com.selvero.xyxpos.pos.handover

internal data class DailyDishSalesSource(
    val entry: DailyDishSalesEntry,
    val weights: List<DailyDishIncomeWeight>
)
