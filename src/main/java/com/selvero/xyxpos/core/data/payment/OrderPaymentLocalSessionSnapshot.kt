/*
 * Holds one order's payment session on this device and checks it on construction, so an invalid
 * instance cannot be built. Once the phase is COMMITTING or CONSUMED, both the commit payment ID
 * and the commit input must be present. They must also agree with this session's ID, frozen
 * request, order ID and payment ID. In every other phase the commit input must be null.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.order.OrderPaymentCommitInput

data class OrderPaymentLocalSessionSnapshot(
    val shopId: Long,
    val orderId: Long,
    val sessionId: String,
    val phase: OrderPaymentLocalSessionPhase,
    val version: Long,
    val paymentRequest: OrderPaymentSessionRequest,
    val commitPaymentId: Long? = null,
    val paymentCommitInput: OrderPaymentCommitInput? = null,
) {
    init {
        require(shopId > 0L) { "支付会话缺少有效店铺 ID" }
        require(orderId > 0L) { "支付会话缺少有效订单 ID" }
        require(sessionId.isNotBlank()) { "支付会话 ID 不能为空" }
        require(version > 0L) { "支付会话版本必须大于零" }
        // A commit payment ID may be present in any phase, but when set it must be positive.
        require(commitPaymentId == null || commitPaymentId > 0L) { "支付会话提交支付 ID 无效" }
        if (phase in setOf(OrderPaymentLocalSessionPhase.COMMITTING, OrderPaymentLocalSessionPhase.CONSUMED)) {
            val localCommitPaymentId = requireNotNull(commitPaymentId) {
                "提交中或已消费会话必须冻结支付 ID"
            }
            val command = requireNotNull(paymentCommitInput) {
                "提交中或已消费会话必须冻结权威支付命令"
            }
            require(command.sessionId == sessionId) { "支付命令会话与本机会话不一致" }
            require(command.paymentRequest == paymentRequest) { "支付命令冻结请求不一致" }
            require(command.payment.orderId == orderId) { "支付命令订单与本机会话不一致" }
            require(command.payment.paymentId == localCommitPaymentId) { "支付命令支付 ID 不一致" }
        } else {
            // A commit payment ID without a command is still accepted here; only the command
            // itself is barred before committing.
            require(paymentCommitInput == null) { "未提交会话不能携带权威支付命令" }
        }
    }
}
