package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.KdsDishAdvanceResult
import com.selvero.xyxpos.core.data.order.KdsMutationInput
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderBatchFinancialPolicy
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.OrderMutationRejectedException
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationResult
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculationInput
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculator
import com.selvero.xyxpos.core.data.order.OrderSettlementMutationInput
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager
import com.selvero.xyxpos.core.print.PrintLocalizedText

import java.math.BigDecimal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Public suspending entry points switch to Dispatchers.IO and delegate to private *Action
 * functions.
 */
object OrderUtil {

    /**
     * 在权威订单快照上重新校验已收款、抹零配置与手动附加费配置，然后计算结算汇总。
     */
    private fun calculateAuthoritativeSettlementSummary(
        input: OrderSettlementMutationInput,
        repository: LocalTableOrderRepository,
        request: OrderMutationRequest,
        order: OrderInfoEntity,
        authoritativeItems: List<OrderGoodsItemEntity>,
        authoritativePackages: List<OrderPackageItemEntity>,
        authoritativePayments: List<OrderSettlementPaymentLine>,
    ): OrderSettlementSummary {
        // The received-payment check runs before the settlement config is read. Any change to
        // payments since the input was frozen rejects the settlement before anything is
        // calculated.
        requireSettlementPaymentSnapshotMatches(input.receivedPayments, authoritativePayments)
        val config = ShopRuntimeConfigManager.settlementConfig()
        // A null or non-positive erase id means no erase config was chosen, so only a positive id
        // has to exist in the current config.
        input.selectedEraseConfigId?.takeIf { it > 0L }?.let { eraseId ->
            if (config.eraseConfigs.none { it.id == eraseId }) {
                throw OrderMutationRejectedException(
                    "ORDER_SETTLEMENT_ERASE_CONFIG_CONFLICT",
                    "结算抹零配置已经变化 eraseId=$eraseId",
                )
            }
        }
        val additionalFeeIds = config.additionalFees.mapTo(HashSet()) { it.id }
        // Every manual additional fee must still name a configured fee. An empty map always
        // passes.
        if (input.manualAdditionalFeeAmounts.keys.any { it !in additionalFeeIds }) {
            throw OrderMutationRejectedException(
                "ORDER_SETTLEMENT_ADDITIONAL_CONFIG_CONFLICT",
                "结算手动附加费配置已经变化",
            )
        }
        // Approval statuses are read from the repository's details, not from the input, so the
        // filter follows stored state.
        val approvalStatuses = OrderBatchFinancialPolicy.approvalStatusesByDetailId(
            repository.loadOrderInfoDetails(request.orderId),
        )
        return OrderSettlementCalculator.calculate(
            OrderSettlementCalculationInput(
                (authoritativeItems + authoritativePackages.toSettlementGoodsItems()).filter {
                    OrderBatchFinancialPolicy.isDetailFinanciallyEffective(it.detailId, approvalStatuses, true)
                },
                input.dinerCount,
                input.discount,
                authoritativePayments,
                config,
                input.selectedEraseConfigId,
                order.orderType,
                input.manualAdditionalFeeAmounts,
            ),
            OrderMoneyCalculationContext.fromOrder(order),
        )
    }

