/*
 * Chooses how a backend PROCESS record may touch the manual approval queue row. It can write or
 * refresh the row as INIT, leave a terminal row alone, or report a conflict.
 */
package com.selvero.xyxpos.core.data.order

/** 后台待审队列是权威最终状态；重复同一 INIT 可刷新，终态重放必须保持不变。 */
object BackendProcessFinalStatePolicy {
    private const val STATUS_INIT = "INIT"
    private val TERMINAL_STATUSES = setOf("PASS", "REFUSE", "CANCEL")

    fun decideManualQueue(
        currentExists: Boolean,
        currentOrderId: Long?,
        currentStatus: String?,
        expectedOrderId: Long
    ): BackendProcessManualQueueDecision {
        // A zero or negative parent id throws IllegalArgumentException before the existing row is
        // examined.
        require(expectedOrderId > 0L) { "PROCESS 缺少有效父订单" }
        if (!currentExists) return BackendProcessManualQueueDecision.UPSERT_INIT

        // 人工队列投影不得被降级，也不得悄悄换挂到另一父单。
        if (currentOrderId != expectedOrderId) {
            return BackendProcessManualQueueDecision.CONFLICT
        }
        // For example, a stored status of " pass " normalizes to PASS and yields
        // TERMINAL_UNCHANGED, while a null or unknown status yields CONFLICT.
        return when (currentStatus.normalizedApprovalStatus()) {
            STATUS_INIT -> BackendProcessManualQueueDecision.UPSERT_INIT
            in TERMINAL_STATUSES -> BackendProcessManualQueueDecision.TERMINAL_UNCHANGED
            else -> BackendProcessManualQueueDecision.CONFLICT
        }
    }

    /**
     * Null becomes an empty string, which matches no known status.
     */
    private fun String?.normalizedApprovalStatus(): String =
        this?.trim()?.uppercase().orEmpty()
}
