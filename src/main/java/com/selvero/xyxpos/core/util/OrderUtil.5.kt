package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderBatchFinancialPolicy
import com.selvero.xyxpos.core.data.order.OrderCurrentPricingItems
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderOperationFailureRecovery
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculationInput
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculator
import com.selvero.xyxpos.core.data.order.OrderSettlementMutationInput
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.discountedGoodsAmount
import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationBarrierStore
import com.selvero.xyxpos.core.data.payment.OrderPaymentRequestAmountMode
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionHandle
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager
import com.selvero.xyxpos.core.log.CoreLogger

import java.math.BigDecimal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OrderUtil {

    /**
     * Starts a payment session for the order on the IO dispatcher. Any failure is handed to the
     * captured failure recovery before it is rethrown.
     */
    suspend fun markPaymentProcessing(
        orderId: Long,
        requestedAmount: BigDecimal,
        amountMode: OrderPaymentRequestAmountMode,
        selectedEraseConfigId: Long? = null
    ): OrderPaymentSessionHandle {
        // The scope token, mutation origin, database and failure recovery are captured on the
        // caller's context before switching to IO. The catch block can then use the same recovery
        // the work ran under.
        val token = ShopDataScope.captureToken()
        val origin = OrderSyncBridge.captureMutationOrigin(token)
        val database = CoreDatabaseManager.getDatabase()
        val onFailure = OrderOperationFailureRecovery.capture(
            database = database,
            orderId = orderId,
            token = token,
            failureCode = "PAYMENT_SESSION"
        )
        return try {
            withContext(Dispatchers.IO) {
                markPaymentProcessingInDatabase(
                    token = token,
                    orderId = orderId,
                    origin = origin,
                    paymentDatabase = database,
                    selectedEraseConfigId = selectedEraseConfigId,
                    requestedAmount = requestedAmount,
                    amountMode = amountMode
                )
            }
        } catch (exception: Exception) {
            // CancellationException is also an Exception, so cancelling the caller runs the
            // failure recovery too. The original exception is always rethrown after recovery.
            onFailure(exception)
            throw exception
        }
    }

    /**
     * Recomputes the persisted settlement snapshot before a payment starts. Nothing is changed
     * while a payment mutation barrier blocks the order, for terminal orders, or when the stored
     * amounts and fee details already match the current calculation.
     */
    internal suspend fun prepareCurrentSettlementForPayment(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        orderId: Long,
        selectedEraseConfigId: Long?,
        validateExecution: () -> Unit
    ) {
        // Execution and the shop scope are checked before anything is read, so a scope switch
        // aborts with no writes.
        validateExecution()
        ShopDataScope.requireUnchanged(token)
        val barrier = OrderPaymentMutationBarrierStore.load(database, token, orderId)
        // A missing barrier lets the recalculation go ahead. An existing barrier is judged against
        // the current wall-clock time.
        if (barrier?.blocksMutationAt(System.currentTimeMillis()) == true) {
            return
        }

        val repository = LocalTableOrderRepository { database }
        // This throws IllegalArgumentException when the order row is missing.
        val order = requireNotNull(repository.loadOrderInfoById(orderId))
        val lifecycle = OrderLifecycleStatus.fromStorageValue(order.orderStatus)
        if (lifecycle.isTerminal()) {
            return
        }
        val currentPricing = repository.loadCurrentOrderPricing(order, token)
        val input = loadCurrentOrderSettlementInput(
            repository = repository,
            order = order,
            selectedEraseConfigId = selectedEraseConfigId,
            pricing = currentPricing
        )
        val settlement = OrderSettlementCalculator.calculate(
            input = input,
            context = OrderMoneyCalculationContext.fromOrder(order)
        )
        // Only active records of the token's shop take part, and records without a tax id are
        // dropped. If ids repeat, toMap keeps the last record.
        val existingTaxDetails = repository.loadOrderTaxRecords(orderId)
            .filter { it.status == true && it.deptId == token.shopId }
            .mapNotNull { record ->
                val taxId = record.taxId ?: return@mapNotNull null
                taxId to (record.taxName.orEmpty() to record.taxAmount)
            }
            .toMap()
        val existingAdditionalDetails = repository.loadOrderAdditionalRecords(orderId)
            .filter { it.status == true && it.deptId == token.shopId }
            .mapNotNull { record ->
                val additionalId = record.additionalId ?: return@mapNotNull null
                additionalId to (record.additionalName.orEmpty() to record.additionalAmount)
            }
            .toMap()
        // This is true only if pricing has not changed, every stored amount matches and both fee
        // maps match. Any null stored amount counts as a mismatch and forces a resubmit.
        val alreadyCurrent = !currentPricing.changed &&
            order.totalAmount.sameAmount(settlement.originalAmount) &&
            order.discountAmount.sameAmount(settlement.discountedGoodsAmount) &&
            order.discountDiffAmount.sameAmount(settlement.orderDiscountAmount) &&
            order.goodsIncome.sameAmount(settlement.discountedAmount) &&
            order.serviceFee.sameAmount(settlement.serviceFeeAmount) &&
            order.additionalFee.sameAmount(settlement.additionalFeeAmount) &&
            order.taxAmount.sameAmount(settlement.taxAmount) &&
            order.eraseAmount.sameAmount(settlement.eraseAmount) &&
            order.payAmount.sameAmount(settlement.totalDueAmount) &&
            existingTaxDetails.sameDetails(settlement.taxFeeDetails) &&
            existingAdditionalDetails.sameDetails(settlement.additionalFeeDetails)
        if (alreadyCurrent) {
            return
        }

        // Items stay empty because this mutation changes only settlement inputs. A null revision
        // is sent as 0.
        submitAuthoritativeOrder(
            paymentDatabase = database,
            request = OrderMutationRequest(
                type = OrderMutationType.UPDATE_SETTLEMENT,
                orderId = orderId,
                expectedRevision = order.revision ?: 0,
                deskRecordId = order.deskRecordId,
                takeNo = order.takeNo.orEmpty(),
                items = emptyList(),
                orderSource = order.orderSource.orEmpty(),
                settlementInput = OrderSettlementMutationInput(
                    discount = input.discount,
                    dinerCount = input.dinerCount,
                    receivedPayments = input.receivedPayments,
                    selectedEraseConfigId = input.selectedEraseConfigId,
                    manualAdditionalFeeAmounts = input.manualAdditionalFeeAmounts
                )
            ),
            token = token,
            validateExecution = validateExecution
        )
        CoreLogger.i(
            tag = "OrderUtil",
            message = "支付前本单账单已重新计算 orderId=$orderId token=$token input=$input summary=$settlement"
        )
    }

    /**
     * compareTo ignores scale, so 2.50 and 2.5 count as the same amount. A null receiver never
     * matches.
     */
    private fun BigDecimal?.sameAmount(other: BigDecimal): Boolean =
        this != null && compareTo(other) == 0

    /**
     * Both maps must hold exactly the same ids. Names are compared exactly and amounts by numeric
     * value.
     */
    private fun Map<Long, Pair<String, BigDecimal>>.sameDetails(
        other: Map<Long, Pair<String, BigDecimal>>
    ): Boolean = keys == other.keys && other.all { (id, value) ->
        val existing = this[id]
        existing != null && existing.first == value.first && existing.second.sameAmount(value.second)
    }

    private fun loadCurrentOrderSettlementInput(
        repository: LocalTableOrderRepository,
        order: OrderInfoEntity,
        selectedEraseConfigId: Long?,
        pricing: OrderCurrentPricingItems
    ): OrderSettlementCalculationInput {
        val orderId = requireNotNull(order.id)
        val statusesByDetailId = OrderBatchFinancialPolicy.approvalStatusesByDetailId(
            repository.loadOrderInfoDetails(orderId)
        )
        // Package lines are converted and merged with plain items before filtering. Details with
        // no approval status count as effective because defaultVisible is true.
        val settlementItems = (pricing.items + pricing.packages.toSettlementGoodsItems())
            .filter { item ->
                OrderBatchFinancialPolicy.isDetailFinanciallyEffective(
                    detailId = item.detailId,
                    statusesByDetailId = statusesByDetailId,
                    defaultVisible = true
                )
            }
        return OrderSettlementCalculationInput(
            items = settlementItems,
            dinerCount = repository.loadDeskRecordByOrderId(orderId)?.dinerNumber?.coerceAtLeast(1) ?: 1,
            discount = repository.loadOrderDiscount(orderId),
            receivedPayments = repository.loadCompletedPaymentLines(orderId),
            settlementConfig = ShopRuntimeConfigManager.settlementConfig(),
            selectedEraseConfigId = selectedEraseConfigId,
            orderType = order.orderType,
            manualAdditionalFeeAmounts = repository.loadManualAdditionalFeeAmounts(orderId)
        )
    }

}
