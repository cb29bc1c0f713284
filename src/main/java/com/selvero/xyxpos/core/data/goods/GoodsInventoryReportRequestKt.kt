/*
 * Computes an item's available count by passing its reported fields to the balance policy, with
 * todayRemainingCount used as the policy's remainToday input.
 */
@file:JvmName("GoodsInventoryReportRequestKt")

package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

fun GoodsInventoryReportItem.backendAvailableCount(): BigDecimal {
    return GoodsInventoryBalancePolicy.available(
        setCount = setCount,
        mode = inventoryMode,
        dailyLimit = dailyLimit,
        deductCount = deductCount,
        remainToday = todayRemainingCount,
    )
}
