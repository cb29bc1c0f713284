/*
 * Checks at construction that a request to lift a payment-creation risk hold fits its reason. The
 * reason decides whether a positive remote payment ID is required or forbidden, and whether a
 * trimmed, non-blank evidence reference is required or must be absent. Any other combination makes
 * require throw IllegalArgumentException.
 */
package com.selvero.xyxpos.core.data.payment

data class PaymentCreationRiskHoldClearance(
    val clientRequestId: String,
    val reason: PaymentCreationRiskHoldClearReason,
    val remotePaymentId: Long? = null,
    val evidenceReference: String? = null,
) {
    init {
        // An ID with surrounding spaces, such as " a1", fails even though it is not blank.
        require(clientRequestId.isNotBlank() && clientRequestId == clientRequestId.trim()) {
            "支付风险锁解除缺少规范的客户端请求 ID"
        }
        when (reason) {
            PaymentCreationRiskHoldClearReason.LOCAL_PAYMENT_COMMITTED,
            PaymentCreationRiskHoldClearReason.REMOTE_PAYMENT_CANCELED,
            -> {
                require(remotePaymentId != null && remotePaymentId > 0L) {
                    "支付风险锁解除缺少远端支付强身份"
                }
                require(evidenceReference == null) {
                    "支付终态解除不接受模糊人工证据"
                }
            }
            // Expiry needs both parts, for example remote ID 42 together with a back-office query
            // reference.
            PaymentCreationRiskHoldClearReason.REMOTE_PAYMENT_EXPIRED_VERIFIED -> {
                require(remotePaymentId != null && remotePaymentId > 0L) {
                    "支付过期解除缺少远端支付强身份"
                }
                require(!evidenceReference.isNullOrBlank() && evidenceReference == evidenceReference.trim()) {
                    "支付过期解除缺少后台查单证据"
                }
            }
            // These reasons forbid a remote ID but still need a business response reference.
            PaymentCreationRiskHoldClearReason.CLIENT_REQUEST_FAILED,
            PaymentCreationRiskHoldClearReason.REMOTE_REQUEST_REJECTED,
            -> {
                require(remotePaymentId == null) {
                    "支付创建被拒绝时不能携带远端支付 ID"
                }
                require(!evidenceReference.isNullOrBlank() && evidenceReference == evidenceReference.trim()) {
                    "支付创建被拒绝时缺少业务响应证据"
                }
            }
        }
    }
}
