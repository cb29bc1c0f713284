/*
 * The step chosen for a requested order operation.
 */
package com.selvero.xyxpos.pos.orderlist

internal enum class StoreOrderOperationExecution {
    REFUND,
    PAYMENT_REQUIRES_HANDLING,
    CANCEL
}
