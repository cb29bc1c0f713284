/*
 * Groups the shop settings a settlement reads: additional, service and tax fee lists, erase
 * configs, general and shop pay channels, and whether product prices already include tax.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeEntity
import com.selvero.xyxpos.core.data.shop.ShopEraseConfigEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopServiceFeeEntity
import com.selvero.xyxpos.core.data.shop.ShopTaxFeeEntity

/**
 * Every list defaults to empty and productPricesIncludeTax to false, so a no-argument instance,
 * which OrderSettlementCalculationInput uses by default, holds no fees, channels or erase configs.
 */
data class OrderSettlementConfig(
    val additionalFees: List<ShopAdditionalFeeEntity> = emptyList(),
    val eraseConfigs: List<ShopEraseConfigEntity> = emptyList(),
    val payChannels: List<PayChannelEntity> = emptyList(),
    val shopPayChannels: List<ShopPayChannelEntity> = emptyList(),
    val serviceFees: List<ShopServiceFeeEntity> = emptyList(),
    val taxFees: List<ShopTaxFeeEntity> = emptyList(),
    val productPricesIncludeTax: Boolean = false
)
