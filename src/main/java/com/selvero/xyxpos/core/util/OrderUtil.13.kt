package com.selvero.xyxpos.core.util

import androidx.room.withTransaction
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.CommittedOrderPublicationSource
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderApprovalRequestPublisher
import com.selvero.xyxpos.core.data.order.OrderAuditPresentationSnapshot
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculationInput
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculator
import com.selvero.xyxpos.core.data.order.OrderSettlementConfig
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.math.BigDecimal

object OrderUtil {

    private const val orderTag = "OrderUtil"

    // ==================== 账单金额计算入口 ====================

    /**
     * 构造账单结算摘要。
     */
    suspend fun buildSettlementSummary(
        order: OrderInfoEntity,
        dinerCount: Int,
        discount: OrderSettlementDiscount,
        receivedPayments: List<OrderSettlementPaymentLine>,
        config: OrderSettlementConfig?,
        selectedEraseConfigId: Long?,
        manualAdditionalFeeAmounts: Map<Long, BigDecimal>?
    ): OrderSettlementSummary {
        val orderRepository = LocalTableOrderRepository(databaseProvider = { CoreDatabaseManager.getDatabase() })
        val settlementConfig = config ?: loadSettlementConfig()
        // Only a null argument falls back to the stored fees; an order without an id gets an empty
        // map.
        val resolvedManualAdditionalFeeAmounts = manualAdditionalFeeAmounts
            ?: order.id?.let { OrderUtil.loadManualAdditionalFeeAmounts(it) }
            ?: emptyMap()
        // An order without an id is priced with no items.
        val effectiveItems = order.id?.let { orderId ->
            loadFinanciallyEffectiveOrderItems(orderRepository, orderId)
        } ?: FinanciallyEffectiveOrderItems(items = emptyList(), packageItems = emptyList())
        return OrderSettlementCalculator.calculate(
            OrderSettlementCalculationInput(
                items = effectiveItems.toSettlementItems(),
                dinerCount = dinerCount,
                discount = discount,
                receivedPayments = receivedPayments,
                config = settlementConfig,
                selectedEraseConfigId = selectedEraseConfigId,
                orderType = order.orderType,
                manualAdditionalFeeAmounts = resolvedManualAdditionalFeeAmounts
            ),
            OrderMoneyCalculationContext.fromOrder(order)
        )
    }

    /**
     * 发布等待审核的持久化命令。
     */
    suspend fun publishPendingApprovalCommand(
        request: OrderMutationRequest,
        receipt: OrderMutationCommitResult,
        source: CommittedOrderPublicationSource
    ) {
        source.requireCurrent()
        val token = source.token
        check(source.isAuthoritative)
        require(receipt.pendingApproval && receipt.orderId == request.orderId)
        val detailId = requireNotNull(receipt.detailId)
        val committedDetail = source.database.orderInfoDetailDao().getById(detailId, token.shopId)
        // Checked again after the suspending read, since the source may have stopped being current
        // while the detail was loaded.
        source.requireCurrent()
        checkNotNull(committedDetail) {
            "审核批次创建后无法读取 detailId=$detailId token=$token receipt=$receipt"
        }
        // Only order creation defaults a missing order type to dine-in; other mutation types keep
        // null.
        val resolvedOrderType = request.orderType
            ?: if (request.type == OrderMutationType.CREATE_ORDER) OrderType.DINE_IN.apiValue else null
        val publishResult = OrderApprovalRequestPublisher.publish(
            detail = committedDetail,
            jsonGoodsData = JSON.toJSONString(request.items),
            jsonPackData = JSON.toJSONString(request.packageItems),
            presentationSnapshot = OrderAuditPresentationSnapshot(
                orderType = resolvedOrderType,
                tableName = request.tableName.takeIf { resolvedOrderType == OrderType.DINE_IN.apiValue },
                takeNo = OrderType.fromValue(resolvedOrderType)
                    ?.takeIf { it != OrderType.DINE_IN }
                    ?.let { GenerateUtils.generateTakeNo(it, request.orderId) }
            ),
            source = source,
            required = true
        ) ?: return
        // Partial delivery is only logged; the committed batch is not rolled back.
        if (!publishResult.isAllSuccess) {
            CoreLogger.w(
                orderTag,
                "审核请求未全部送达 detailId=$detailId " +
                    "targets=${publishResult.targetSns.size} failed=${publishResult.failedSns.size}"
            )
        }
    }

    suspend fun loadManualAdditionalFeeAmounts(orderId: Long): Map<Long, BigDecimal> {
        return withContext(Dispatchers.IO) {
            // If two rows share a configId, associate keeps the later one.
            CoreDatabaseManager.getDatabase().orderInfoManualFeeDao().getByOrderId(orderId)
                .associate { it.configId to it.feeAmount }
        }
    }

    suspend fun saveOrderDiscount(
        orderId: Long,
        discount: OrderSettlementDiscount,
        dinerCount: Int = 0,
        receivedPayments: List<OrderSettlementPaymentLine> = emptyList(),
        selectedEraseConfigId: Long? = null,
        manualAdditionalFeeAmounts: Map<Long, BigDecimal> = emptyMap()
    ): Boolean {
        val shopId = ShopDataScope.captureToken()
        val db = CoreDatabaseManager.getDatabase()
        val orderRepository = LocalTableOrderRepository(databaseProvider = { db })
        val order = withContext(Dispatchers.IO) {
            orderRepository.getOrderById(orderId, shopId)
        } ?: return false
        // Each check returns false before any transaction is opened, so rejected input writes
        // nothing. The return inside forEach leaves saveOrderDiscount itself, and a payment with a
        // null or non-positive id rejects the whole save.
        receivedPayments.forEach {
            if ((it.paymentId ?: 0L) <= 0L) return false
        }
        if (discount.value < BigDecimal.ZERO) return false
        if (manualAdditionalFeeAmounts.any { (configId, amount) ->
                configId <= 0L || amount < BigDecimal.ZERO
            }
        ) {
            return false
        }
        return withContext(Dispatchers.IO) {
            db.withTransaction {
                // The shop token captured before the order was read is checked again inside the
                // transaction, so the summary and writes use the same shop.
                ShopDataScope.requireCurrentToken(shopId)
                // Passing null config makes the summary load the stored settlement config. Manual
                // fees are never null here, so an empty map means no manual fees and stored ones
                // are not loaded.
                val summary = buildSettlementSummary(
                    order,
                    dinerCount,
                    discount,
                    receivedPayments,
                    null,
                    selectedEraseConfigId,
                    manualAdditionalFeeAmounts
                )
                CoreLogger.i(
                    orderTag,
                    "保存账单优惠 orderId=$orderId shopId=$shopId discountType=${discount.type} inputValue=${discount.value} " +
                        "packageDiscount=${summary.packageDiscount} otherDiscount=${summary.otherDiscount} " +
                        "erasePayment=${summary.erasePayment} " +
                        "revokePayment=${summary.revokePayment} revokeDiscount=${summary.revokeDiscount} " +
                        "totalDiscount=${summary.totalDiscount} actualAmount=${summary.displayAmount}"
                )
                saveOrderDiscountBlock(
                    orderId, db, order, discount, dinerCount, receivedPayments, shopId,
                    summary, manualAdditionalFeeAmounts
                )
            }
            // True is returned only after the transaction completes; an exception inside it
            // propagates instead of returning false.
            true
        }
    }

    suspend fun loadOrderDiscount(orderId: Long): OrderSettlementDiscount {
        return withContext(Dispatchers.IO) {
            loadOrderDiscountBlock(orderId)
        }
    }

}