    private fun requireSettlementPaymentSnapshotMatches(
        frozen: List<OrderSettlementPaymentLine>,
        authoritative: List<OrderSettlementPaymentLine>,
    ) {
        // 每条已收款行必须有有效 paymentId，且不得重复或为负数
        fun List<OrderSettlementPaymentLine>.amountsById(): Map<Long, BigDecimal> {
            val amounts = associate { line ->
                val paymentId = line.paymentId?.takeIf { it > 0L }
                    ?: throw OrderMutationRejectedException(
                        "ORDER_SETTLEMENT_PAYMENT_IDENTITY_MISSING",
                        "结算已收款行缺少 paymentId",
                    )
                paymentId to line.amount
            }
            // associate keeps only the last amount for a repeated paymentId, so a map smaller than
            // the list means a duplicate. For example, three lines with ids 1, 2, 2 give two keys
            // and are rejected. An empty list passes and yields an empty map.
            if (amounts.size == size && amounts.values.all { it >= BigDecimal.ZERO }) {
                return amounts
            }
            throw OrderMutationRejectedException(
                "ORDER_SETTLEMENT_PAYMENT_IDENTITY_CONFLICT",
                "结算已收款行包含重复或无效事实",
            )
        }

        val frozenAmounts = frozen.amountsById()
        val authoritativeAmounts = authoritative.amountsById()
        // Comparing the key sets first makes requireNotNull below unable to fail. Amounts are
        // compared with compareTo rather than equals, so 10.0 and 10.00 count as the same payment
        // amount.
        val snapshotMatches = frozenAmounts.keys == authoritativeAmounts.keys &&
            frozenAmounts.all { (paymentId, amount) ->
                amount.compareTo(requireNotNull(authoritativeAmounts[paymentId])) == 0
            }
        if (!snapshotMatches) {
            throw OrderMutationRejectedException(
                "ORDER_SETTLEMENT_PAYMENT_SNAPSHOT_CONFLICT",
                "结算期间已收款事实发生变化",
            )
        }
    }

    internal fun buildCancelPackagePrintLines(
        orderId: Long,
        item: OrderPackageItemEntity,
        quantity: Int,
        reason: String?,
    ): List<String> {
        val order = getRepository().loadOrderById(orderId)
        // Falls back to the numeric order id when the order is missing or its orderSn is blank.
        val orderNo = order?.orderSn.orEmpty().ifBlank { orderId.toString() }
        // A blank item name prints the localized unknown-combo text.
        val dishName = item.name.orEmpty().ifBlank { PrintLocalizedText.resolve(R.string.print_unknown_combo) }
        return listOf(
            PrintLocalizedText.resolve(R.string.print_order_no_format, orderNo),
            orderReferencePrintLine(order, orderId),
            PrintLocalizedText.resolve(R.string.print_time_format, CoreTimeManager.currentShopDateTime()),
            "----------------",
            PrintLocalizedText.resolve(R.string.print_dish_format, dishName),
            PrintLocalizedText.resolve(R.string.print_quantity_format, "x" + quantity.coerceAtLeast(1)),
            PrintLocalizedText.resolve(R.string.print_reason_format, reason.orEmpty().ifBlank { "--" }),
            "----------------",
        )
    }

    suspend fun advanceKdsItem(
        itemId: Long,
        packageItem: Boolean,
        quantity: Int,
        expectedSourceProcess: OrderGoodsKdsProcess,
        operationId: String? = null,
    ): KdsDishAdvanceResult {
        return changeKdsItem(
            KdsMutationInput(itemId, packageItem, quantity, expectedSourceProcess, false, operationId),
        )
    }

    suspend fun rollbackKdsItem(
        itemId: Long,
        packageItem: Boolean,
        quantity: Int,
        expectedSourceProcess: OrderGoodsKdsProcess,
        operationId: String? = null,
    ): Boolean {
        val input = KdsMutationInput(itemId, packageItem, quantity, expectedSourceProcess, true, operationId)
        // Rollback exposes only the success flag of the shared KDS mutation.
        return changeKdsItem(input).success
    }

    /**
     * All KDS advance and rollback work runs on Dispatchers.IO.
     */
    private suspend fun changeKdsItem(input: KdsMutationInput): KdsDishAdvanceResult =
        withContext(Dispatchers.IO) {
            changeKdsItemAction(input)
        }

    suspend fun urgeDish(orderId: Long, itemId: Long? = null): Boolean {
        // The token and database are captured before withContext, so the IO work runs under the
        // shop scope that was current when the call was made.
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository { database }
        return withContext(Dispatchers.IO) {
            urgeDishAction(repository, orderId, database, itemId, token)
        }
    }

