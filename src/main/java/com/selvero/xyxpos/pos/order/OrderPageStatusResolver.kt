/*
 * Derives the order page's workflow state from a requested stage and the page state, and gates
 * settlement completion. A PAY request becomes CHECKOUT once any payment is recorded or received.
 * The stage resolver runs only for saved orders, and the page narrows the base flags before
 * waiter-device adjustments.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.CheckoutAmountStatus
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState

object OrderPageStatusResolver {
    fun resolve(
        requestedStage: OrderWorkflowStage,
        page: OrderPageUiState,
        waiterDevice: Boolean
    ): OrderWorkflowUiState {
        val hasSettlementPaymentHint =
            page.settlementReceivedPayments.isNotEmpty() || page.receivedAmount.signum() > 0
        val effectiveRequestedStage = if (
            requestedStage == OrderWorkflowStage.PAY &&
            hasSettlementPaymentHint
        ) {
            OrderWorkflowStage.CHECKOUT
        } else {
            requestedStage
        }
        val effectiveStage = if (page.orderId != null) {
            OrderWorkflowStageResolver.resolve(
                effectiveRequestedStage,
                page.lifecycleStatus,
                waiterDevice
            )
        } else {
            effectiveRequestedStage
        }

        val base = OrderWorkflowUiState.fromStage(
            effectiveStage,
            page.lifecycleStatus
        )
        // Settle and pay need a saved order with at least one ordered item; add-dish also follows
        // page.canAddDishes.
        val hasExistingOrderItems = page.orderId != null && page.orderedItemCount > 0
        val state = base.copy(
            addDishEnabled = base.addDishEnabled && page.canAddDishes,
            settleEnabled = base.settleEnabled && hasExistingOrderItems,
            payEnabled = base.payEnabled && hasExistingOrderItems
        )
        return if (waiterDevice) state.forWaiterDevice() else state
    }

    fun canCompleteSettlement(
        workflow: OrderWorkflowUiState,
        orderId: Long?,
        amountStatus: CheckoutAmountStatus,
        itemCount: Int
    ): Boolean {
        // All five conditions must hold; any amount status other than PAYMENT_DUE allows
        // completion.
        return workflow.stage == OrderWorkflowStage.CHECKOUT &&
            workflow.settleEnabled &&
            orderId != null &&
            itemCount > 0 &&
            amountStatus != CheckoutAmountStatus.PAYMENT_DUE
    }
}
