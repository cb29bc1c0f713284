/*
 * Thrown to stop an approval rejection; its message is fixed and it has no cause.
 */
package com.selvero.xyxpos.pos.order

internal class OrderApprovalRefundRequiredException : IllegalStateException(
    "审核拒绝前需要完成当前收款的退款确认",
)
