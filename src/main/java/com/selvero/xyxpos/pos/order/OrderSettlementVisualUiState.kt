/*
 * Derives the settlement layout and payment-control flags from a workflow state. It is a pure
 * mapping with no stored state.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus

internal data class OrderSettlementVisualUiState(
    val useSelectedOrderLayout: Boolean,
    val showPaymentControls: Boolean,
    val paymentControlsEnabled: Boolean,
    val revokePaymentEnabled: Boolean,
) {
    companion object {
        fun resolve(workflow: OrderWorkflowUiState): OrderSettlementVisualUiState {
            val onSettlementStage = workflow.stage == OrderWorkflowStage.CHECKOUT ||
                workflow.stage == OrderWorkflowStage.PAY
            // For example, stage PAY with settlement cards shown uses the selected-order layout
            // and shows the payment controls. They stay disabled, because only CHECKOUT enables
            // them. Revoke is enabled while the lifecycle status is INIT or PAY.
            val showPaymentControls = workflow.showSettlementCards && onSettlementStage
            return OrderSettlementVisualUiState(
                useSelectedOrderLayout = onSettlementStage,
                showPaymentControls = showPaymentControls,
                paymentControlsEnabled = showPaymentControls && workflow.stage == OrderWorkflowStage.CHECKOUT && workflow.payEnabled,
                revokePaymentEnabled = showPaymentControls && (
                    workflow.lifecycleStatus == OrderLifecycleStatus.INIT ||
                        workflow.lifecycleStatus == OrderLifecycleStatus.PAY
                    ),
            )
        }
    }
}
