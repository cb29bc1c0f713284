/*
 * Wraps the outcome of projecting one backend order message as a disposition plus a non-blank
 * code, built through the companion factories. shouldAcknowledgeMessage tells the caller whether
 * to acknowledge the message.
 */
package com.selvero.xyxpos.core.data.order

data class BackendOrderProjectionResult(
    val disposition: BackendOrderProjectionDisposition,
    val code: String
) {
    init {
        // A blank code throws IllegalArgumentException, and the check also applies to each factory
        // call.
        require(code.isNotBlank()) { "后台订单投影结果缺少错误码" }
    }

    /**
     * Every disposition except RETRY yields true, so APPLIED, UNCHANGED and IGNORED results
     * acknowledge and RETRY leaves the message unacknowledged.
     */
    val shouldAcknowledgeMessage: Boolean
        get() = disposition != BackendOrderProjectionDisposition.RETRY

    companion object {
        fun applied(): BackendOrderProjectionResult =
            BackendOrderProjectionResult(
                BackendOrderProjectionDisposition.APPLIED,
                "BACKEND_ORDER_PROJECTION_APPLIED"
            )

        fun unchanged(code: String): BackendOrderProjectionResult =
            BackendOrderProjectionResult(BackendOrderProjectionDisposition.UNCHANGED, code)

        fun retry(code: String): BackendOrderProjectionResult =
            BackendOrderProjectionResult(BackendOrderProjectionDisposition.RETRY, code)

        fun ignored(code: String): BackendOrderProjectionResult =
            BackendOrderProjectionResult(BackendOrderProjectionDisposition.IGNORED, code)
    }
}
