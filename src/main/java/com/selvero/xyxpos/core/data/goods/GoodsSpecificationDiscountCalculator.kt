/*
 * Picks the discount status and rate for a specification, each falling back to the goods value,
 * then prices them through GoodsDiscountPriceCalculator.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import java.math.BigDecimal

/**
 * 规格折扣字段有值时优先使用，为空的字段继承商品折扣。
 */
internal object GoodsSpecificationDiscountCalculator {
    fun calculate(
        originalPrice: BigDecimal,
        specificationDiscountStatus: Boolean?,
        specificationDiscountRate: Int?,
        goodsDiscountStatus: Boolean?,
        goodsDiscountRate: Int?,
        money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current(),
    ): GoodsDiscountPrice {
        // Each field resolves to the specification value when non-null, else the goods value:
        // specification status null and rate 80, with goods status true and rate 90, gives status
        // true and rate 80.
        val specificationOverride = specificationDiscountStatus != null || specificationDiscountRate != null
        val status = if (specificationOverride && specificationDiscountStatus != null) specificationDiscountStatus else goodsDiscountStatus
        val rate = if (specificationOverride && specificationDiscountRate != null) specificationDiscountRate else goodsDiscountRate
        return GoodsDiscountPriceCalculator.calculate(originalPrice, status, rate, money)
    }
}
