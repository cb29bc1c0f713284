/*
 * Thrown when approval requires the order to be paid first; it wraps the cause.
 */
package com.selvero.xyxpos.pos.order

internal class OrderApprovalPaymentRequiredException(
    cause: Throwable,
) : IllegalStateException("审核通过前需要付清先付款订单", cause)
