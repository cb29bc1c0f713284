/*
 * Decides whether a scanned take-out or no-table order may be settled without staff action, and
 * settles it when it may. isQuickOrder classifies the order, and isEligible checks the order's
 * rows and amounts without touching the database. completeIfEligible re-checks the recovery source
 * and shop scope, loads each row for the token's shop, and hands settlement to
 * OrderUtil.completeOrderSettlement.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.util.OrderUtil
import java.math.BigDecimal

object QuickOrderAutomaticSettlement {
    /**
     * An order is quick only when its source maps to SCAN and its type maps to TAKE_OUT or
     * NO_TABLE_IN.
     */
    fun isQuickOrder(order: OrderInfoEntity): Boolean =
        ShopScanConfigSource.fromValue(order.orderSource) == ShopScanConfigSource.SCAN &&
            OrderType.fromValue(order.orderType) in setOf(OrderType.TAKE_OUT, OrderType.NO_TABLE_IN)

    fun isEligible(
        order: OrderInfoEntity,
        flow: OrderFlowConfigEntity?,
        details: List<OrderInfoDetailEntity>,
        payments: List<OrderPaymentEntity>,
        shopId: Long
    ): Boolean {
        // A null order id, a null pay amount or a missing flow config each make the order
        // ineligible.
        val orderId = order.id ?: return false
        val payAmount = order.payAmount ?: return false
        val currentFlow = flow ?: return false
        // The flow config, every detail and every payment must belong to this order and shop, so
        // one stray row rejects the order. Empty detail or payment lists pass this check.
        if (order.deptId != shopId ||
            order.orderStatus != OrderLifecycleStatus.PAY.storageValue ||
            !isQuickOrder(order) ||
            currentFlow.id != orderId ||
            currentFlow.deptId != shopId ||
            details.any { it.orderId != orderId || it.deptId != shopId } ||
            payments.any { it.orderId != orderId || it.deptId != shopId }
        ) return false
        // One summary supplies both the fully-paid flag and the net amount compared against the
        // amount due.
        val summary = OrderPaymentSummaryPolicy.summarize(payments, payAmount)
        // Both the settlement policy and the checkout status must agree. A null change amount
        // counts as zero change.
        return OrderSettlementProgressPolicy.canAutomaticallySettle(
            autoSettle = currentFlow.autoSettle,
            receptionPay = order.receptionPay,
            fullyPaid = summary.status == OrderAggregatePaymentStatus.PAID,
            approvalStatuses = details.map { it.approveStatus }
        ) && CheckoutAmountStatusResolver.resolve(
            dueAmount = payAmount,
            receivedAmount = summary.netPaidAmount,
            confirmedChangeAmount = order.changeAmount ?: BigDecimal.ZERO,
            money = OrderMoneyCalculationContext.fromOrder(order)
        ).status == CheckoutAmountStatus.READY_TO_SETTLE
    }

    /**
     * Returns true when the order is already settled or settlement completes. Returns false when
     * the order is missing, not quick, or ineligible.
     */
    suspend fun completeIfEligible(
        db: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken,
        source: BackendOrderRecoverySource
    ): Boolean {
        // Both checks run before any database read.
        source.requireCurrent()
        ShopDataScope.requireUnchanged(token)
        val order = db.orderInfoDao().getByIdForShop(orderId, token.shopId) ?: return false
        if (!isQuickOrder(order)) return false
        // A settled order counts as success, so a repeated call returns true without settling
        // again.
        if (order.orderStatus == OrderLifecycleStatus.SETTLE.storageValue) return true
        if (!isEligible(
                order,
                db.orderFlowConfigDao().getById(orderId, token.shopId),
                db.orderInfoDetailDao().getByOrderId(orderId, token.shopId),
                db.orderPaymentDao().getByOrderId(orderId, token.shopId),
                token.shopId
            )
        ) return false
        // A quick order has no table to clear, and the recovery source is checked again through
        // confirmCurrent.
        return OrderUtil.completeOrderSettlement(
            paymentDatabase = db,
            orderId = orderId,
            requireTableClear = false,
            automaticSource = PaymentRequestSource.H5,
            expectedShopToken = token,
            validateExecution = source::requireCurrent
        )
    }
}
