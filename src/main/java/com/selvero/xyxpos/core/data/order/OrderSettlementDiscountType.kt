/*
 * Discount kinds; storageValue stores NONE as null and every other kind by its name.
 */
package com.selvero.xyxpos.core.data.order

enum class OrderSettlementDiscountType {
    NONE,
    PERCENTAGE,
    FIXED_AMOUNT,
    FREE;

    val storageValue: String? get() = if (this == NONE) null else name
}
