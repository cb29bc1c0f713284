package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.UnpaidOrderCancellationPolicy
import com.selvero.xyxpos.core.data.order.UnpaidOrderCancellationState

/**
 * One state per order sharing this order's desk record, the order itself included. An order
 * counts as paid while it still has a completed payment line.
 */
private fun loadUnpaidOrderCancellationStates(orderId: Long): List<UnpaidOrderCancellationState> {
    val repository = OrderUtil.repository
    return repository.loadRelatedOrders(orderId).map { order ->
        UnpaidOrderCancellationState(
            lifecycleStatus = OrderLifecycleStatus.fromStorageValue(order.orderStatus),
            hasActivePaidAmount = order.id?.let { repository.loadCompletedPaymentLines(it).isNotEmpty() } == true
        )
    }
}

internal fun canCancelOrderBody(orderId: Long): Boolean =
    UnpaidOrderCancellationPolicy.allows(loadUnpaidOrderCancellationStates(orderId))

internal fun isSplitOrderCancellationBlockedBody(orderId: Long): Boolean =
    UnpaidOrderCancellationPolicy.blocksSplitOrderCancellation(loadUnpaidOrderCancellationStates(orderId))
