/*
 * Decides when an order may appear on the kitchen display, and whether an order batch counts as
 * approved for it. isReady consults requiresCheckoutBeforeKds first, so checkout-gated orders
 * ignore payment and wait only for settlement.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource

object KdsOrderReadinessPolicy {
    fun isReady(
        order: OrderInfoEntity,
        paymentStatus: OrderAggregatePaymentStatus,
        requiresPaymentBeforeKds: Boolean,
    ): Boolean {
        val lifecycle = OrderLifecycleStatus.fromStorageValue(order.orderStatus)
        // Closed-order tombstones always count as ready, before any type or payment check.
        if (OrderSyncSnapshotCompletenessPolicy.isClosedOrderTombstone(order.orderStatus)) return true
        if (requiresCheckoutBeforeKds(order)) return lifecycle == OrderLifecycleStatus.SETTLE
        val isPaid = paymentStatus == OrderAggregatePaymentStatus.PAID
        // With payment required, any status other than PAID blocks the order, whatever its
        // lifecycle.
        if (!isPaid && requiresPaymentBeforeKds) return false
        // Otherwise INIT, PAY or SETTLE is enough, and a paid order passes in any lifecycle state.
        return lifecycle == OrderLifecycleStatus.INIT ||
            lifecycle == OrderLifecycleStatus.PAY ||
            lifecycle == OrderLifecycleStatus.SETTLE ||
            isPaid
    }

    /**
     * 无桌堂食和外卖订单：收银员或服务员下单时，或扫码下单且前台支付时，必须先结算才能进入 KDS。
     */
    internal fun requiresCheckoutBeforeKds(order: OrderInfoEntity): Boolean {
        val orderType = OrderType.fromValue(order.orderType)
        if (orderType != OrderType.NO_TABLE_IN && orderType != OrderType.TAKE_OUT) return false
        return when (ShopScanConfigSource.fromValue(order.orderSource)) {
            ShopScanConfigSource.CASHIER, ShopScanConfigSource.WAITER -> true
            // A null receptionPay is treated as not paying at the counter.
            ShopScanConfigSource.SCAN -> order.receptionPay == true
            else -> false
        }
    }

    /**
     * 批次需有有效 id、属于指定订单和门店，且审核状态为通过。
     */
    fun isApprovedBatch(detail: OrderInfoDetailEntity?, orderId: Long, shopId: Long): Boolean =
        orderId > 0L && shopId > 0L && detail != null && detail.id?.takeIf { it > 0L } != null &&
            detail.orderId == orderId && detail.deptId == shopId &&
            OrderApprovalStatus.fromValue(detail.approveStatus) == OrderApprovalStatus.PASS
}
