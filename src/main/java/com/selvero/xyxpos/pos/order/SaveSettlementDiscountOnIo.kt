/*
 * Suspends the caller while saveSettlementDiscount runs on the IO dispatcher, then returns its
 * Boolean result unchanged.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 IO 线程保存折扣调整。
 */
internal suspend fun saveSettlementDiscountOnIo(
    discountOrderId: Long,
    discount: OrderSettlementDiscount,
    settlementReceivedPayments: List<OrderSettlementPaymentLine>,
    eraseConfigId: Long?,
    runtimeSettlementDinerCount: MutableState<Int>,
    manualAdditionalFeeAmounts: MutableState<Map<Long, BigDecimal>>
): Boolean {
    // The MutableState objects are passed on as they are, so their values are read on the IO
    // thread when saveSettlementDiscount runs, not when this function is entered.
    return withContext(Dispatchers.IO) {
        saveSettlementDiscount(
            discountOrderId = discountOrderId,
            discount = discount,
            settlementReceivedPayments = settlementReceivedPayments,
            eraseConfigId = eraseConfigId,
            runtimeSettlementDinerCount = runtimeSettlementDinerCount,
            manualAdditionalFeeAmounts = manualAdditionalFeeAmounts
        )
    }
}
