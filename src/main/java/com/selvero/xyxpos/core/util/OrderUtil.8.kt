package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.DeskCleaningCommand
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderGoodsAmountCalculator
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.OrderMutationCommitContext
import com.selvero.xyxpos.core.data.order.OrderMutationRejectedException
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculationInput
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculator
import com.selvero.xyxpos.core.data.order.getOperationCount
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.PrintLocalizedText
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.math.BigDecimal

object OrderUtil {

    suspend fun executeDeskCleaningCommand(
        database: CoreRoomDatabase,
        command: DeskCleaningCommand,
        shopToken: ShopDataScopeToken,
        validateExecution: () -> Unit,
    ) {
        // The start time is taken before switching to the IO dispatcher, so the logged cost
        // includes the wait for that dispatcher. If the body throws, no completion line is logged.
        val startAt = System.nanoTime()
        withContext(Dispatchers.IO) {
            executeDeskCleaningCommandBody(
                command = command,
                shopToken = shopToken,
                validateExecution = validateExecution,
                startedAtNanos = startAt,
                database = database
            )
        }
        CoreLogger.perf(
            tag = "RefreshTrace",
            message = "desk_clean stage=complete cost=${(System.nanoTime() - startAt) / 1_000_000}ms success=true"
        )
    }

    suspend fun cancelDish(
        itemId: Long,
        quantity: Int,
        reason: String? = null,
        returnInventory: Boolean = true,
        damagedQuantity: Int = 0,
        printKitchenTicket: Boolean = true
    ): Boolean = submitDishCancellation(
        itemId = itemId,
        packageItem = false,
        quantity = quantity,
        reason = reason,
        returnInventory = returnInventory,
        damagedQuantity = damagedQuantity,
        printKitchenTicket = printKitchenTicket
    )

    suspend fun cancelPackageDish(
        packageItemId: Long,
        quantity: Int,
        reason: String? = null,
        returnInventory: Boolean = true,
        damagedQuantity: Int = 0,
        printKitchenTicket: Boolean = true
    ): Boolean = submitDishCancellation(
        itemId = packageItemId,
        packageItem = true,
        quantity = quantity,
        reason = reason,
        returnInventory = returnInventory,
        damagedQuantity = damagedQuantity,
        printKitchenTicket = printKitchenTicket
    )

    private suspend fun submitDishCancellation(
        itemId: Long,
        packageItem: Boolean,
        quantity: Int,
        reason: String?,
        returnInventory: Boolean,
        damagedQuantity: Int,
        printKitchenTicket: Boolean,
    ): Boolean {
        // The shop token and database are captured on the calling context before switching to IO.
        val shopToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.database
        val repository = LocalTableOrderRepository { database }
        return withContext(Dispatchers.IO) {
            submitDishCancellationBody(
                database = database,
                packageItem = packageItem,
                itemId = itemId,
                shopToken = shopToken,
                repository = repository,
                reason = reason,
                printKitchenTicket = printKitchenTicket,
                quantity = quantity,
                returnInventory = returnInventory,
                damagedQuantity = damagedQuantity,
            )
        }
    }

