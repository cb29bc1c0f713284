/*
 * Holds an order revision with the remaining amount kept as text, and rejects any instance whose
 * values fail the checks below.
 */
package com.selvero.xyxpos.core.data.payment

import java.math.BigDecimal

data class OrderPaymentMutationSnapshot(
    val orderRevision: Int,
    val canonicalRemainingAmount: String
) {
    init {
        require(orderRevision >= 0) {
            "支付屏障订单版本无效"
        }
        require(canonicalRemainingAmount == canonicalRemainingAmount.trim()) {
            "支付屏障金额格式无效"
        }
        // A parse failure becomes null, so it fails the require below; "-0.01" parses but fails
        // the sign check.
        val amount = runCatching { BigDecimal(canonicalRemainingAmount) }.getOrNull()
        require(amount != null && amount.signum() >= 0) {
            "支付屏障金额无效"
        }
    }
}
