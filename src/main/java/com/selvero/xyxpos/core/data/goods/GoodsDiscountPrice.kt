/*
 * Holds a price before and after discount, the amount taken off, and the applied rate.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

data class GoodsDiscountPrice(
    val originalPrice: BigDecimal,
    val discountedPrice: BigDecimal,
    val discountAmount: BigDecimal,
    val discountRate: Int?,
    val isDiscounted: Boolean
)
