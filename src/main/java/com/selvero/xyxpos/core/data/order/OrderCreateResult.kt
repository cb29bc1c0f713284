package com.selvero.xyxpos.core.data.order

/**
 * 描述下单提交后的业务结果。
 */
sealed interface OrderCreateResult {
    /**
     * 等待审批的下单结果，携带订单与明细 ID。
     */
    data class PendingApproval(
        val orderId: Long,
        val detailId: Long,
    ) : OrderCreateResult

    /**
     * 下单已保存，可附带同步问题、诊断信息与快照。
     */
    data class Saved(
        val order: OrderInfoEntity,
        val syncIssue: OrderSubmissionSyncIssue? = null,
        val diagnosticMessage: String = "",
        val snapshot: OrderSyncBundle? = null,
    ) : OrderCreateResult

    /**
     * 下单提交失败。
     */
    data object Failed : OrderCreateResult
}
