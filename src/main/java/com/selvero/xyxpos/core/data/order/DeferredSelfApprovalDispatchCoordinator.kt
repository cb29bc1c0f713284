/*
 * Loads an order and its single first SELF CREATE batch on the IO dispatcher, and publishes a
 * manual approval request for that batch once payment is settled. It reads the order, details,
 * continuation, payments and items from the source's database. DeferredSelfApprovalDispatchPolicy
 * decides whether to dispatch, and the result is handed to OrderApprovalRequestPublisher. The
 * source must be current before the reads and again before publishing. A non-authoritative source,
 * a missing order or batch, or a rejected policy check all return false.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 订单收款完成后，为 SELF 来源的首个接单批次派发人工审核请求。
 */
object DeferredSelfApprovalDispatchCoordinator {
    suspend fun enqueueIfPaid(
        orderId: Long,
        source: CommittedOrderPublicationSource,
        notifyNewApproval: Boolean = true,
    ): Boolean = withContext(Dispatchers.IO) {
        require(orderId > 0) { "自助人工接单派发缺少有效订单 ID" }
        source.requireCurrent()
        val token = source.token
        val authoritative = source.isAuthoritative
        // Only an authoritative source dispatches; the same flag is later passed to the policy as
        // isMaster.
        if (!authoritative) return@withContext false
        val request = with(source.database) {
            val order = orderInfoDao().getByIdForShop(orderId, token.shopId)
                ?: return@with null
            val details = orderInfoDetailDao().getByOrderId(orderId, token.shopId)
            // singleOrNull yields null for zero or for several matching batches, so duplicate
            // first batches abort the dispatch rather than picking one.
            val master = details
                .filter {
                    it.lotNum == 1 &&
                        it.action.equals("CREATE", ignoreCase = true) &&
                        ShopScanConfigSource.fromValue(it.source) == ShopScanConfigSource.SELF
                }
                .singleOrNull()
                ?: return@with null
            val detailId = requireNotNull(master.id)
            val continuation = orderApprovalContinuationDao()
                .getByDetailId(detailId, token.shopId)
            val payments = orderPaymentDao().getByOrderId(orderId, token.shopId)
            // Payable falls back from payAmount to settleAmount to totalAmount, and becomes zero
            // when all three are null.
            val payable = order.payAmount ?: order.settleAmount ?: order.totalAmount
                ?: BigDecimal.ZERO
            val aggregatePaymentStatus = OrderPaymentSummaryPolicy
                .summarize(payments, payable).status
            // The aggregate status alone is not enough; at least one PAID payment with a positive
            // amount must also exist.
            val hasPaidPaymentFact = payments.any {
                PayStatus.fromValue(it.payStatus) == PayStatus.PAID &&
                    (it.totalAmount?.signum() ?: 0) > 0
            }
            if (
                !DeferredSelfApprovalDispatchPolicy.canDispatch(
                    order = order,
                    detail = master,
                    continuation = continuation,
                    paymentStatus = aggregatePaymentStatus,
                    hasPaidPaymentFact = hasPaidPaymentFact,
                    isMaster = authoritative,
                )
            ) {
                return@with null
            }
            val goodsItems = orderGoodsItemDao().getByOrderId(orderId, token.shopId)
                .filter { it.detailId == detailId }
            val packageItems = orderPackageItemDao().getByOrderId(orderId, token.shopId)
                .filter { it.detailId == detailId }
            // A batch with neither goods nor package items throws instead of returning false.
            require(goodsItems.isNotEmpty() || packageItems.isNotEmpty()) {
                "自助人工接单正式批次缺少菜品 detailId=$detailId"
            }
            PreparedDeferredSelfApprovalRequest(
                detail = master,
                goodsItemsJson = JSON.toJSONString(goodsItems),
                packageItemsJson = JSON.toJSONString(packageItems),
                presentation = OrderAuditPresentationSnapshot(
                    order.orderType,
                    null,
                    order.takeNo,
                ),
                approvalCreatedAtMillis = payments
                    .filter {
                        PayStatus.fromValue(it.payStatus) == PayStatus.PAID &&
                            (it.totalAmount?.signum() ?: 0) > 0
                    }
                    .map {
                        // Example: paid times 1000 and 3000 give 3000, but a zero or unparseable
                        // time among them makes the result the current time.
                        OrderApprovalTimePolicy
                            .parseCreatedAtMillis(it.payTime)
                            ?.takeIf { millis -> millis > 0L }
                    }
                    .let { paidAt ->
                        // 任一付款时间缺失、非法或非正时取当前时间，否则取最新付款时间。
                        if (paidAt.any { it == null }) {
                            System.currentTimeMillis()
                        } else {
                            paidAt.filterNotNull().maxOrNull() ?: System.currentTimeMillis()
                        }
                    },
            )
        } ?: return@withContext false
        // This is re-checked after the database reads so that a source which stopped being current
        // during them cannot publish.
        source.requireCurrent()
        val result = OrderApprovalRequestPublisher.publish(
            detail = request.detail,
            goodsItemsJson = request.goodsItemsJson,
            packageItemsJson = request.packageItemsJson,
            presentation = request.presentation,
            source = source,
            notifyNewApproval = notifyNewApproval,
            approvalCreatedAtMillis = request.approvalCreatedAtMillis,
        )
        // Success means the publisher returned a result with a non-blank messageId; a null result
        // counts as false.
        result?.messageId?.isNotBlank() == true
    }
}
