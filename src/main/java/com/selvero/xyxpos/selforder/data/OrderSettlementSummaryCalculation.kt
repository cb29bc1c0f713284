/*
 * Computes settlement totals for a draft by joining its plain items with its package items, which
 * OrderUtil turns into settlement goods items. The joined list goes to OrderSettlementCalculator
 * together with the shop's settlement config and the mode's order type api value.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.order.OrderSettlementCalculationInput
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculator
import com.selvero.xyxpos.core.data.order.OrderSettlementConfig
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.selforder.bean.SelfOrderMode

internal fun calculateOrderSettlementSummary(
    draft: SelfOrderDraft,
    settlementConfig: OrderSettlementConfig,
    mode: SelfOrderMode
): OrderSettlementSummary {
    return OrderSettlementCalculator.calculate(
        OrderSettlementCalculationInput(
            draft.items + OrderUtil.packageItemsToSettlementGoodsItems(draft.packageItems),
            1,
            config = settlementConfig,
            orderType = mode.orderType.apiValue
        )
    )
}
