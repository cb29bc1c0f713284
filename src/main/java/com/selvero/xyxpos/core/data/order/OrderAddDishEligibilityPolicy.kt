/*
 * Decides whether dishes may be added to an order. The order's own status must allow it, and no
 * related order may be settled, refused, cancelled, returned or voided.
 */
package com.selvero.xyxpos.core.data.order

internal object OrderAddDishEligibilityPolicy {
    private val blockingLifecycleStatuses = setOf(
        OrderLifecycleStatus.SETTLE,
        OrderLifecycleStatus.REFUSE,
        OrderLifecycleStatus.CANCEL,
        OrderLifecycleStatus.RETURN,
        OrderLifecycleStatus.VOID
    )

    fun allows(
        currentLifecycleStatus: OrderLifecycleStatus,
        relatedOrderStates: List<OrderAddDishRelatedOrderState>
    ): Boolean {
        if (!currentLifecycleStatus.allowAddDish) return false
        // An empty related list imposes no block.
        return relatedOrderStates.none { it.lifecycleStatus in blockingLifecycleStatuses }
    }
}
