/*
 * Saves the order's settlement discount through OrderUtil.saveOrderDiscount, combining fixed
 * payment and fee inputs with three shared states.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.util.OrderUtil

import java.math.BigDecimal

internal class OrderDetailDiscountSave(
    private val orderId: Long,
    private val settlementReceivedPayments: List<OrderSettlementPaymentLine>,
    private val amounts: Map<Long, BigDecimal>,
    private val activeSettlementDiscount: MutableState<OrderSettlementDiscount>,
    private val runtimeSettlementDinerCount: MutableState<Int>,
    private val selectedEraseConfigId: MutableState<Long?>
) {
    /**
     * The MutableState values are read when invoke runs, not at construction, so the discount,
     * diner count and selected erase config are whatever the states hold at that moment; the
     * Boolean from OrderUtil is returned unchanged.
     */
    suspend operator fun invoke(): Boolean {
        return OrderUtil.saveOrderDiscount(
            orderId = orderId,
            discount = activeSettlementDiscount.value,
            dinerCount = runtimeSettlementDinerCount.value,
            receivedPayments = settlementReceivedPayments,
            selectedEraseConfigId = selectedEraseConfigId.value,
            manualAdditionalFeeAmounts = amounts
        )
    }
}
