/*
 * Derives a goods amount from a settlement summary and copies the summary's figures onto an
 * OrderInfoEntity; JvmName fixes the class name Java callers see.
 */
@file:JvmName("OrderSettlementSummaryKt")

package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

/**
 * Clamped at zero: original 50 with item discount 60 yields 0, not -10.
 */
val OrderSettlementSummary.discountedGoodsAmount: BigDecimal
    get() = (originalAmount - itemDiscountAmount).max(BigDecimal.ZERO)

// Writes the recalculated settlement amounts back onto the order and marks its amounts as settled.
fun OrderSettlementSummary.applyCorrectedPricing(order: OrderInfoEntity): OrderInfoEntity = order.copy(
    totalAmount = originalAmount,
    discountAmount = discountedGoodsAmount,
    actualAmount = totalDueAmount,
    eraseAmount = eraseAmount,
    discountDiffAmount = orderDiscountAmount,
    serviceFee = serviceFeeAmount,
    payAmount = totalDueAmount,
    additionalFee = additionalFeeAmount,
    taxAmount = taxAmount,
    goodsIncome = discountedAmount,
    calculate = true,
)
