/*
 * Validates a payment commit command when it is built: the init block checks command and session
 * IDs, the payment's identity, status, amounts and confirmation data, then applies rules that
 * depend on the fact origin and on the settlement flags. Any failed check throws
 * IllegalArgumentException through require, so an instance that exists has passed every rule.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.payment.OrderPaymentMinorUnitPolicy
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest
import com.selvero.xyxpos.core.data.payment.PayStatus

data class OrderPaymentCommitInput(
    val commandId: String,
    val sessionId: String,
    val paymentRequest: OrderPaymentSessionRequest,
    val factOrigin: OrderPaymentCommitFactOrigin,
    val creationRiskBinding: OrderPaymentCreationRiskBinding?,
    val payment: PendingOrderPayment,
    val finalizeSettlement: Boolean = false,
    val requireTableClear: Boolean = false,
) {
    init {
        // The trim comparison rejects IDs with leading or trailing whitespace, so " cmd1" fails
        // even though it is not blank.
        require(commandId.isNotBlank() && commandId == commandId.trim()) {
            "支付提交缺少规范的命令 ID"
        }
        require(sessionId.isNotBlank() && sessionId == sessionId.trim()) {
            "支付提交缺少规范的会话 ID"
        }
        require(payment.orderId > 0 && payment.paymentId > 0) {
            "支付提交缺少订单或支付强身份"
        }
        require(payment.transactionRecordId > 0 && payment.transactionId.isNotBlank()) {
            "支付提交缺少稳定交易流水身份"
        }
        require(payment.paymentMethodId > 0) {
            "支付提交缺少有效支付方式"
        }
        require(payment.payStatus == PayStatus.PAID) {
            "支付提交只接受已确认到账事实"
        }
        require(payment.createdAt.isNotBlank()) {
            "支付提交缺少首次确认时间"
        }
        require(payment.confirmedBy.isNotBlank()) {
            "支付提交缺少首次确认操作人"
        }
        // The payment amount must be above zero, while change may be zero.
        require(payment.amount.signum() > 0) { "支付提交金额无效" }
        require(payment.changeAmount.signum() >= 0) { "支付找零金额无效" }
        require(OrderPaymentMinorUnitPolicy.amountsMatch(payment.amount, paymentRequest)) {
            "支付提交金额与租约冻结最小货币单位不一致"
        }
        // Remote-confirmed facts need no extra checks here, but offline facts must carry no risk
        // binding and must have a paymentNo; a null paymentNo fails because null == true is false.
        when (factOrigin) {
            OrderPaymentCommitFactOrigin.REMOTE_CONFIRMED -> Unit
            OrderPaymentCommitFactOrigin.OFFLINE_CONFIRMED -> {
                require(creationRiskBinding == null) {
                    "离线支付不能携带远端创建风险锁绑定"
                }
                require(payment.paymentNo?.isNotBlank() == true) {
                    "离线支付缺少稳定本地支付编号"
                }
            }
        }
        // Only one flag pair is rejected: requireTableClear true with finalizeSettlement false.
        require(finalizeSettlement || !requireTableClear) {
            "未完成结算的支付命令不能要求清台"
        }
    }
}
