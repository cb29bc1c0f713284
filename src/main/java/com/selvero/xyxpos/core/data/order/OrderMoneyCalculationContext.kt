/*
 * Keeps one order's decimal places and currency calculation together, so all money arithmetic for
 * that order uses the same scale and rounding. The round, subtract and minor-unit methods pass
 * both values to CoreMoneyFormatter. The sum, multiply and proportion methods work exactly and
 * then scale the result once with calculation.roundingMode. Instances come from fromOrder, which
 * uses the order's stored settings, or from current, which uses the global formatter settings.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import java.math.BigDecimal

/** 订单领域计算上下文：一笔订单的精度和币种计算由同一个事实来源驱动。 */
data class OrderMoneyCalculationContext(
    val decimalPlaces: Int,
    val calculation: ShopCurrencyCalculation,
) {
    init {
        // Precision outside 0..3, such as 4, throws IllegalArgumentException at construction, so
        // every method can rely on a scale from 0 to 3.
        require(decimalPlaces in 0..3) { "订单金额精度必须在 0 到 3 位之间" }
    }

    /** 摘要统计和汇总口径必须使用订单自身精度，不能混入当前全局精度。 */
    fun round(amount: BigDecimal): BigDecimal = CoreMoneyFormatter.round(amount, decimalPlaces, calculation)

    /** 累加后按订单精度重新规范结果。 */
    fun sum(vararg amounts: BigDecimal): BigDecimal = sum(amounts.asIterable())

    /** 批量累计只在最终结果重新规范一次，避免循环内重复创建规范化对象。 */
    fun sum(amounts: Iterable<BigDecimal>): BigDecimal {
        var total = BigDecimal.ZERO
        amounts.forEach { amount -> total = total.add(amount) }
        // If the input is empty, the result is zero at the order scale, for example 0.00 for two
        // places.
        return total.setScale(decimalPlaces, calculation.roundingMode)
    }

    /** 单价乘数量在订单精度下形成展示和实收之间的唯一金额口径。 */
    fun multiply(amount: BigDecimal, multiplier: BigDecimal): BigDecimal =
        amount.multiply(multiplier).setScale(decimalPlaces, calculation.roundingMode)

    /** 精确累加后只按订单精度规范一次，不走币种四舍五入。 */
    fun sumDecimals(amounts: Iterable<BigDecimal>): BigDecimal {
        var total = BigDecimal.ZERO
        amounts.forEach { amount -> total = total.add(amount) }
        return total.setScale(decimalPlaces, calculation.roundingMode)
    }

    /** 优惠后摘要必须在订单精度下规范结果。 */
    fun subtract(amount: BigDecimal, deduction: BigDecimal): BigDecimal =
        CoreMoneyFormatter.subtractRounded(amount, deduction, decimalPlaces, calculation)

    /** 各项乘积精确累加，最终结果按订单精度规范一次。 */
    fun sumProducts(vararg terms: Pair<BigDecimal, BigDecimal>): BigDecimal {
        var total = BigDecimal.ZERO
        terms.forEach { (price, quantity) -> total = total.add(price.multiply(quantity)) }
        // Products are added unrounded and only the total is scaled. At two places, 0.333 × 3 adds
        // 0.999 before the single rounding step.
        return total.setScale(decimalPlaces, calculation.roundingMode)
    }

    /** 按 numerator/denominator 比例拆分金额；分母非正时返回零。 */
    fun proportion(amount: BigDecimal, numerator: BigDecimal, denominator: BigDecimal): BigDecimal {
        // A zero or negative denominator returns a scaled zero, so divide never sees a zero
        // divisor.
        if (denominator.signum() <= 0) return BigDecimal.ZERO.setScale(decimalPlaces)
        // Multiplying before dividing keeps precision. For example, 10 × 1 / 3 at two places gives
        // 3.33 or 3.34, depending on roundingMode.
        return amount.multiply(numerator).divide(denominator, decimalPlaces, calculation.roundingMode)
    }

    /** 最小币种单位换算也由订单精度决定。 */
    fun toMinorUnit(amount: BigDecimal): Long = CoreMoneyFormatter.toMinorUnit(amount, decimalPlaces, calculation)

    /**
     * Converts a Long count back using the same precision and calculation that toMinorUnit
     * receives, so both directions use one scale.
     */
    fun fromMinorUnit(amount: Long): BigDecimal = CoreMoneyFormatter.fromMinorUnit(amount, decimalPlaces, calculation)

    companion object {
        // Uses the order's stored currencyPoint, so the order keeps its own scale. A stored value
        // outside 0..3 makes construction throw.
        fun fromOrder(order: OrderInfoEntity): OrderMoneyCalculationContext = OrderMoneyCalculationContext(
            decimalPlaces = order.currencyPoint,
            calculation = ShopCurrencyCalculation.resolve(order.currencyCalculation),
        )

        // Reads the global formatter settings each time it is called, so two calls can return
        // different contexts if those settings change.
        fun current(): OrderMoneyCalculationContext = OrderMoneyCalculationContext(
            decimalPlaces = CoreMoneyFormatter.decimalPlaces(),
            calculation = CoreMoneyFormatter.currencyCalculation(),
        )
    }
}
