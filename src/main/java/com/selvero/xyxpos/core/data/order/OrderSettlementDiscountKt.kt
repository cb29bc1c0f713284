/*
 * Rebuilds the settlement discount stored on an order. A missing or unrecognised discountType name
 * becomes NONE and yields the empty default. Otherwise a null value reads as zero, and the label
 * depends on the type.
 */
@file:JvmName("OrderSettlementDiscountKt")

package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

fun OrderInfoEntity.recordedSettlementDiscount(): OrderSettlementDiscount {
    val type = discountType
        ?.let { runCatching { OrderSettlementDiscountType.valueOf(it) }.getOrNull() }
        ?: OrderSettlementDiscountType.NONE
    if (type == OrderSettlementDiscountType.NONE) return OrderSettlementDiscount()
    val value = discountValue ?: BigDecimal.ZERO
    val label = when (type) {
        OrderSettlementDiscountType.FREE -> "Free Order"
        OrderSettlementDiscountType.PERCENTAGE,
        OrderSettlementDiscountType.FIXED_AMOUNT -> "手动折扣"
        OrderSettlementDiscountType.NONE -> null
    }
    return OrderSettlementDiscount(type, value, label, reason)
}
