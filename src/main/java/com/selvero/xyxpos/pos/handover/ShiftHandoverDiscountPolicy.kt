/*
 * Computes a rounded, non-negative discount total for a handover order. The extension reads three
 * amounts from the order entity and passes them to the calculator, which accepts nullable values
 * and can also be called directly.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import java.math.BigDecimal
import kotlin.ranges.coerceAtLeast

/**
 * 交接班订单优惠金额口径：
 * - totalAmount：原始商品总额
 * - discountAmount：优惠后商品总额
 * - discountDiffAmount：订单整单优惠金额
 *
 * 优惠总金额 = （原总额 - 优惠后商品总额） + 订单整单优惠金额，各部分不小于 0。
 */
internal fun OrderInfoEntity.shiftHandoverOrderDiscountAmount(): BigDecimal {
    return calculateShiftHandoverOrderDiscountAmount(
        originalGoodsAmount = totalAmount,
        discountedGoodsAmount = discountAmount,
        orderDiscountAmount = discountDiffAmount,
    )
}

internal fun calculateShiftHandoverOrderDiscountAmount(
    originalGoodsAmount: BigDecimal?,
    discountedGoodsAmount: BigDecimal?,
    orderDiscountAmount: BigDecimal?,
): BigDecimal {
    // If either goods amount is null or negative, the goods part is zero. For example, original
    // 100 and discounted 80 give 20, while discounted 120 is clamped to 0.
    val discountedGoods = originalGoodsAmount
        ?.takeIf { it >= BigDecimal.ZERO }
        ?.let { original ->
            discountedGoodsAmount
                ?.takeIf { it >= BigDecimal.ZERO }
                ?.let { discounted ->
                    (original - discounted).coerceAtLeast(BigDecimal.ZERO)
                }
        } ?: BigDecimal.ZERO
    // The order-level discount is clamped at zero before it is added, and CoreMoneyFormatter then
    // rounds the sum.
    return CoreMoneyFormatter.round(
        discountedGoods + (orderDiscountAmount?.coerceAtLeast(BigDecimal.ZERO) ?: BigDecimal.ZERO)
    )
}
