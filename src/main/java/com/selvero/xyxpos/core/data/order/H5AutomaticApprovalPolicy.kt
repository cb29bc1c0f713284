/*
 * Decides whether an H5 order may be reviewed and, when the flow has auto-receiving on, approved
 * automatically. canReview checks that order, detail and flow belong to the given shop and order,
 * then hands BEFORE-pay orders to H5ApprovalPaymentPolicy.canPass.
 */
package com.selvero.xyxpos.core.data.order

internal object H5AutomaticApprovalPolicy {
    fun shouldApprove(
        order: OrderInfoEntity,
        detail: OrderInfoDetailEntity,
        flow: OrderFlowConfigEntity?,
        payments: List<OrderPaymentEntity>,
        shopId: Long
    ): Boolean = flow?.autoReceiving == true && canReview(order, detail, flow, payments, shopId)

    internal fun canReview(
        order: OrderInfoEntity,
        detail: OrderInfoDetailEntity,
        flow: OrderFlowConfigEntity?,
        payments: List<OrderPaymentEntity>,
        shopId: Long
    ): Boolean {
        val id = order.id ?: return false
        // Any mismatch rejects: the flow is keyed by the order id, the detail must come from a
        // backend H5 source still at INIT, and terminal orders are never reviewed.
        if (
            order.deptId != shopId ||
                detail.deptId != shopId ||
                detail.orderId != id ||
                flow == null ||
                flow.deptId != shopId ||
                flow.id != id ||
                !OrderApprovalTimePolicy.isBackendH5(detail.source, detail.sourceSn) ||
                detail.approveStatus != "INIT" ||
                OrderLifecycleStatus.fromStorageValue(order.orderStatus).isTerminal()
        ) return false
        val payModel = flow.payModel
        val receptionPay = order.receptionPay == true
        // Example: a null pay model without reception pay returns false; BEFORE runs the payment
        // check; AFTER returns true without one.
        if (payModel != "AFTER" && !receptionPay) {
            if (payModel != "BEFORE") return false
            return H5ApprovalPaymentPolicy.canPass(order, flow, payments)
        }
        // Configured after-payment, or a reception-pay order, needs no prepayment check.
        return true
    }
}
