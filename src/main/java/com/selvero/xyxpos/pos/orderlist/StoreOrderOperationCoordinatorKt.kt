/*
 * Decides which operation applies to a list item and how it runs. Settled items become refund
 * targets, initial or paid items become cancel targets, and other statuses give null. A cancel on
 * an order with a completed payment turns into payment handling rather than a plain cancel.
 */
@file:JvmName("StoreOrderOperationCoordinatorKt")

package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListItemUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus

internal fun resolveStoreOrderOperationExecution(
    operationType: StoreOrderOperationType,
    hasCompletedPayment: Boolean
): StoreOrderOperationExecution {
    return when {
        operationType == StoreOrderOperationType.REFUND ->
            StoreOrderOperationExecution.REFUND
        hasCompletedPayment ->
            StoreOrderOperationExecution.PAYMENT_REQUIRES_HANDLING
        else ->
            StoreOrderOperationExecution.CANCEL
    }
}

internal fun StoreOrderListItemUiState.freezeStoreOrderOperationTarget(): StoreOrderOperationTarget? {
    val operationType = when (status) {
        StoreOrderStatus.SETTLE -> StoreOrderOperationType.REFUND
        StoreOrderStatus.INIT,
        StoreOrderStatus.PAY -> StoreOrderOperationType.CANCEL
        else -> return null
    }

    return StoreOrderOperationTarget(
        orderId = id,
        title = title,
        amountText = amountText,
        status = status,
        operationType = operationType
    )
}
