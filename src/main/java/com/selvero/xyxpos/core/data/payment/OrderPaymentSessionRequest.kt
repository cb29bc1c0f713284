/*
 * Holds a payment request frozen against an order snapshot, and its constructor rejects any
 * inconsistent value. Both decimal amounts must be positive canonical strings. Each must convert
 * to its stated minor-unit count under the frozen scale and calculation.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import java.math.BigDecimal

data class OrderPaymentSessionRequest(
    val frozenOrder: OrderPaymentMutationSnapshot,
    val requestedAmount: String,
    val amountMode: OrderPaymentRequestAmountMode,
    val currencyScale: Int,
    val currencyCalculation: ShopCurrencyCalculation,
    val requestedMinorUnit: Long,
    val remainingMinorUnit: Long
) {
    init {
        require(requestedAmount == requestedAmount.trim()) { "支付租约请求金额格式无效" }
        val requested = runCatching { BigDecimal(requestedAmount) }.getOrNull()
        require(requested != null && requested.signum() > 0) { "支付租约请求金额必须大于零" }
        // Canonical means no trailing zeros and no exponent: "12.50" and "1E+1" fail, while "12.5"
        // and "10" pass.
        require(requested.stripTrailingZeros().toPlainString() == requestedAmount) {
            "支付租约请求金额不是规范十进制"
        }
        val remaining = BigDecimal(frozenOrder.canonicalRemainingAmount)
        require(remaining.signum() > 0) { "订单没有可支付的剩余金额" }
        require(remaining.stripTrailingZeros().toPlainString() == frozenOrder.canonicalRemainingAmount) {
            "支付租约冻结剩余金额不是规范十进制"
        }
        require(currencyScale in 0..3) { "支付租约冻结货币精度无效" }
        require(requestedMinorUnit > 0L && remainingMinorUnit > 0L) { "支付租约冻结最小货币单位无效" }
        // Each minor-unit field is recomputed from its decimal string and must match exactly, so
        // the two forms cannot disagree.
        require(CoreMoneyFormatter.toMinorUnit(requested, currencyScale, currencyCalculation) == requestedMinorUnit) {
            "支付租约请求金额与冻结最小货币单位不一致"
        }
        require(CoreMoneyFormatter.toMinorUnit(remaining, currencyScale, currencyCalculation) == remainingMinorUnit) {
            "支付租约剩余应付与冻结最小货币单位不一致"
        }
        // In any other mode, the request may exceed the remaining amount.
        if (amountMode == OrderPaymentRequestAmountMode.WITHIN_REMAINING) {
            require(requestedMinorUnit <= remainingMinorUnit) { "本次支付金额超过冻结剩余应付" }
        }
    }

    /**
     * This parse cannot fail, because init has already accepted the string.
     */
    fun requestedAmountDecimal(): BigDecimal = BigDecimal(requestedAmount)
}
