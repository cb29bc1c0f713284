/*
 * Settles one order for a shop and then clears that order's cached settlement data. The shop token
 * is checked first, and the order's desk record is loaded before locking. The settlement is
 * committed by completeOrderSettlementSuccess inside paymentStateGate, which is keyed by shop and
 * order. Only when that commit reports acceptance are the cached discount and payment-line entries
 * for the order removed under cacheLock, and only if the cache still belongs to the same shop. The
 * Boolean result is the gate's outcome, passed through unchanged.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.math.BigDecimal
import kotlin.coroutines.CoroutineContext

internal suspend fun OrderUtil.completeOrderSettlement(
    shopToken: ShopDataScopeToken,
    orderId: Long,
    repository: LocalTableOrderRepository,
    requireTableClear: Boolean,
    settlementSummary: OrderSettlementSummary? = null,
    enteredChangeAmount: BigDecimal? = null,
    automaticSource: PaymentRequestSource = PaymentRequestSource.POS,
    paymentDatabase: CoreRoomDatabase,
    execution: CoroutineContext,
    validateExecution: () -> Unit,
    expectedShopToken: ShopDataScopeToken,
    settlementDiscount: OrderSettlementDiscount? = null,
    selectedEraseConfigId: Long?,
    manualAdditionalFeeAmounts: Map<Long, BigDecimal>,
): Boolean {
    // The shop-scope check runs before any repository read or lock, so no work is started under a
    // token that has already changed.
    ShopDataScope.requireUnchanged(shopToken)
    // The key pairs shopId with orderId, so the same orderId in two shops gives two different
    // keys.
    val key = OrderUtil.PaymentSessionKey(shopToken.shopId, orderId)
    // The desk record is read outside the gate and handed in as it is; it may be null, which the
    // log below shows as deskRecordId=null.
    val deskRecord = repository.loadDeskRecordByOrderId(orderId)
    // Detail counts fall back to 0 when no summary is given, so a null summary logs as three zero
    // counts rather than null.
    CoreLogger.i(
        tag = "SyncOrder",
        message = "结算入口 orderId=$orderId requireTableClear=$requireTableClear " +
            "deskRecordId=${deskRecord?.id} summaryNull=${settlementSummary == null} " +
            "enteredChangeAmount=$enteredChangeAmount " +
            "taxDetailCount=${settlementSummary?.taxFeeDetails?.size ?: 0} " +
            "additionalDetailCount=${settlementSummary?.additionalFeeDetails?.size ?: 0} " +
            "paymentLineCount=${settlementSummary?.receivedRows?.size ?: 0}",
    )
    CoreLogger.i(
        tag = "orderSync",
        message = "结算入口 orderId=$orderId requireTableClear=$requireTableClear " +
            "discountAmount=${settlementSummary?.discountAmount} " +
            "eraseAmount=${settlementSummary?.eraseAmount} " +
            "taxAmount=${settlementSummary?.taxAmount} " +
            "additionalFeeAmount=${settlementSummary?.additionalFeeAmount} " +
            "serviceFeeAmount=${settlementSummary?.serviceFeeAmount} " +
            "totalDueAmount=${settlementSummary?.totalDueAmount} " +
            "originalAmount=${settlementSummary?.originalAmount}",
    )
    // Only the block's Boolean comes back, and it alone decides whether the cache below is
    // touched.
    val accepted = OrderUtil.paymentStateGate.runExclusive(key) {
        completeOrderSettlementSuccess(
            repository = repository,
            orderId = orderId,
            paymentSource = automaticSource,
            paymentDatabase = paymentDatabase,
            shopToken = shopToken,
            settlementSummary = settlementSummary,
            requireTableClear = requireTableClear,
            enteredChangeAmount = enteredChangeAmount,
            execution = execution,
            validateExecution = validateExecution,
            expectedShopToken = expectedShopToken,
            settlementDiscount = settlementDiscount,
            deskRecord = deskRecord,
            selectedEraseConfigId = selectedEraseConfigId,
            manualAdditionalFeeAmounts = manualAdditionalFeeAmounts,
        )
    }
    // A rejected settlement leaves the cached discount and payment lines in place.
    if (accepted) {
        CoreLogger.i(
            tag = "orderSync",
            message = "结算正式提交完成 orderId=$orderId requireTableClear=$requireTableClear",
        )
        // Drop the settled order's cached discount and payment lines, only for the shop still cached.
        synchronized(OrderUtil.cacheLock) {
            ShopDataScope.withPublishedBinding(shopToken) {
                // If the cache has since been loaded for another shop, its entries are left alone,
                // even when an order there has the same id.
                if (OrderUtil.cachedShopId == shopToken.shopId) {
                    // Each map is replaced by a copy without the key; an id that is not present
                    // leaves the content unchanged.
                    OrderUtil.orderDiscountMap = OrderUtil.orderDiscountMap - orderId
                    OrderUtil.completedPaymentLineMap = OrderUtil.completedPaymentLineMap - orderId
                }
            }
        }
    }
    return accepted
}
