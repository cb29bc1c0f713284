/*
 * Fetches the settlement config and hands its two pay-channel lists to ShopInfoManager.
 */
package com.selvero.xyxpos.core.cache

import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager

internal suspend fun applyShopRuntimeConfig() {
    val config = ShopRuntimeConfigManager.settlementConfig()
    ShopInfoManager.applyPaymentMethodPayload(
        config.payChannels,
        config.shopPayChannels,
    )
    // Calls four more runtime-config accessors in this fixed order after the payment payload is
    // applied; their return values are not used.
    ShopRuntimeConfigManager.scanConfigs()
    ShopRuntimeConfigManager.stalls()
    ShopRuntimeConfigManager.cashReceiptAmounts()
    ShopRuntimeConfigManager.payeeBill()
}
