/*
 * Decides between a stored first-confirmation record and a new candidate, and defines the field
 * rules applied before resolving, before encoding and after decoding. The stored record is kept
 * when its identity, numeric amount and frozen currency rule all match the candidate. payTime,
 * source and actor are not compared, so a later confirmation that differs only in those fields
 * still returns the stored record.
 */
@file:JvmName("CompletedPaymentLocalConfirmationStoreKt")

package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.util.CoreMoneyFormatter

fun resolveCompletedPaymentLocalConfirmation(
    existing: CompletedPaymentLocalConfirmation?,
    candidate: CompletedPaymentLocalConfirmation
): CompletedPaymentLocalConfirmation {
    candidate.requireValidCompletedPaymentLocalConfirmation()
    // With no stored record, the already validated candidate becomes the effective one.
    if (existing == null) return candidate

    existing.requireValidCompletedPaymentLocalConfirmation()
    require(
        existing.shopId == candidate.shopId &&
            existing.orderId == candidate.orderId &&
            existing.paymentId == candidate.paymentId
    ) {
        "支付首次确认标记身份冲突"
    }
    // Amounts are compared numerically with compareTo, which ignores scale, so "1.5" equals
    // "1.50".
    require(
        existing.canonicalAmount.toBigDecimal().compareTo(candidate.canonicalAmount.toBigDecimal()) == 0
    ) {
        "支付首次确认标记金额冲突"
    }
    require(
        existing.currencyScale == candidate.currencyScale &&
            existing.currencyCalculation == candidate.currencyCalculation &&
            existing.amountMinorUnit == candidate.amountMinorUnit
    ) { "支付首次确认标记冻结币种规则冲突" }
    return existing
}

internal fun CompletedPaymentLocalConfirmation.requireValidCompletedPaymentLocalConfirmation() {
    require(shopId > 0L && orderId > 0L && paymentId > 0L) {
        "支付首次确认标记缺少店铺、订单或支付身份"
    }
    // Rejects leading or trailing whitespace.
    require(canonicalAmount == canonicalAmount.trim()) { "支付首次确认金额格式无效" }
    val amount = requireNotNull(canonicalAmount.toBigDecimalOrNull()) { "支付首次确认金额必须大于零" }
    require(amount.signum() > 0) { "支付首次确认金额必须大于零" }
    // The amount must already be in stripped plain form. For example, "12.5" and "10" pass, while
    // "12.50" and "1.25E1" fail.
    require(amount.stripTrailingZeros().toPlainString() == canonicalAmount) {
        "支付首次确认金额不是规范十进制"
    }
    require(currencyScale in 0..3 && amountMinorUnit > 0L) { "支付首次确认冻结币种规则无效" }
    // amountMinorUnit must equal what CoreMoneyFormatter produces for this amount, scale and
    // calculation, which ties the three frozen fields together.
    require(
        CoreMoneyFormatter.toMinorUnit(
            amount = amount,
            scale = currencyScale,
            calculation = currencyCalculation
        ) == amountMinorUnit
    ) { "支付首次确认金额与冻结最小货币单位不一致" }
    require(payTime.isNotBlank()) { "支付首次确认时间不能为空" }
    require(actor.isNotBlank()) { "支付首次确认操作人不能为空" }
}