    /**
     * Recomputes the order settlement as if the dish were already cancelled and commits the
     * cancellation together with that settlement.
     */
    private fun commitDishCancellation(
        repository: LocalTableOrderRepository,
        request: OrderMutationRequest,
        context: OrderMutationCommitContext,
        shopToken: ShopDataScopeToken,
    ) {
        // The order must still belong to the captured shop and be at the revision the request was
        // built against; a missing revision counts as 0. Any mismatch fails the require before
        // anything is written.
        val input = requireNotNull(request.dishCancellationInput)
        val currentOrder = requireNotNull(repository.loadOrderById(request.orderId))
        require(
            currentOrder.deptId == shopToken.shopId &&
                (currentOrder.revision ?: 0) == request.baseOrderRevision
        )
        val currentItems = loadFinanciallyEffectiveOrderItems(repository, request.orderId)
        // Only the list that matches the packageItem flag is searched, so an id that exists only
        // in the other list is not found.
        val goodsItem = currentItems.goodsItems.takeIf { !input.packageItem }
            ?.firstOrNull { it.id == input.itemId }
        val packageItem = currentItems.packageItems.takeIf { input.packageItem }
            ?.firstOrNull { it.id == input.itemId }
        // When no item is found the quantity is 0, so the range 1..0 below is empty and the
        // request is rejected.
        val currentQuantity = goodsItem?.getOperationCount() ?: packageItem?.quantity ?: 0
        // Example: with 3 on the line, cancelling 1 to 3 is accepted; 0 or 4 is rejected.
        if (input.quantity !in 1..currentQuantity) {
            throw OrderMutationRejectedException(
                code = "DISH_CANCEL_REJECTED",
                message = "主机当前菜品不可退或数量已变化"
            )
        }
        val targetGoodsItems = currentItems.goodsItems.map { item ->
            if (item.id != goodsItem?.id) item
            else {
                // A weighed dish cannot be partly cancelled by count, so any accepted cancellation
                // zeroes the whole line.
                val newQuantity = if (item.weightDishes == true) BigDecimal.ZERO
                else BigDecimal.valueOf((currentQuantity - input.quantity).toLong())
                item.copy(operationCount = newQuantity)
            }
        }
        // Package items are converted and appended so that the settlement covers goods and package
        // lines together, with the cancelled line already reduced.
        val targetGoodsItemsForAmount = targetGoodsItems + toSettlementGoodsItems(
            currentItems.packageItems.map { item ->
                if (item.id != packageItem?.id) item
                else item.copy(quantity = currentQuantity - input.quantity)
            }
        )
        // With no desk record the diner count is 0.
        val dinerCount = repository.loadDeskRecordByOrderId(request.orderId)?.dinerNumber ?: 0
        val discount = repository.loadOrderDiscount(request.orderId)
        val paymentLines = repository.loadCompletedPaymentLines(request.orderId)
        val settlementConfig = ShopRuntimeConfigManager.settlementConfig()
        val manualFees = repository.loadManualAdditionalFeeAmounts(request.orderId)
        // The settlement is worked out from the post-cancellation items before the write and is
        // passed to the repository as its snapshot.
        val settlement = OrderSettlementCalculator.calculate(
            input = OrderSettlementCalculationInput(
                goodsItems = targetGoodsItemsForAmount,
                dinerCount = dinerCount,
                discount = discount,
                paymentLines = paymentLines,
                config = settlementConfig,
                orderType = currentOrder.orderType,
                manualFees = manualFees,
            ),
            moneyContext = OrderMoneyCalculationContext.fromOrder(currentOrder),
        )
        val done = if (input.packageItem) {
            repository.cancelOrderPackageItem(
                orderedItemId = input.itemId,
                quantity = input.quantity,
                remark = request.remark,
                returnInventory = input.returnInventory,
                damagedQuantity = input.damagedQuantity,
                settlementSnapshot = settlement,
                context = context,
            )
        } else {
            repository.cancelOrderGoodsItem(
                orderedItemId = input.itemId,
                quantity = input.quantity,
                remark = request.remark,
                returnInventory = input.returnInventory,
                damagedQuantity = input.damagedQuantity,
                settlementSnapshot = settlement,
                context = context,
            )
        }
        // A false result from the repository is turned into the same rejection code as the
        // quantity check.
        if (!done) {
            throw OrderMutationRejectedException("DISH_CANCEL_REJECTED", "主机未确认退菜")
        }
    }

    suspend fun cancelOrder(
        orderId: Long,
        reason: String? = null,
        returnInventory: Boolean = true,
        printGuestTicket: Boolean,
        printKitchenTicket: Boolean
    ): Boolean {
        val shopToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.database
        val repository = LocalTableOrderRepository { database }
        return withContext(Dispatchers.IO) {
            cancelOrderBody(
                repository = repository,
                orderId = orderId,
                database = database,
                reason = reason,
                returnInventory = returnInventory,
                printGuestTicket = printGuestTicket,
                printKitchenTicket = printKitchenTicket,
                shopToken = shopToken,
            )
        }
    }

