/*
 * Passes the shared order settlement config loader through for member recharge code.
 */
package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.core.data.order.OrderSettlementConfig
import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun loadSettlementConfigForRecharge(): OrderSettlementConfig {
    return OrderUtil.loadSettlementConfig()
}
