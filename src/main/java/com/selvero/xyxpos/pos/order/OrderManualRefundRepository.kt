/*
 * Loads an order's payments as refund UI states for the current shop, either all of them or only
 * those the manual refund policy marks as needing an alternative refund. Both public calls share
 * one loader that runs on the IO dispatcher, captures a shop token before reading and checks it
 * after filtering.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.payment.PaymentManualRefundPolicy
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.pos.bean.order.OrderApprovalRefundPaymentUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OrderManualRefundRepository {
    suspend fun loadRefundPayments(
        orderId: Long
    ): List<OrderApprovalRefundPaymentUiState> {
        return loadRefundPayments(orderId, alternativeOnly = false)
    }

    suspend fun loadAlternativeRefundPayments(
        orderId: Long
    ): List<OrderApprovalRefundPaymentUiState> {
        return loadRefundPayments(orderId, alternativeOnly = true)
    }

    private suspend fun loadRefundPayments(
        orderId: Long,
        alternativeOnly: Boolean
    ): List<OrderApprovalRefundPaymentUiState> = withContext(Dispatchers.IO) {
        // The captured shop id scopes both queries.
        val shopDataToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        // The order row is discarded; this lookup only rejects a missing order, or one outside the
        // token's shop, with IllegalArgumentException.
        database.orderInfoDao().getByIdForShop(orderId, shopDataToken.shopId)
            ?: throw IllegalArgumentException("退款订单不存在或不属于当前店铺")
        val payments = database.orderPaymentDao().getByOrderId(orderId, shopDataToken.shopId)
        // Null pay types are checked as empty strings, and payments without an id drop out, so
        // they never pass the alternative-only filter.
        val manualPaymentIds = payments
            .filter { PaymentManualRefundPolicy.requiresAlternativeRefund(it.payType.orEmpty()) }
            .mapNotNull { it.id }
            .toSet()
        resolveOrderApprovalRefundPayments(payments)
            .filter { payment ->
                if (!alternativeOnly) {
                    true
                } else {
                    manualPaymentIds.contains(payment.paymentId)
                }
            }
            .also { ShopDataScope.requireUnchanged(shopDataToken) }
    }
}
