/*
 * Delegates directly to OrderUtil.loadSettlementConfig, adding no caching, retries or shop checks.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderSettlementConfig
import com.selvero.xyxpos.core.util.OrderUtil

suspend fun loadSettlementConfig(): OrderSettlementConfig {
    return OrderUtil.loadSettlementConfig()
}
