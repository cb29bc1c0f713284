/*
 * Holds one order's payment lease state within a shop, and its init block rejects any inconsistent
 * combination at construction, including through copy().
 */
package com.selvero.xyxpos.sync.payment

import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest

internal data class OrderPaymentSessionLeaseState(
    val shopId: Long,
    val orderId: Long,
    val version: Long,
    val updatedAtMillis: Long,
    val lease: OrderPaymentSessionLease?,
    val riskHold: OrderPaymentCreationRiskHold? = null,
    val lastReleaseReceipt: OrderPaymentSessionReleaseReceipt? = null,
    val lastRiskHoldClearReceipt: OrderPaymentRiskHoldClearReceipt? = null,
    val paymentRequest: OrderPaymentSessionRequest? = null
) {
    init {
        require(shopId > 0L) { "支付租约状态缺少有效店铺 ID" }
        require(orderId > 0L) { "支付租约状态缺少有效订单 ID" }
        require(version >= 0L) { "支付租约状态版本不能小于零" }
        require(updatedAtMillis >= 0L) { "支付租约状态更新时间不能小于零" }
        // A live lease cannot coexist with a release receipt, so a copy that sets a lease must
        // also null lastReleaseReceipt.
        require(lease == null || lastReleaseReceipt == null) {
            "有效支付租约不能同时携带旧释放回执"
        }
        // The same pairing rule applies to riskHold and lastRiskHoldClearReceipt.
        require(riskHold == null || lastRiskHoldClearReceipt == null) {
            "有效支付风险锁不能同时携带旧解除回执"
        }
        // paymentRequest may be null only when both lease and riskHold are null.
        require(paymentRequest != null || (lease == null && riskHold == null)) {
            "有效支付租约或风险锁缺少冻结支付请求"
        }
    }
}
