/*
 * Computes the submit-time settlement summary by appending the draft's package items, converted to
 * settlement goods items, to its plain items and passing them with the mode's order type and
 * settings to the shared calculator.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.order.OrderSettlementCalculationInput
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculator
import com.selvero.xyxpos.core.data.order.OrderSettlementConfig
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.selforder.bean.SelfOrderMode

/**
 * The second input argument is passed positionally and is always 1.
 */
internal fun calculateSubmitOrderSummary(
    draft: SelfOrderDraft,
    settlementConfig: OrderSettlementConfig,
    mode: SelfOrderMode
): OrderSettlementSummary =
    OrderSettlementCalculator.calculate(
        OrderSettlementCalculationInput(
            items = draft.items + OrderUtil.packageItemsToSettlementGoodsItems(draft.packageItems),
            1,
            orderType = mode.orderType.apiValue,
            config = settlementConfig
        )
    )
