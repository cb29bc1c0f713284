/*
 * Holds one order's settlement figures as an immutable value: item count and totals, item and
 * order discounts, service, additional and tax fees, erase and received amounts, plus bill and
 * received line lists and tax and additional fee breakdowns keyed by Long ids.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

/**
 * When money is omitted, OrderMoneyCalculationContext.current() is called at construction; copy()
 * keeps the existing value.
 */
data class OrderSettlementSummary(
    val orderedItemCount: Int,
    val orderedItemAmount: BigDecimal,
    val originalAmount: BigDecimal,
    val itemDiscountAmount: BigDecimal,
    val orderDiscountAmount: BigDecimal,
    val discountAmount: BigDecimal,
    val discountedAmount: BigDecimal,
    val serviceFeeAmount: BigDecimal,
    val additionalFeeAmount: BigDecimal,
    val taxAmount: BigDecimal,
    val amountBeforeErase: BigDecimal,
    val eraseAmount: BigDecimal,
    val totalDueAmount: BigDecimal,
    val receivedAmount: BigDecimal,
    val remainingAmount: BigDecimal,
    val billRows: List<OrderSettlementFeeLine>,
    val receivedRows: List<OrderSettlementPaymentLine>,
    val taxFeeDetails: Map<Long, Pair<String, BigDecimal>> = emptyMap(),
    val additionalFeeDetails: Map<Long, Pair<String, BigDecimal>> = emptyMap(),
    val money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current(),
)
