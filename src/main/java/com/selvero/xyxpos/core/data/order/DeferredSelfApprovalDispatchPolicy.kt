/*
 * Decides whether a deferred SELF approval may be dispatched, returning true only when every check
 * on the order, detail, continuation and payment holds. Missing IDs or a missing continuation
 * short-circuit to false before the field comparisons.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource

/** 仅放行已提交且来源、流程状态和收款事实都确定的 SELF 延迟派发。 */
object DeferredSelfApprovalDispatchPolicy {
    fun canDispatch(
        order: OrderInfoEntity,
        detail: OrderInfoDetailEntity,
        continuation: OrderApprovalContinuationEntity?,
        paymentStatus: OrderAggregatePaymentStatus,
        hasPaidPaymentFact: Boolean,
        isMaster: Boolean,
    ): Boolean {
        // Orders or details without a persisted ID are never dispatched, because the cross-checks
        // below compare against these IDs.
        val orderId = order.id ?: return false
        val detailId = detail.id ?: return false
        if (
            continuation == null ||
            ShopScanConfigSource.fromValue(order.orderSource) != ShopScanConfigSource.SELF ||
            OrderLifecycleStatus.fromStorageValue(order.orderStatus) !in
                setOf(OrderLifecycleStatus.PAY, OrderLifecycleStatus.SETTLE) ||
            paymentStatus != OrderAggregatePaymentStatus.PAID ||
            !hasPaidPaymentFact
        ) {
            return false
        }
        // Cross-checks that the detail and the continuation point at the same order, the same shop
        // (the order's deptId) and the same detail. The batch must still be INIT, and the
        // continuation must be a COMMITTED createQuickOrder.
        return detail.orderId == orderId &&
            detail.deptId == order.deptId &&
            ShopScanConfigSource.fromValue(detail.source) == ShopScanConfigSource.SELF &&
            detail.lotNum == 1 &&
            detail.action.equals("CREATE", ignoreCase = true) &&
            OrderApprovalStatus.fromValue(detail.approveStatus) == OrderApprovalStatus.INIT &&
            isMaster &&
            continuation.detailId == detailId &&
            continuation.shopId == order.deptId &&
            continuation.orderId == orderId &&
            continuation.actionType == "createQuickOrder" &&
            continuation.state == "COMMITTED"
    }
}
