/*
 * Policy checks for order mutation requests. matchesCompletedRequest reuses restorePendingRequest
 * for quick orders. resourceId picks one key per request. acceptsBaseRevision compares the
 * request's base revision with the current one.
 */
package com.selvero.xyxpos.core.data.order

internal object OrderMutationConcurrencyPolicy {

    fun matchesCompletedRequest(
        completed: OrderMutationRequest,
        submitted: OrderMutationRequest,
    ): Boolean {
        if (completed == submitted) return true
        // Only for quick orders, a resubmission that differs solely by a non-lower base revision
        // still matches, because restoring it yields the completed request.
        return submitted.type == OrderMutationType.CREATE_QUICK_ORDER &&
            restorePendingRequest(completed, submitted) == completed
    }

    /**
     * 重新提交的命令若只在基线上与待处理命令不同且基线未回退，则沿用待处理命令及其旧基线，否则使用新提交的命令。
     */
    fun restorePendingRequest(
        pending: OrderMutationRequest,
        submitted: OrderMutationRequest,
    ): OrderMutationRequest {
        val pendingSplit = pending.splitInput
        val submittedSplit = submitted.splitInput
        // Split items take the pending revisions only when both lists exist and pair up by
        // position and order id. In each pair, both revisions must be null, or the submitted one
        // must not be lower.
        val splitInput = if (
            pendingSplit != null &&
            submittedSplit != null &&
            pendingSplit.size == submittedSplit.size &&
            pendingSplit.zip(submittedSplit).all { (pendingItem, submittedItem) ->
                pendingItem.orderId == submittedItem.orderId &&
                    when {
                        pendingItem.baseRevision == null || submittedItem.baseRevision == null ->
                            pendingItem.baseRevision == submittedItem.baseRevision

                        else -> submittedItem.baseRevision >= pendingItem.baseRevision
                    }
            }
        ) {
            // Example: pending revisions [3, 5] and submitted [4, 5] give the submitted items with
            // revisions [3, 5].
            submittedSplit.mapIndexed { index, item ->
                item.copy(baseRevision = pendingSplit[index].baseRevision)
            }
        } else {
            submittedSplit
        }
        val restoredSubmitted = submitted.copy(
            baseOrderRevision = pending.baseOrderRevision,
            splitInput = splitInput,
        )
        // Example: pending base 7 and submitted base 9, with all else equal, returns pending. A
        // submitted base of 6 returns submitted.
        return if (
            submitted.baseOrderRevision >= pending.baseOrderRevision &&
            restoredSubmitted == pending
        ) pending else submitted
    }

    fun resourceId(request: OrderMutationRequest): Long = when (request.type) {
        // Falls back to the negated desk id (desk 12 gives -12). If both are missing, it throws.
        OrderMutationType.CREATE_ORDER -> request.expectedDeskRecordId
            ?: -requireNotNull(request.deskId) { "有桌订单命令缺少桌台资源" }
        OrderMutationType.CREATE_QUICK_ORDER -> request.targetDeskRecordId ?: request.orderId
        OrderMutationType.ADD_DISH,
        OrderMutationType.RETRIEVE_HELD_ORDER,
        OrderMutationType.UPDATE_REMARK,
        OrderMutationType.UPDATE_DINERS,
        OrderMutationType.UPDATE_DINING_TYPE,
        OrderMutationType.UPDATE_MEMBER,
        OrderMutationType.UPDATE_SERVICE_STAFF,
        OrderMutationType.CANCEL_ORDER,
        OrderMutationType.CANCEL_DISH,
        OrderMutationType.MOVE_ORDER,
        OrderMutationType.SPLIT_ORDER,
        OrderMutationType.UPDATE_SETTLEMENT,
        OrderMutationType.COMPLETE_SETTLEMENT,
        OrderMutationType.URGE_DISH,
        OrderMutationType.REVOKE_PAYMENT,
        OrderMutationType.REFUND_ORDER,
        OrderMutationType.PAYMENT_COMMIT -> request.orderId
    }

    fun acceptsBaseRevision(type: OrderMutationType, expected: Int, current: Int): Boolean {
        if (expected < 0 || current < 0) return false
        // ADD_DISH accepts an older base (expected 3, current 5 passes). Other types need
        // equality.
        return if (type == OrderMutationType.ADD_DISH) expected <= current else expected == current
    }
}
