package com.selvero.xyxpos.core.util

import androidx.room.withTransaction
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderAdditionalRecordEntity
import com.selvero.xyxpos.core.data.order.OrderBatchFinancialPolicy
import com.selvero.xyxpos.core.data.order.OrderGoodsAmountCalculator
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculationInput
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculator
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.data.order.getDiscountedGoodsAmount
import com.selvero.xyxpos.core.data.order.getOperationCount
import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OrderUtil {

    /**
     * 若某组计费集合完整重放后能得到当前订单存储的原始消费金额及各项结算金额，
     * 便返回按当前有效计费行计算的结算汇总；否则返回 null。
     */
    fun resolveExcludedItemPricingCorrection(
        order: OrderInfoEntity,
        goodsItems: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
        details: List<OrderInfoDetailEntity>,
        dinerCount: Int?,
        discount: OrderSettlementDiscount,
        additionalRecords: List<OrderAdditionalRecordEntity>,
        previewOpenOrder: Boolean,
    ): OrderSettlementSummary? {
        val expectedOriginal = order.totalAmount ?: return null
        // Outside preview, an order with any nonzero actual amount is never corrected.
        if (!previewOpenOrder) {
            val persistedActual = order.actualAmount ?: BigDecimal.ZERO
            if (persistedActual.signum() != 0) return null
        }
        if ((order.couponAmount ?: BigDecimal.ZERO).signum() != 0) return null
        val detailStates = OrderBatchFinancialPolicy.approvalStatusesByDetailId(details)
        // Package items are flattened so they are filtered and priced like goods lines.
        val allItems = goodsItems + packageItems.toSettlementGoodsItems()
        val goodsLeg = allItems
            .filter {
                OrderBatchFinancialPolicy.isDetailFinanciallyEffective(
                    detailId = it.detailId,
                    approvalStatusesByDetailId = detailStates,
                    previewOpenOrder = previewOpenOrder,
                )
            }
        // 没有被排除的计费行且没有退菜时无需修正
        if (goodsLeg.size == allItems.size &&
            allItems.none { (it.refundCount ?: BigDecimal.ZERO).signum() > 0 }
        ) {
            return null
        }
        val money = OrderMoneyCalculationContext.fromOrder(order)
        fun originalOf(items: List<OrderGoodsItemEntity>): BigDecimal = money.sum(
            items.map { OrderGoodsAmountCalculator.originalLineAmount(it, money = money) },
        )

        val currentOriginal = originalOf(goodsLeg)
        // A stored original below the effective original cannot come from excluded lines.
        if (expectedOriginal < currentOriginal) return null
        // compareTo ignores scale, so 1.0 and 1.00 match.
        val matchesCurrentOriginal = expectedOriginal.compareTo(currentOriginal) == 0
        val additionalFee = order.additionalFee ?: BigDecimal.ZERO
        if (matchesCurrentOriginal && additionalFee.signum() <= 0) return null
        val selectedOperationCount = goodsLeg.sumOf { it.getOperationCount() }

        fun beforeRefund(items: List<OrderGoodsItemEntity>): List<OrderGoodsItemEntity> =
            items.map { item ->
                val refund = item.refundCount
                // Adds the refunded quantity back to rebuild the line before refund. For example,
                // quantity 2 with refund 1 becomes 3. A null quantity counts as zero.
                if (refund == null || refund.signum() <= 0) item else item.copy(quantity = (item.quantity ?: BigDecimal.ZERO) + refund)
            }

        // The candidates are all lines as they are now, the effective lines before refund, and all
        // lines before refund. distinct drops repeats, such as when nothing was refunded.
        val historyCandidates = listOf(allItems, beforeRefund(goodsLeg), beforeRefund(allItems))
            .distinct()
            .filter { candidate ->
                if (matchesCurrentOriginal && candidate.sumOf { it.getOperationCount() } <= selectedOperationCount) {
                    false
                } else {
                    originalOf(candidate).compareTo(expectedOriginal) == 0
                }
            }
        if (historyCandidates.isEmpty()) return null
        // A null or non-positive diner count becomes 1.
        val settlementDinerCount = dinerCount?.coerceAtLeast(1) ?: 1
        val input = OrderSettlementCalculationInput(
            goodsLeg,
            settlementDinerCount,
            discount,
            settlementConfig = ShopRuntimeConfigManager.settlementConfig(),
            orderType = order.orderType,
            additionalFeeByRecordId = additionalRecords.filter { it.status == true }.mapNotNull { record ->
                record.additionalId?.let { id -> id to (record.additionalAmount ?: BigDecimal.ZERO) }
            }.toMap(),
        )
        val current = OrderSettlementCalculator.calculate(input, money)
        // If the current lines already produce at least the stored additional fee, there is
        // nothing to correct.
        if (matchesCurrentOriginal && current.additionalFeeAmount >= additionalFee) return null
        // A mismatched original on a non-cancelled order returns the current summary without
        // replay. Cancelled orders and fee-only mismatches must pass the replay check below.
        if (!matchesCurrentOriginal &&
            OrderLifecycleStatus.fromStorageValue(order.orderStatus) != OrderLifecycleStatus.CANCEL
        ) return current

        // payAmount is preferred, then settleAmount. With neither, nothing can be verified.
        val payable = order.payAmount ?: order.settleAmount ?: return null
        fun same(expected: BigDecimal?, actual: BigDecimal) =
            (expected ?: BigDecimal.ZERO).compareTo(actual) == 0
        // 任一候选集合重放后与订单存储的各项金额一致，才认可当前结算
        val replayed = historyCandidates.any { candidate ->
            val replay = OrderSettlementCalculator.calculate(input.copy(goodsItems = candidate), money)
            // A null stored discount amount is compared with the full original amount, meaning no
            // goods discount. Other null stored amounts are compared with zero.
            same(order.discountAmount ?: expectedOriginal, getDiscountedGoodsAmount(replay)) &&
                same(order.discountDiffAmount, replay.orderDiscountAmount) &&
                same(order.serviceFee, replay.serviceFeeAmount) &&
                same(order.additionalFee, replay.additionalFeeAmount) &&
                same(order.taxAmount, replay.taxAmount) && same(order.eraseAmount, replay.eraseAmount) &&
                same(payable, replay.totalDueAmount)
        }
        return current.takeIf { replayed }
    }

    suspend fun completeOrderPayment(
        orderId: Long,
        deskId: Long?,
        paymentMethod: ShopPayChannelEntity?,
        payChannelMap: Map<Long, PayChannelEntity>,
        amount: BigDecimal,
        changeAmount: BigDecimal = BigDecimal.ZERO,
        paymentSource: PaymentRequestSource,
        finalizeSettlement: Boolean = false,
        requireTableClear: Boolean = false,
        remotePayment: RemotePaymentResult? = null,
        paymentChannelSnapshot: OrderPaymentChannelSnapshot? = null,
    ) {
        // The token is captured before switching threads. It is rechecked at each boundary so a
        // change of shop data scope aborts the payment.
        val dataToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        withContext(Dispatchers.IO) {
            dataToken.requireCurrent()
            database.withTransaction {
                dataToken.requireCurrent()
            val now = System.currentTimeMillis()
            dataToken.requireCurrent()
            val orderDao = database.orderInfoDao()
            // The write is conditional on the order being unsettled, and its result is checked for
            // this order inside the transaction.
            orderDao.completeOrderPaymentIfUnsettled(
                orderId = orderId,
                deskId = deskId,
                paymentMethod = paymentMethod,
                payChannelMap = payChannelMap,
                paymentMethodSnapshotKey = paymentChannelSnapshot?.methodKey,
                paymentMethodSnapshotName = paymentChannelSnapshot?.methodName,
                amount = amount,
                changeAmount = changeAmount,
                paymentSource = paymentSource,
                completedAt = now,
                requireTableClear = requireTableClear,
                finalizeSettlement = finalizeSettlement,
                remotePayment = remotePayment,
            ).requireCurrentSettledPayment(orderId, "OrderUtil.completeOrderPayment")
                // Throwing here, after the write, makes Room roll the transaction back.
                dataToken.requireCurrent()
            }
        }
    }

}
