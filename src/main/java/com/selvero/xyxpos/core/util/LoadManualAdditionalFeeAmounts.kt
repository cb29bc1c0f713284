/*
 * Fetches the manual additional fee amounts for one order from OrderUtil's repository, logs their
 * count, keys and values, then returns the map unchanged.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.log.CoreLogger
import java.math.BigDecimal

fun loadManualAdditionalFeeAmounts(orderId: Long): Map<Long, BigDecimal> {
    val load = OrderUtil.repository.loadManualAdditionalFeeAmounts(orderId)
    CoreLogger.i(
        "OrderUtil",
        "loadManualAdditionalFeeAmounts orderId=$orderId size=${load.size} keys=${load.keys} values=${load.values}"
    )
    return load
}