    suspend fun canRevokeCompletedPayment(orderId: Long, paymentId: Long): Boolean =
        withContext(Dispatchers.IO) {
            canRevokeCompletedPaymentAction(orderId, paymentId)
        }

    suspend fun revokeCompletedPayment(
        orderId: Long,
        paymentId: Long,
        reason: String? = null,
        manualRefundConfirmed: Boolean = false,
    ): Boolean {
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository { database }
        return withContext(Dispatchers.IO) {
            revokeCompletedPaymentAction(
                orderId,
                paymentId,
                repository,
                database,
                reason,
                manualRefundConfirmed,
                token,
            )
        }
    }

    suspend fun loadOrder(deskId: Long): OrderInfoEntity? =
        withContext(Dispatchers.IO) {
            loadOrderAction(deskId)
        }

    suspend fun loadOrderById(orderId: Long): OrderInfoEntity? =
        withContext(Dispatchers.IO) {
            loadOrderByIdAction(orderId)
        }

    suspend fun loadOrdersByIds(
        orderIds: Collection<Long>,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): List<OrderInfoEntity> =
        withContext(Dispatchers.IO) {
            loadOrdersByIdsAction(orderIds, shopId)
        }

    suspend fun loadOrdersByIdsReadOnly(
        orderIds: Collection<Long>,
        expectedShopId: Long,
    ): List<OrderInfoEntity> =
        withContext(Dispatchers.IO) {
            loadOrdersByIdsReadOnlyAction(expectedShopId, orderIds)
        }

    suspend fun loadActiveDeskOrders(deskId: Long): List<OrderInfoEntity> =
        withContext(Dispatchers.IO) {
            loadActiveDeskOrdersAction(deskId)
        }

    suspend fun loadRelatedOrders(orderId: Long): List<OrderInfoEntity> =
        withContext(Dispatchers.IO) {
            // Null entries from the repository are dropped, so callers get only loaded orders.
            loadRelatedOrdersAction(orderId).filterNotNull()
        }

    suspend fun loadStoreOrderEntities(
        businessStartDate: String,
        businessEndDateExclusive: String,
        storageStartDate: String,
        storageEndDateExclusive: String,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): List<OrderInfoEntity> =
        withContext(Dispatchers.IO) {
            loadStoreOrderEntitiesAction(
                businessStartDate = businessStartDate,
                businessEndDateExclusive = businessEndDateExclusive,
                storageStartDate = storageStartDate,
                storageEndDateExclusive = storageEndDateExclusive,
                shopId = shopId,
            )
        }

    suspend fun loadOrderInfoById(orderId: Long): OrderInfoEntity? =
        withContext(Dispatchers.IO) {
            loadOrderInfoByIdAction(orderId)
        }

    suspend fun loadOrderInfoForStateCheck(orderId: Long): OrderInfoEntity? =
        withContext(Dispatchers.IO) {
            loadOrderInfoForStateCheckAction(orderId)
        }

    suspend fun loadOrderGoodsItems(orderId: Long): List<OrderGoodsItemEntity> =
        withContext(Dispatchers.IO) {
            loadOrderGoodsItemsAction(orderId)
        }

    suspend fun loadOrderGoodsItems(orderIds: Collection<Long>): List<OrderGoodsItemEntity> =
        withContext(Dispatchers.IO) {
            loadOrderGoodsItemsByIdsAction(orderIds)
        }

    fun packageItemsToSettlementGoodsItems(packageItems: List<OrderPackageItemEntity>): List<OrderGoodsItemEntity> =
        packageItems.toSettlementGoodsItems()

    suspend fun loadOrderInfoDetails(orderId: Long): List<OrderInfoDetailEntity> =
        withContext(Dispatchers.IO) {
            loadOrderInfoDetailsAction(orderId)
        }

