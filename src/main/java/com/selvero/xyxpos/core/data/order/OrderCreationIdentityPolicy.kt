/*
 * Returns the approval id, else the requested id, and calls the generator only when both are null.
 */
package com.selvero.xyxpos.core.data.order

internal object OrderCreationIdentityPolicy {

    fun resolve(
        requestedOrderId: Long?,
        approvalOrderId: Long?,
        generateOrderId: () -> Long
    ): Long {
        return approvalOrderId ?: requestedOrderId ?: generateOrderId()
    }
}
