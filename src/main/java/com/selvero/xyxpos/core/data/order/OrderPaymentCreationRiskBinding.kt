/*
 * Holds a creation request ID and fingerprint; init rejects untrimmed IDs and any fingerprint that
 * is not exactly 64 lowercase hex characters.
 */
package com.selvero.xyxpos.core.data.order

data class OrderPaymentCreationRiskBinding(
    val clientRequestId: String,
    val requestFingerprint: String,
) {
    init {
        require(clientRequestId.isNotBlank() && clientRequestId == clientRequestId.trim()) {
            "支付提交缺少规范的创建请求 ID"
        }
        require(Regex("[0-9a-f]{64}").matches(requestFingerprint)) {
            "支付提交创建请求摘要无效"
        }
    }
}
