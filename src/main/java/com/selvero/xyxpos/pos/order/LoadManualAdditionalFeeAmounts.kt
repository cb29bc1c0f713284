/*
 * Loads one order's manual additional fee amounts, keyed by Long ids, through OrderUtil.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.util.OrderUtil

import java.math.BigDecimal

internal suspend fun loadManualAdditionalFeeAmounts(orderId: Long): Map<Long, BigDecimal> {
    return OrderUtil.loadManualAdditionalFeeAmounts(orderId)
}