    internal fun submitCancelOrderPrints(
        orderId: Long,
        printGuestTicket: Boolean,
        printKitchenTicket: Boolean,
        commandId: String? = null
    ) {
        // Print failures are logged and never reach the caller, so a cancellation that has been
        // committed is not undone by a printer problem.
        runCatching {
            val coordinator = CorePrintCoordinatorStore.get()
            val failedTasks = buildList {
                // The guest and kitchen submissions are tried independently; a failed guest ticket
                // does not skip the kitchen ticket.
                if (printGuestTicket &&
                    !coordinator.printCancelOrder(orderId = orderId, commandId = commandId)
                ) {
                    add("取消单")
                }
                if (printKitchenTicket &&
                    !coordinator.printKitchenCancelOrder(orderId = orderId, commandId = commandId)
                ) {
                    add("撤单厨单")
                }
            }
            // Fails with the names of every ticket that was not submitted, so the warning lists
            // all of them at once.
            check(failedTasks.isEmpty()) {
                "打印任务提交失败：" + failedTasks.joinToString()
            }
        }.onFailure { throwable ->
            CoreLogger.w(
                tag = "OrderUtil",
                message = "撤单打印任务提交失败 orderId=$orderId error=${throwable.message.orEmpty()}"
            )
        }
    }

    internal fun submitKitchenCancelDishPrint(
        orderId: Long?,
        lines: List<String>,
        commandId: String? = null
    ) {
        // Without an order id nothing is printed and nothing is logged.
        val resolvedOrderId = orderId ?: return
        runCatching {
            val submitted = CorePrintCoordinatorStore.get().printKitchenCancelDish(
                orderId = resolvedOrderId,
                lines = lines,
                commandId = commandId
            )
            check(submitted) { "退菜单打印任务提交失败" }
        }.onFailure { throwable ->
            CoreLogger.w(
                tag = "OrderUtil",
                message = "退菜单打印任务提交失败 orderId=$resolvedOrderId error=${throwable.message.orEmpty()}"
            )
        }
    }

    internal fun buildCancelDishPrintLines(
        orderId: Long?,
        item: OrderGoodsItemEntity?,
        quantity: Int,
        reason: String?
    ): List<String> {
        // Without an order id the ticket is a single explanatory line instead of the normal
        // layout.
        val resolvedOrderId = orderId ?: return listOf("缺少订单号，无法生成退菜单")
        val order = getRepository().loadOrderById(resolvedOrderId)
        // A missing order or a blank order number falls back to the numeric id.
        val orderName = order
            ?.orderSn
            .orEmpty()
            .ifBlank { resolvedOrderId.toString() }
        val name = item?.name
            .orEmpty()
            .ifBlank { PrintLocalizedText.resolve(R.string.print_unknown_item) }
        // A quantity below 1 is printed as 1; for example, 0 becomes 1.
        val copies = quantity.coerceAtLeast(1)
        val quantityText = item?.let {
            OrderGoodsAmountCalculator.quantityText(item = it, copies = copies)
        } ?: "x$copies"
        return listOf(
            PrintLocalizedText.resolve(R.string.print_order_no_format, orderName),
            orderReferencePrintLine(
                order = order,
                orderId = resolvedOrderId
            ),
            PrintLocalizedText.resolve(R.string.print_time_format, nowText()),
            "----------------",
            PrintLocalizedText.resolve(R.string.print_dish_format, name),
            PrintLocalizedText.resolve(R.string.print_quantity_format, quantityText),
            PrintLocalizedText.resolve(R.string.print_reason_format, reason.orEmpty().ifBlank { "--" }),
            "----------------"
        )
    }

}
