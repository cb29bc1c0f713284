package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.util.OrderUtil
import java.math.BigDecimal

/**
 * Saves the manual additional-fee amounts with the order's settlement inputs; discount, diner
 * count and erase config are read from their states at call time.
 */
internal suspend fun saveAdditionalFees(
    orderId: Long,
    settlementReceivedPayments: List<OrderSettlementPaymentLine>,
    amounts: Map<Long, BigDecimal>,
    activeSettlementDiscountState: MutableState<OrderSettlementDiscount>,
    runtimeSettlementDinerCountState: MutableState<Int>,
    selectedEraseConfigIdState: MutableState<Long?>,
): Boolean = OrderUtil.saveOrderDiscount(
    orderId = orderId,
    discount = activeSettlementDiscountState.value,
    dinerCount = runtimeSettlementDinerCountState.value,
    receivedPayments = settlementReceivedPayments,
    selectedEraseConfigId = selectedEraseConfigIdState.value,
    manualAdditionalFeeAmounts = amounts,
)