    private suspend fun loadOrderInfoForStateCheckAction(orderId: Long): OrderInfoEntity? {
        return getRepository().loadOrderById(orderId)
    }

    private suspend fun loadOrderGoodsItemsAction(orderId: Long): List<OrderGoodsItemEntity> {
        // Items are passed through filterVisibleGoodsItems, so the result can be shorter than the
        // stored rows.
        return filterVisibleGoodsItems(orderId, getRepository().loadOrderGoodsItems(orderId))
    }

    private suspend fun loadOrderGoodsItemsByIdsAction(orderIds: Collection<Long>): List<OrderGoodsItemEntity> {
        return buildList {
            // distinct stops an order's items from being loaded twice. Items are grouped by the
            // first appearance of each order id.
            orderIds.distinct().forEach { orderId -> addAll(loadOrderGoodsItemsAction(orderId)) }
        }
    }

    private suspend fun loadOrderInfoDetailsAction(orderId: Long): List<OrderInfoDetailEntity> {
        return getRepository().loadOrderInfoDetails(orderId)
    }

    private suspend fun loadOrdersByIdsAction(
        orderIds: Collection<Long>,
        shopId: Long,
    ): List<OrderInfoEntity> {
        return getRepository().loadOrdersByIdsForShop(orderIds, shopId)
    }

    private suspend fun loadOrdersByIdsReadOnlyAction(
        expectedShopId: Long,
        orderIds: Collection<Long>,
    ): List<OrderInfoEntity> {
        // Unlike loadOrdersByIds, this path rejects the read unless the current shop matches
        // expectedShopId.
        ShopRuntimeShopIdResolver.requireCurrentMatches(expectedShopId, "读取订单列表")
        return getRepository().loadOrdersByIdsForShop(orderIds, expectedShopId)
    }

    private suspend fun loadActiveDeskOrdersAction(deskId: Long): List<OrderInfoEntity> {
        return getRepository().loadActiveOrdersForDesk(deskId)
    }

    private suspend fun loadRelatedOrdersAction(orderId: Long): List<OrderInfoEntity?> {
        return getRepository().loadRelatedOrders(orderId)
    }

    private suspend fun loadStoreOrderEntitiesAction(
        businessStartDate: String,
        businessEndDateExclusive: String,
        storageStartDate: String,
        storageEndDateExclusive: String,
        shopId: Long,
    ): List<OrderInfoEntity> {
        return getRepository().loadOrdersByStorageRange(
            businessStartDate = businessStartDate,
            businessEndDateExclusive = businessEndDateExclusive,
            storageStartDate = storageStartDate,
            storageEndDateExclusive = storageEndDateExclusive,
            shopId = shopId,
        )
    }

    private suspend fun loadOrderInfoByIdAction(orderId: Long): OrderInfoEntity? {
        return getRepository().loadOrderById(orderId)
    }

    private suspend fun loadOrderAction(deskId: Long): OrderInfoEntity? {
        return getRepository().loadActiveOrderForDesk(deskId)
    }

    private suspend fun loadOrderByIdAction(orderId: Long): OrderInfoEntity? {
        return getRepository().loadOrderById(orderId)
    }

