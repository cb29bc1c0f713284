package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.LocalTableOrderSnapshot
import com.selvero.xyxpos.core.data.order.OrderAdditionalRecordEntity
import com.selvero.xyxpos.core.data.order.OrderCurrentPricingItems
import com.selvero.xyxpos.core.data.order.OrderDeskSearchSummary
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderMutationCommitContext
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderProcessEntity
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculationInput
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculator
import com.selvero.xyxpos.core.data.order.OrderSettlementConfig
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.OrderTaxRecordEntity
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.order.PreparedOrderUpdate
import com.selvero.xyxpos.core.data.order.nextOrderRevision
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.PrintLocalizedText
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OrderUtil {
    suspend fun loadOrderProcesses(orderId: Long): List<OrderProcessEntity> =
        withContext(Dispatchers.IO) { queryOrderProcesses(orderId) }

    suspend fun loadOrderDeskSearchSummaries(
        orders: Collection<OrderInfoEntity>,
        shopId: Long
    ): Map<Long, OrderDeskSearchSummary> = withContext(Dispatchers.IO) {
        queryOrderDeskSearchSummaries(orders, shopId)
    }

    suspend fun loadOrderPackageItems(orderId: Long): List<OrderPackageItemEntity> =
        withContext(Dispatchers.IO) { queryOrderPackageItemsById(orderId) }

    suspend fun loadOrderPackageItems(orderIds: Collection<Long>): List<OrderPackageItemEntity> =
        withContext(Dispatchers.IO) { queryOrderPackageItemsByIds(orderIds) }

    suspend fun loadOrderTaxRecords(orderId: Long): List<OrderTaxRecordEntity> =
        withContext(Dispatchers.IO) { queryOrderTaxRecords(orderId) }

    suspend fun loadOrderAdditionalRecords(orderId: Long): List<OrderAdditionalRecordEntity> =
        withContext(Dispatchers.IO) { queryOrderAdditionalRecords(orderId) }

    suspend fun loadDeskRecordByOrderId(orderId: Long): DeskRecordEntity? =
        withContext(Dispatchers.IO) { queryDeskRecordByOrderId(orderId) }

    suspend fun updateOrderDinerNumber(orderId: Long, dinerNumber: Int): Boolean {
        // The shop scope is captured on the caller's thread before switching to IO, so the write
        // is checked against the shop that was active when the call was made.
        val scopeToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository(databaseProvider = { database })
        return withContext(Dispatchers.IO) {
            updateOrderDinerNumberInTransaction(
                repository,
                orderId,
                database,
                dinerNumber,
                scopeToken
            )
        }
    }

    suspend fun updateQuickOrderType(
        orderId: Long,
        orderType: OrderType
    ): Boolean {
        val scopeToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository(databaseProvider = { database })
        return withContext(Dispatchers.IO) {
            updateQuickOrderTypeInTransaction(
                repository,
                orderId,
                database,
                orderType,
                scopeToken
            )
        }
    }

    private fun commitOrderContext(
        database: CoreRoomDatabase,
        request: OrderMutationRequest,
        context: OrderMutationCommitContext,
        scopeToken: ShopDataScopeToken
    ) {
        val repository = LocalTableOrderRepository(
            validateExecution = context.validateExecution,
            databaseProvider = { database }
        )
        // Only locally authoritative shops may commit here; any other authority mode makes this
        // throw IllegalStateException before anything is read or written.
        check(
            OrderSyncBridge.resolveOrderMutationAuthority(scopeToken) ==
                OrderMutationAuthorityMode.LOCAL_AUTHORITY
        )
        val order = requireNotNull(repository.loadOrderById(request.orderId))
        // The stale-write guard: if the order changed after the request was built, this throws
        // IllegalArgumentException rather than overwriting the newer revision.
        require(order.revision == request.baseOrderRevision)
        val deskRecord = repository.loadDeskRecordByOrderId(request.orderId)
        // Member and service-staff changes do not affect money, so they skip the settlement
        // recalculation and commit the order and desk record together against their expected prior
        // state.
        if (request.type in setOf(
                OrderMutationType.UPDATE_MEMBER,
                OrderMutationType.UPDATE_SERVICE_STAFF
            )
        ) {
            val processOperator = context.processOperatorName
            // Read once so the order and the desk record carry the same operator and timestamp.
            val processTime = nowText()
            val isMemberMutation = request.type == OrderMutationType.UPDATE_MEMBER
            PreparedOrderUpdate.commitIdentity(
                database = database,
                expectedOrder = order,
                updatedOrder = if (isMemberMutation) {
                    order.copy(vipMemId = request.vipMemId)
                } else {
                    order.copy(
                        serviceStaffId = request.serviceStaffId,
                        serviceStaffName = request.serviceStaffName
                    )
                }.copy(
                    revision = nextOrderRevision(order.revision),
                    processOperatorName = processOperator,
                    processTime = processTime
                ),
                expectedDeskRecord = deskRecord,
                updatedDeskRecord = if (isMemberMutation) {
                    // With no desk record, both expected and updated desk records stay null and
                    // only the order is changed.
                    deskRecord?.copy(
                        vipMemId = request.vipMemId,
                        memberText = request.memberText,
                        processOperatorName = processOperator,
                        processTime = processTime
                    )
                } else {
                    deskRecord?.copy(
                        serviceStaffName = request.serviceStaffName,
                        processOperatorName = processOperator,
                        processTime = processTime
                    )
                },
                scopeToken = scopeToken,
                commitContext = context
            )
            return
        }
        val dinerNumber = if (request.type == OrderMutationType.UPDATE_DINERS) {
            request.dinerCount
        } else {
            // Other mutations keep the desk's diner count, clamped to at least 1; 0 or a missing
            // desk record becomes 1.
            deskRecord?.dinerNumber?.coerceAtLeast(1) ?: 1
        }
        val orderType = if (request.type == OrderMutationType.UPDATE_DINING_TYPE) {
            // A dining-type change must carry its new type; a null orderType throws here.
            requireNotNull(request.orderType)
        } else {
            order.orderType
        }
        // Totals are recomputed with the new diner count or dining type, because settlement takes
        // both as inputs.
        val summary = OrderSettlementCalculator.calculate(
            OrderSettlementCalculationInput(
                items = loadFinanciallyEffectiveOrderItems(repository, request.orderId).toSettlementItems(),
                dinerNumber = dinerNumber,
                discountConfig = repository.loadOrderDiscount(request.orderId),
                payments = repository.loadCompletedPaymentLines(request.orderId),
                settlementConfig = ShopRuntimeConfigManager.settlementConfig(),
                orderType = orderType,
                manualAdditionalFeeAmounts = repository.loadManualAdditionalFeeAmounts(
                    request.orderId
                )
            ),
            context = OrderMoneyCalculationContext.fromOrder(order)
        )
        val committed = if (request.type == OrderMutationType.UPDATE_DINERS) {
            repository.updateOrderDinerNumber(
                request.orderId,
                dinerNumber,
                summary,
                context
            )
        } else {
            repository.updateQuickOrderType(
                request.orderId,
                requireNotNull(OrderType.fromValue(orderType)),
                summary,
                context
            )
        }
        // A false result from the repository becomes an exception instead of a silent no-op.
        check(committed) { "订单上下文修改未完成 orderId=${request.orderId}" }
    }

    suspend fun moveOrderToDesk(
        orderId: Long,
        targetDeskId: Long
    ): List<OrderInfoEntity> {
        val scopeToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository(databaseProvider = { database })
        return withContext(Dispatchers.IO) {
            moveOrderToDeskInTransaction(
                orderId,
                targetDeskId,
                scopeToken,
                repository,
                database
            )
        }
    }

    // Returns null when the capture fails; cancellation is rethrown.
    private fun <T> captureOrderPublicationData(
        action: String,
        orderId: Long?,
        scopeToken: ShopDataScopeToken,
        capture: () -> T
    ): T? {
        // runCatching also catches coroutine cancellation, so it is rethrown below rather than
        // turned into a null result.
        val result = runCatching {
            ShopDataScope.requireUnchanged(scopeToken)
            capture()
        }.onFailure { error ->
            if (error is CancellationException) {
                throw error
            }
            CoreLogger.e(
                "OrderUtil",
                "订单辅助资料读取失败 action=$action shopId=${scopeToken.shopId} orderId=$orderId",
                error
            )
            // Checked again after logging: if the shop changed, this throws instead of returning
            // null, so a shop switch is not reported as missing data.
            ShopDataScope.requireUnchanged(scopeToken)
        }
        return result.getOrNull()
    }

    internal fun submitTableTransferPrint(
        orderId: Long,
        lines: List<String>,
        commandId: String
    ) {
        // A print failure is only logged and never propagates, so the caller's outcome does not
        // depend on the printer.
        runCatching {
            val submitted = CorePrintCoordinatorStore.get().printTableTransferOrder(
                orderId = orderId,
                lines = lines,
                commandId = commandId
            )
            // A false return is turned into a failure so that it reaches the warning log.
            check(submitted) { "移桌单打印任务提交失败" }
        }.onFailure { error ->
            CoreLogger.w(
                "OrderUtil",
                "移桌单打印任务提交失败 orderId=$orderId error=${error.message.orEmpty()}"
            )
        }
    }

    internal fun buildTableTransferPrintLines(
        orderId: Long,
        targetDeskId: Long
    ): List<String> {
        val order = getRepository().loadOrderById(orderId)
        val sourceDeskId = getRepository().loadDeskRecordByOrderId(orderId)?.deskId
        val sourceDeskName = sourceDeskId?.let {
            DeskInfoUtil.loadDeskInfoSnapshotBlocking(it)
        }?.name.orEmpty().ifBlank { "--" }
        val targetDeskName = DeskInfoUtil.loadDeskInfoSnapshotBlocking(targetDeskId)
            ?.name
            .orEmpty()
            .ifBlank { targetDeskId.toString() }
        return listOf(
            PrintLocalizedText.resolve(R.string.print_order_no_format, order?.orderSn.orEmpty().ifBlank { orderId.toString() }),
            PrintLocalizedText.resolve(R.string.print_from_table_format, sourceDeskName),
            PrintLocalizedText.resolve(R.string.print_to_table_format, targetDeskName),
            PrintLocalizedText.resolve(R.string.print_time_format, CoreTimeManager.currentShopDateTime()),
            "----------------"
        )
    }

    suspend fun loadTableSnapshot(): LocalTableOrderSnapshot {
        // The cached snapshot is returned as is; the database is only queried when no snapshot is
        // cached.
        return getCachedSnapshot() ?: refreshTableSnapshot()
    }

    suspend fun refreshTableSnapshot(): LocalTableOrderSnapshot {
        // The shop id is resolved before switching to IO, so the refresh targets the shop that was
        // current at call time.
        val shopId = ShopDataScope.requireCurrentShopId()
        return withContext(Dispatchers.IO) {
            refreshTableSnapshotForShop(shopId)
        }
    }

    suspend fun loadSettlementConfig(): OrderSettlementConfig =
        withContext(Dispatchers.IO) { querySettlementConfig() }

    suspend fun loadCurrentOrderPricing(
        order: OrderInfoEntity,
        items: List<OrderGoodsItemEntity>,
        packages: List<OrderPackageItemEntity>
    ): OrderCurrentPricingItems {
        // Captured before the dispatcher switch, as in the update methods.
        val scopeToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        return withContext(Dispatchers.IO) {
            queryCurrentOrderPricing(order, scopeToken, items, packages, database)
        }
    }

}
