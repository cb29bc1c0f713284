/*
 * Construction rejects a non-terminal status, so every instance carries a final approval result.
 */
package com.selvero.xyxpos.core.data.order

/** 订单详情审核的结果。 */
data class OrderDetailAuditOutcome(
    val status: OrderApprovalStatus,
    val alreadyFinal: Boolean,
) {
    init {
        require(status.isTerminal) { "审核接口结果不能为 INIT" }
    }

    val approved: Boolean
        get() = status.approved

    /**
     * Compares the stored status with the one mapped from the requested pass flag.
     */
    fun matchesRequestedPass(requestedPass: Boolean): Boolean {
        return status == OrderApprovalStatus.fromRequestedPass(requestedPass)
    }
}
