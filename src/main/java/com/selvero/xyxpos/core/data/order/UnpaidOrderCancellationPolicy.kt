/*
 * Decides cancellation for a group of orders; an order blocks it when its lifecycle status is
 * SETTLE or RETURN or it has an active paid amount.
 */
package com.selvero.xyxpos.core.data.order

object UnpaidOrderCancellationPolicy {

    /**
     * 全部订单均未收款且未结算时才允许取消。
     */
    fun allows(states: List<UnpaidOrderCancellationState>): Boolean =
        states.isNotEmpty() && !containsPaidOrSettledOrder(states)

    /**
     * 多于一笔订单且其中已有收款或结算时，阻止整组取消。
     */
    fun blocksSplitOrderCancellation(states: List<UnpaidOrderCancellationState>): Boolean =
        states.size > 1 && containsPaidOrSettledOrder(states)

    /**
     * An empty list gives false, so allows rejects it separately.
     */
    fun containsPaidOrSettledOrder(states: List<UnpaidOrderCancellationState>): Boolean =
        states.any {
            it.lifecycleStatus == OrderLifecycleStatus.SETTLE ||
                it.lifecycleStatus == OrderLifecycleStatus.RETURN ||
                it.hasActivePaidAmount
        }
}
