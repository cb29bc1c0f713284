/*
 * Turns the stage a caller asks for into one that the order's lifecycle status allows. Final
 * statuses (SETTLE, REFUSE, CANCEL, RETURN, VOID) force their matching stage whatever was
 * requested. Only INIT and PAY statuses let resolveActiveStage choose an active stage. Waiter
 * devices are then narrowed further to ADD_DISH or INIT.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus

object OrderWorkflowStageResolver {
    fun resolve(
        requestedStage: OrderWorkflowStage,
        lifecycleStatus: OrderLifecycleStatus,
        waiterDevice: Boolean = false
    ): OrderWorkflowStage {
        // Example: a PAY request with status INIT goes through resolveActiveStage and comes out as
        // CHECKOUT.
        val normalized = when (lifecycleStatus) {
            OrderLifecycleStatus.SETTLE -> OrderWorkflowStage.SETTLE
            OrderLifecycleStatus.REFUSE -> OrderWorkflowStage.REFUSE
            OrderLifecycleStatus.CANCEL -> OrderWorkflowStage.CANCEL
            OrderLifecycleStatus.RETURN -> OrderWorkflowStage.RETURN
            OrderLifecycleStatus.VOID -> OrderWorkflowStage.VOID
            OrderLifecycleStatus.INIT,
            OrderLifecycleStatus.PAY -> resolveActiveStage(requestedStage, lifecycleStatus)
        }
        if (!waiterDevice) return normalized
        // Waiter devices only stay on ADD_DISH; any other active stage falls back to INIT.
        return when (lifecycleStatus) {
            OrderLifecycleStatus.SETTLE -> OrderWorkflowStage.SETTLE
            OrderLifecycleStatus.REFUSE -> OrderWorkflowStage.REFUSE
            OrderLifecycleStatus.CANCEL -> OrderWorkflowStage.CANCEL
            OrderLifecycleStatus.RETURN -> OrderWorkflowStage.RETURN
            OrderLifecycleStatus.VOID -> OrderWorkflowStage.VOID
            OrderLifecycleStatus.INIT,
            OrderLifecycleStatus.PAY -> {
                // Example: a waiter with status PAY who requests PAY gets normalized PAY, which
                // becomes INIT here. A request for OPEN_DESK becomes CHECKOUT, then INIT.
                if (normalized == OrderWorkflowStage.ADD_DISH) {
                    OrderWorkflowStage.ADD_DISH
                } else {
                    OrderWorkflowStage.INIT
                }
            }
        }
    }

    /**
     * Called only for INIT or PAY statuses, so each branch here assumes the order is still active.
     */
    private fun resolveActiveStage(
        requestedStage: OrderWorkflowStage,
        lifecycleStatus: OrderLifecycleStatus
    ): OrderWorkflowStage {
        return when (requestedStage) {
            // Opening a desk on an order that is already active lands on CHECKOUT.
            OrderWorkflowStage.OPEN_DESK -> OrderWorkflowStage.CHECKOUT
            OrderWorkflowStage.INIT,
            OrderWorkflowStage.ADD_DISH,
            OrderWorkflowStage.CHECKOUT -> requestedStage

            // PAY is kept only when the lifecycle is already PAY; under INIT it falls back to
            // CHECKOUT.
            OrderWorkflowStage.PAY -> if (lifecycleStatus == OrderLifecycleStatus.PAY) {
                OrderWorkflowStage.PAY
            } else {
                OrderWorkflowStage.CHECKOUT
            }

            // A final stage requested while the order is still active is not kept; CHECKOUT is
            // returned instead.
            OrderWorkflowStage.SETTLE,
            OrderWorkflowStage.REFUSE,
            OrderWorkflowStage.CANCEL,
            OrderWorkflowStage.RETURN,
            OrderWorkflowStage.VOID -> OrderWorkflowStage.CHECKOUT
        }
    }
}
