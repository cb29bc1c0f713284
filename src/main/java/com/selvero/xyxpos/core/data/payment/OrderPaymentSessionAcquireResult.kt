/*
 * Outcome of an acquire attempt, where holder and expiry are optional.
 */
package com.selvero.xyxpos.core.data.payment

data class OrderPaymentSessionAcquireResult(
    val granted: Boolean,
    val holderSn: String? = null,
    val expiresAtMillis: Long? = null,
    val failure: OrderPaymentSessionAcquireFailure? = null
) {
    init {
        // A granted result must have no failure and a denied one must have one; a mismatch throws.
        require(granted == (failure == null)) {
            "支付租约裁决的授权状态与失败原因不一致"
        }
    }
}