    private suspend fun changeKdsItemAction(
        input: KdsMutationInput,
    ): KdsDishAdvanceResult {
        val operatorStaffId = staffSupervisionGovernance(input.operatorStaffId)
        val orderId = if (input.isPackageKds) {
            queryOrderIdByPackageItem(input.itemId)
        } else {
            queryOrderIdByGoodsItem(input.itemId)
        }
        // A non-positive order id is treated as a missing target and reported as non-recoverable.
        if (orderId <= 0L) {
            throw OrderMutationRejectedException(
                code = "ORDER_MUTATION_TARGET_NOT_FOUND",
                message = "未找到需要变更的独立 KDS 操作项",
                recoverable = false,
            )
        }
        // The payload records every input, including the direction. The action type is
        // KDS_DISH_REVERSE when reversing and KDS_DISH_ADVANCE otherwise.
        return getRepository().mutateOrder(
            request = OrderMutationRequest(
                orderId = orderId,
                actionType = if (input.isReverse) {
                    "KDS_DISH_REVERSE"
                } else {
                    "KDS_DISH_ADVANCE"
                },
                source = "KDS",
                operatorStaffId = operatorStaffId,
                businessDate = resolveOrderBusinessDate(orderId),
                operationId = input.operationId,
                payload = mapOf(
                    "isPackageKds" to input.isPackageKds,
                    "itemId" to input.itemId,
                    "quantity" to input.quantity,
                    "expectedSourceProcess" to input.expectedSourceProcess.name,
                    "isReverse" to input.isReverse,
                ),
            ),
        ) { context ->
            val payload = if (input.isPackageKds) {
                // The package path returns only a Boolean, so it is wrapped here. The goods path
                // already returns a full result.
                KdsDishAdvanceResult(
                    success = context.applyPackageKdsAdvance(
                        itemId = input.itemId,
                        quantity = input.quantity,
                        expectedSourceProcess = input.expectedSourceProcess,
                        isReverse = input.isReverse,
                    ),
                )
            } else {
                context.applyGoodsKdsAdvance(
                    itemId = input.itemId,
                    quantity = input.quantity,
                    expectedSourceProcess = input.expectedSourceProcess,
                    isReverse = input.isReverse,
                )
            }
            // changed mirrors success, so a rejected advance or rollback is recorded as no change.
            OrderMutationResult(
                changed = payload.success,
                payload = payload,
            )
        }.payload
    }

    private suspend fun queryOrderIdByGoodsItem(itemId: Long): Long {
        return getRepository().requireOrderIdForGoodsItem(itemId)
    }

    private suspend fun queryOrderIdByPackageItem(itemId: Long): Long {
        return getRepository().requireOrderIdForPackageItem(itemId)
    }

    private suspend fun urgeDishAction(
        repository: LocalTableOrderRepository,
        orderId: Long,
        db: CoreRoomDatabase,
        itemId: Long?,
        tokenInput: ShopDataScopeToken?,
    ): Boolean {
        // The incoming token may be null. The scope is resolved before the repository call runs
        // inside it.
        val token = inheritShopDataScopeIfMissing(db, tokenInput)
        return ShopDataScope.runWithToken(db, token) {
            repository.urgeOrder(orderId, itemId) != null
        }
    }

    /**
     * 检查历史订单支付流水是否可整单撤销。
     */
    private suspend fun canRevokeCompletedPaymentAction(
        orderId: Long,
        paymentId: Long,
    ): Boolean {
        return getRepository().canRevokeCompletedPayment(orderId, paymentId)
    }

    private suspend fun revokeCompletedPaymentAction(
        orderId: Long,
        paymentId: Long,
        repository: LocalTableOrderRepository,
        db: CoreRoomDatabase,
        reason: String?,
        manualRefundConfirmed: Boolean,
        tokenInput: ShopDataScopeToken?,
    ): Boolean {
        // Non-positive ids fail with IllegalArgumentException before any scope or database work.
        require(orderId > 0L) { "orderId 非法" }
        require(paymentId > 0L) { "paymentId 非法" }
        val token = inheritShopDataScopeIfMissing(db, tokenInput)
        return ShopDataScope.runWithToken(db, token) {
            val result = repository.revokeCompletedPayment(
                orderId = orderId,
                paymentId = paymentId,
                reason = reason,
                manualRefundConfirmed = manualRefundConfirmed,
            )
            // A false result from the repository becomes an IllegalStateException. This path
            // therefore returns true only after a successful revoke.
            check(result) {
                "撤销历史支付失败 orderId=$orderId paymentId=$paymentId"
            }
            true
        }
    }
}
