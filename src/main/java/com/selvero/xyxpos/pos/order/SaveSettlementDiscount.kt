/*
 * Forwards a settlement discount to OrderUtil.saveOrderDiscount and returns its Boolean result.
 * The diner count and manual fee amounts are read from their states at call time.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.util.OrderUtil
import java.math.BigDecimal

internal suspend fun saveSettlementDiscount(
    discountOrderId: Long,
    discount: OrderSettlementDiscount,
    settlementReceivedPayments: List<OrderSettlementPaymentLine>,
    eraseConfigId: Long?,
    runtimeSettlementDinerCount: MutableState<Int>,
    manualAdditionalFeeAmounts: MutableState<Map<Long, BigDecimal>>
): Boolean {
    // Arguments are positional, so their order must match saveOrderDiscount's parameters, with the
    // diner count placed between the discount and the received payments.
    return OrderUtil.saveOrderDiscount(
        discountOrderId,
        discount,
        runtimeSettlementDinerCount.value,
        settlementReceivedPayments,
        eraseConfigId,
        manualAdditionalFeeAmounts.value
    )
}
