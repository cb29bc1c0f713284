/*
 * Gives a callable for the current settlement config, read from the shop runtime config manager.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderSettlementConfig
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager

internal class LoadSettlementConfig {
    suspend operator fun invoke(): OrderSettlementConfig = ShopRuntimeConfigManager.settlementConfig()
}
