/*
 * Checks whether amounts recorded on an order differ from the displayed settlement summary by
 * pairing each stored field with its summary counterpart.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.data.order.discountedGoodsAmount
import java.math.BigDecimal

/**
 * 判断主单上已记录的金额是否与当前显示的结算摘要不一致；未记录的金额不参与比较。
 */
fun hasRecordedOrderAmountChanges(
    order: OrderInfoEntity,
    displayed: OrderSettlementSummary?
): Boolean {
    // With no summary shown, any recorded pay amount counts as a change.
    if (displayed == null) return order.payAmount != null

    // compareTo ignores scale, so 1.0 and 1.00 count as equal, and a null recorded field never
    // counts as a change.
    return sequenceOf(
        order.payAmount to displayed.totalDueAmount,
        order.totalAmount to displayed.originalAmount,
        order.discountAmount to displayed.discountedGoodsAmount,
        order.discountDiffAmount to displayed.orderDiscountAmount,
        order.goodsIncome to displayed.discountedAmount,
        order.serviceFee to displayed.serviceFeeAmount,
        order.additionalFee to displayed.additionalFeeAmount,
        order.taxAmount to displayed.taxAmount,
        order.eraseAmount to displayed.eraseAmount
    ).any { (recorded: BigDecimal?, current) ->
        recorded != null && recorded.compareTo(current) != 0
    }
}
