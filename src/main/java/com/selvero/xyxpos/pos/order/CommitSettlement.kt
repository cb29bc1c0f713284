package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.OrderUtil
import java.math.BigDecimal

internal suspend fun commitSettlement(
    settlementOrderId: Long,
    currentDeskId: Long?,
    database: CoreRoomDatabase,
    settlementSummary: OrderSettlementSummary,
    enteredChangeAmount: BigDecimal?,
    settlementToken: ShopDataScopeToken,
    activeSettlementDiscount: MutableState<OrderSettlementDiscount>,
    manualAdditionalFeeAmounts: MutableState<Map<Long, BigDecimal>>,
    selectedEraseConfigId: MutableState<Long?>
): Boolean {

    // requireTableClear only records whether a desk is present; the desk id itself is not passed.
    // Discount, fees and erase config are read from their states during this call, so later edits
    // do not affect this settlement.
    return OrderUtil.completeOrderSettlement(
        paymentDatabase = database,
        orderId = settlementOrderId,
        requireTableClear = currentDeskId != null,
        settlementSummary = settlementSummary,
        settlementDiscount = activeSettlementDiscount.value,
        manualAdditionalFeeAmounts = manualAdditionalFeeAmounts.value,
        enteredChangeAmount = enteredChangeAmount,
        selectedEraseConfigId = selectedEraseConfigId.value,
        expectedShopToken = settlementToken
    )
}
