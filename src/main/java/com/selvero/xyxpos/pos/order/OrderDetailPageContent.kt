package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import java.math.BigDecimal

// Settlement summary with every amount at zero and no allocations.
val DEFERRED_ORDER_SETTLEMENT_SUMMARY = OrderSettlementSummary(
    settlementCount = 0,
    actualAmount = BigDecimal.ZERO,
    pointAdjustAmount = BigDecimal.ZERO,
    payableAfterAutoDiscount = BigDecimal.ZERO,
    manualDiscountAmount = BigDecimal.ZERO,
    couponDiscountAmount = BigDecimal.ZERO,
    couponPointDeductionAmount = BigDecimal.ZERO,
    pointDeductionAmount = BigDecimal.ZERO,
    manualRefundAmount = BigDecimal.ZERO,
    couponAmount = BigDecimal.ZERO,
    depositAmount = BigDecimal.ZERO,
    cashAmount = BigDecimal.ZERO,
    balanceAmount = BigDecimal.ZERO,
    couponPoint = BigDecimal.ZERO,
    usedPoints = BigDecimal.ZERO,
    couponAllocations = emptyList(),
    regularAllocations = emptyList()
)

/**
 * Public entry point for the order detail page. It adds no state or layout of its own.
 */
@Composable
fun OrderDetailPageContent(params: OrderDetailPageParams) {
    // Forwards the page parameters unchanged, so all rendering for this page is done by the body
    // composable.
    OrderDetailPageContentBody(params)
}
