/*
 * Decides whether a split may go ahead: the list must be non-empty, every related order must be
 * INIT or PAY, and none may have an active payment or a pending approval. Each helper returns true
 * for an empty list, so only allows rejects one.
 */
package com.selvero.xyxpos.core.data.order

object SplitOrderEligibilityPolicy {
    fun allows(states: List<SplitOrderRelatedOrderState>): Boolean {
        return states.isNotEmpty() &&
            hasAllowedOrderStates(states) &&
            hasNoActivePayments(states) &&
            hasNoPendingApprovals(states)
    }

    fun hasAllowedOrderStates(states: List<SplitOrderRelatedOrderState>): Boolean {
        return states.all { it.lifecycleStatus in setOf(OrderLifecycleStatus.INIT, OrderLifecycleStatus.PAY) }
    }

    fun hasNoActivePayments(states: List<SplitOrderRelatedOrderState>): Boolean {
        return states.none { it.hasActivePayment }
    }

    fun hasNoPendingApprovals(states: List<SplitOrderRelatedOrderState>): Boolean {
        return states.none { it.hasPendingApproval }
    }
}
