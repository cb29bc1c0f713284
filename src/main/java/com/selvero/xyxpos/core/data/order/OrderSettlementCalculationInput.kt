/*
 * Bundles what a settlement calculation reads: goods items, diner count, discount, payments
 * already received, shop config, selected erase config id, order type and manual additional fee
 * amounts.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

/**
 * Only items is required; every other field defaults to zero, empty or null.
 */
data class OrderSettlementCalculationInput(
    val items: List<OrderGoodsItemEntity>,
    val dinerCount: Int = 0,
    val discount: OrderSettlementDiscount = OrderSettlementDiscount(),
    val receivedPayments: List<OrderSettlementPaymentLine> = emptyList(),
    val config: OrderSettlementConfig = OrderSettlementConfig(),
    val selectedEraseConfigId: Long? = null,
    val orderType: String? = null,
    val manualAdditionalFeeAmounts: Map<Long, BigDecimal> = emptyMap()
)
