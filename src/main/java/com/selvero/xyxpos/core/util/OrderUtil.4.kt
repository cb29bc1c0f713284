package com.selvero.xyxpos.core.util

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderAddDishResult
import com.selvero.xyxpos.core.data.order.OrderCreateResult
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.OrderMutationCommitContext
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculationInput
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculator
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.order.SplitOrderSaveRequest
import com.selvero.xyxpos.core.data.payment.OrderPaymentCommitRecoveryPolicy
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalCommitFact
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionReconcileResult
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionRegistry
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionOccupiedException
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionUnavailableException
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentCoordinator
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore
import com.selvero.xyxpos.core.data.payment.retireAbandonedPaymentSessionBeforeAcquire
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager
import com.selvero.xyxpos.core.log.CoreLogger

import java.math.BigDecimal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

object OrderUtil {

    private const val TAG = "OrderUtil"

    /**
     * One registry for the whole process, because this is an object. Every caller of
     * reconcileLocalPaymentSessionBeforeAcquire shares the same session state.
     */
    internal val paymentLocalSessionRegistry = OrderPaymentLocalSessionRegistry()

    suspend fun createOrUpdateOrder(
        deskId: Long,
        tableName: String?,
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity> = emptyList(),
        orderId: Long? = null,
        orderSource: String = "cashier",
        remark: String? = null,
        serviceStaffId: Long? = null,
        serviceStaffName: String? = null,
        bindDeskRecordOrderId: Boolean = true
    ): OrderCreateResult {
        // The shop token and database are captured on the calling thread. The check after
        // switching to IO fails the call if the shop changed in between.
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository { database }
        return withContext(Dispatchers.IO) {
            ShopDataScope.requireUnchanged(token)
            if (items.isEmpty() && packageItems.isEmpty()) {
                return@withContext OrderCreateResult(
                    success = false,
                    message = "商品不能为空",
                    code = OrderCreateResult.ERROR_BAD_REQUEST
                )
            }
            val finalDeskCode = deskId
            val qrisOrderId = orderId
            if (qrisOrderId != null) {
                val updated = repository.replaceHeldOrderItems(
                    holdId = qrisOrderId,
                    items = items,
                    packageItems = packageItems,
                    serviceStaffId = serviceStaffId,
                    serviceStaffName = serviceStaffName,
                    updateServiceStaff = true,
                    serviceStaffRequired = true,
                    deskId = finalDeskCode.toInt(),
                    expectedDeskId = finalDeskCode,
                    orderSource = orderSource,
                    useResultStock = true,
                    bindDeskRecordOrderId = bindDeskRecordOrderId
                )
                if (!updated.success || updated.order == null) {
                    return@withContext OrderCreateResult(
                        success = false,
                        message = updated.message ?: "订单更新失败",
                        code = updated.code ?: OrderCreateResult.ERROR_INVENTORY
                    )
                }
                val orderEntity = updated.order
                // The shop is checked again after the write and before the desk record is read. A
                // switch during the repository call then stops the receipt from being built
                // against another shop's data.
                ShopDataScope.requireUnchanged(token)
                val deskRecord = repository.loadActiveDeskRecord(
                    finalDeskCode,
                    orderEntity.id,
                    OrderHoldCleanupConfig.DEFAULT_TIMEOUT_MILLIS
                )
                val receiptData = deskRecord?.let {
                    OrderInfoUtil.buildReceiptData(
                        order = orderEntity,
                        deskRecord = it,
                        goodsCount = it.goodsCount,
                        printTime = System.currentTimeMillis()
                    )
                }
                return@withContext OrderCreateResult(
                    success = true,
                    message = "更新成功.",
                    orderInfo = orderEntity,
                    deskRecord = deskRecord,
                    receiptData = receiptData,
                    printItems = items.filter { it.deskOrderId == null }
                )
            }
            val currentOrder = repository.loadActiveHeldOrderByDeskId(finalDeskCode)
            // Calls with package items go through append or place on the repository. Goods-only
            // calls go through the stock-diff path further down.
            if (packageItems.isNotEmpty()) {
                if (currentOrder?.id != null) {
                    val appended = repository.appendOrderItems(
                        orderId = currentOrder.id,
                        items = items,
                        packageItems = packageItems,
                        deskId = finalDeskCode.toInt(),
                        serviceStaffId = serviceStaffId,
                        serviceStaffName = serviceStaffName,
                        orderSourceName = orderSource,
                        useResultStock = true,
                        useResultDesk = true,
                        bindDeskRecordOrderId = bindDeskRecordOrderId
                    )
                    if (!appended.success || appended.order == null) {
                        return@withContext OrderCreateResult(
                            success = false,
                            message = appended.message ?: "订单更新失败",
                            code = appended.code ?: OrderCreateResult.ERROR_INVENTORY
                        )
                    }
                    val orderEntity = appended.order
                    ShopDataScope.requireUnchanged(token)
                    val deskRecord = repository.loadActiveDeskRecord(
                        finalDeskCode,
                        orderEntity.id,
                        OrderHoldCleanupConfig.DEFAULT_TIMEOUT_MILLIS
                    )
                    val receiptData = deskRecord?.let {
                        OrderInfoUtil.buildReceiptData(
                            order = orderEntity,
                            deskRecord = it,
                            goodsCount = it.goodsCount,
                            printTime = System.currentTimeMillis()
                        )
                    }
                    return@withContext OrderCreateResult(
                        success = true,
                        message = "更新成功.",
                        orderInfo = orderEntity,
                        deskRecord = deskRecord,
                        receiptData = receiptData,
                        printItems = items.filter { it.deskOrderId == null }
                    )
                }

                val created = repository.placeOrderWithGoodsItems(
                    goodsItems = items,
                    packageItems = packageItems,
                    deskId = finalDeskCode.toInt(),
                    serviceStaffId = serviceStaffId,
                    serviceStaffName = serviceStaffName,
                    vipMemId = null,
                    remark = null,
                    orderSourceName = orderSource,
                    useResultStock = true,
                    useResultDesk = true,
                    bindDeskRecordOrderId = bindDeskRecordOrderId
                )
                if (!created.success || created.order == null) {
                    return@withContext OrderCreateResult(
                        success = false,
                        message = created.message ?: "下单失败",
                        code = created.code ?: OrderCreateResult.ERROR_INVENTORY
                    )
                }
                val orderEntity = created.order
                ShopDataScope.requireUnchanged(token)
                // Only a newly placed package order marks the order store dirty; the append branch
                // above does not.
                OrderOkRoomWriteObserver.markDirty("服务端订单")
                val deskRecord = repository.loadActiveDeskRecord(
                    finalDeskCode,
                    orderEntity.id,
                    OrderHoldCleanupConfig.DEFAULT_TIMEOUT_MILLIS
                )
                val receiptData = deskRecord?.let {
                    OrderInfoUtil.buildReceiptData(
                        order = orderEntity,
                        deskRecord = it,
                        goodsCount = it.goodsCount,
                        printTime = System.currentTimeMillis()
                    )
                }
                return@withContext OrderCreateResult(
                    success = true,
                    message = "下单成功.",
                    orderInfo = orderEntity,
                    deskRecord = deskRecord,
                    receiptData = receiptData,
                    printItems = items
                )
            }
            val baseItems = currentOrder?.goodsItemIds ?: emptyList()

            val newGoodsItems = items

            // changed is true when the held order already had lines or its orderStatu is 3. It
            // drives what filterPrintItems picks.
            val changed = baseItems.isNotEmpty() || currentOrder?.orderStatu == 3
            // With no held order the items get fresh selection state. With one, handleStock
            // compares the old and new lines first, and the lines to sync are then all marked
            // checked.
            val incomingItems = if (currentOrder == null) {
                OrderInfoUtil.buildItemsWithSelectionState(null, newGoodsItems)
            } else {
                val stockResult = OrderInfoUtil.handleStock(
                    currentOrder.goodsItemIds,
                    newGoodsItems,
                    currentOrder.orderStatu
                )
                OrderInfoUtil.markAllDishesChecked(stockResult.itemsToSync)
            }
            val allItems = null

            val submitItems = incomingItems
            val createResult = OrderInfoUtil.createOrder(
                deskId = finalDeskCode.toInt(),
                itemsToSubmit = submitItems,
                serviceStaffId = serviceStaffId,
                serviceStaffName = serviceStaffName.orEmpty(),
                vipMemId = null,
                remark = remark.orEmpty(),
                operatorId = null,
                operatorName = null,
                orderSourceName = orderSource,
                useResultStock = true,
                repository = repository
            )
            // A failed createOrder result is returned as is, with its own message and code.
            if (!createResult.success || createResult.order == null) {
                return@withContext createResult
            }
            val orderEntity = createResult.order
            ShopDataScope.requireUnchanged(token)
            // The desk record takes the order total, or zero when totalPrice is null.
            repository.updateDeskRecord(
                orderInfo = orderEntity,
                goodsItems = allItems,
                totalAmount = orderEntity.totalPrice ?: BigDecimal.ZERO,
            )
            val finalOrder = orderEntity
            val deskRecord = repository.loadActiveDeskRecord(
                finalDeskCode,
                finalOrder.id,
                OrderHoldCleanupConfig.DEFAULT_TIMEOUT_MILLIS
            )
            val printTime = System.currentTimeMillis()
            val printItems = OrderInfoUtil.filterPrintItems(
                allDishesFullPrint = false,
                orderStatus = currentOrder?.orderStatu,
                changed = changed,
                allItems = allItems,
                newItems = newGoodsItems,
                incomingAllItems = incomingItems,
                fullItemsWithPackages = emptyList(),
                hadExistingKitchenItems = baseItems.isNotEmpty()
            )
            // The message depends only on whether a held order existed before this call.
            val msg = if (currentOrder == null) "下单成功." else "更新成功."
            val receiptData = deskRecord?.let {
                OrderInfoUtil.buildReceiptData(
                    order = finalOrder,
                    deskRecord = it,
                    goodsCount = it.goodsCount,
                    printTime = printTime
                )
            }
            OrderCreateResult(
                success = true,
                message = msg,
                orderInfo = finalOrder,
                deskRecord = deskRecord,
                receiptData = receiptData,
                printItems = printItems
            )
        }
    }

    /**
     * Null ids and staff names are written as JSON null, so every key is always present.
     * dinerCount is stored as at least 1, so 0 becomes 1. Items and package items are nested as
     * JSON strings.
     */
    @Throws(JSONException::class)
    private fun buildQuickOrderApprovalContext(
        orderType: String,
        vipMemId: Long?,
        serviceStaffId: Long?,
        serviceStaffName: String?,
        remark: String,
        dinerCount: Int,
        deskRecordId: Long?,
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
    ): String = JSONObject()
        .put("type", "createQuickOrder")
        .put("orderType", orderType)
        .put("vipMemId", vipMemId ?: JSONObject.NULL)
        .put("serviceStaffId", serviceStaffId ?: JSONObject.NULL)
        .put("serviceStaffName", serviceStaffName ?: JSONObject.NULL)
        .put("remark", remark)
        .put("dinerCount", dinerCount.coerceAtLeast(1))
        .put("deskRecordId", deskRecordId ?: JSONObject.NULL)
        .put("itemsJson", JSON.toJSONString(items))
        .put("packageItemsJson", JSON.toJSONString(packageItems))
        .toString()

    // Records the operator who processed the approval into the stored context.
    @Throws(JSONException::class)
    private fun freezeApprovalActor(contextJson: String, command: OrderMutationCommitContext): String =
        JSONObject(contextJson)
            .put("processOperatorId", command.processOperatorId ?: JSONObject.NULL)
            .put("processOperatorName", command.processOperatorName ?: JSONObject.NULL)
            .toString()

    suspend fun createQuickOrder(
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity> = emptyList(),
        orderId: Long? = null,
        orderSource: String = "cashier",
        orderType: OrderType = OrderType.NO_TABLE_IN,
        vipMemId: Long? = null,
        serviceStaffId: Long? = null,
        serviceStaffName: String? = null,
        remark: String = "",
        dinerCount: Int = 1,
        applySettlementSummary: Boolean = false,
        asHeldDraft: Boolean = false,
        deskRecordId: Long? = null,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken(),
        originalDatabase: CoreRoomDatabase = CoreDatabaseManager.getDatabase()
    ): OrderCreateResult {
        ShopDataScope.requireUnchanged(expectedShopToken)
        val repository = LocalTableOrderRepository { originalDatabase }
        return withContext(Dispatchers.IO) {
            ShopDataScope.requireUnchanged(expectedShopToken)
            if (items.isEmpty() && packageItems.isEmpty()) {
                return@withContext OrderCreateResult(
                    success = false,
                    message = "商品不能为空",
                    code = OrderCreateResult.ERROR_BAD_REQUEST
                )
            }
            val packageItemsWithBbq = packageItems

            var order: OrderInfoEntity? = null
            val result = if (orderId != null) {
                // The original order is read inside the token's database scope, so a shop switch
                // cannot let it come from another shop's database.
                val originalOrder = ShopDataScope.useDatabase(expectedShopToken, originalDatabase) {
                    repository.loadOrderInfoById(orderId)
                }
                // Resubmitting a quick order that already has lines, or whose orderStatu is 3,
                // throws OrderApprovalRequiredException unless orderType is in
                // ADMIN_APPROVAL_TYPES. It throws rather than returning a failed result.
                if ((originalOrder?.goodsItemIds.orEmpty().isNotEmpty() || originalOrder?.orderStatu == 3) &&
                    !ADMIN_APPROVAL_TYPES.contains(orderType)
                ) {
                    throw OrderApprovalRequiredException(
                        actionType = "createQuickOrder",
                        orderType = orderType,
                        reason = "快单已有商品后重新提交需要主管授权"
                    )
                }
                repository.replaceHeldOrderItems(
                    holdId = orderId,
                    items = items,
                    resolvedOrder = originalOrder,
                    packageItems = packageItemsWithBbq,
                    orderType = orderType,
                    vipId = vipMemId,
                    remark = remark,
                    updateVip = true,
                    updateRemark = true,
                    serviceStaffId = serviceStaffId,
                    serviceStaffName = serviceStaffName,
                    updateServiceStaff = true,
                    serviceStaffRequired = true,
                    deskId = null,
                    expectedDeskId = null,
                    orderSource = orderSource,
                    useResultStock = true,
                )
            } else {
                val finalItems = items
                // A new quick order with any line that already carries a deskOrderId needs
                // approval, and this throws before anything is written.
                if (finalItems.any { it.deskOrderId != null }) {
                    throw OrderApprovalRequiredException(
                        actionType = "createQuickOrder",
                        orderType = orderType,
                        reason = "快餐单包含套餐明细，需要主管授权"
                    )
                }
                val context = OrderInfoUtil.QuickOrderContext(
                    orderType = orderType.name,
                    vipId = vipMemId,
                    serviceStaffId = serviceStaffId,
                    serviceStaffName = serviceStaffName.orEmpty(),
                    remark = remark,
                    dinerCount = dinerCount,
                    deskRecordId = deskRecordId
                )
                OrderInfoUtil.createQuickOrder(
                    items = finalItems,
                    packageItems = packageItemsWithBbq,
                    applySettlementSummary = applySettlementSummary,
                    asHeldDraft = asHeldDraft,
                    context = context,
                    operatorId = null,
                    operatorName = null,
                    orderSourceName = orderSource,
                    useResultStock = true,
                    repository = repository
                )
            }
            if (!result.success || result.order == null) {
                return@withContext result
            }
            order = result.order
            ShopDataScope.requireUnchanged(expectedShopToken)
            // The desk record comes from the result's desk record id, falling back to the
            // deskRecordId argument. When both are null, no receipt data is built.
            val deskRecord = ShopDataScope.useDatabase(expectedShopToken, originalDatabase) {
                LocalTableOrderRepository { originalDatabase }
                    .loadDeskRecordById(result.deskRecord?.id ?: deskRecordId)
            }
            val printTime = System.currentTimeMillis()
            val receiptData = deskRecord?.let {
                OrderInfoUtil.buildReceiptData(
                    order = order,
                    deskRecord = it,
                    goodsCount = it.goodsCount,
                    printTime = printTime
                )
            }
            // Every other field of the repository result is kept; only the desk record and receipt
            // data are replaced.
            result.copy(deskRecord = deskRecord, receiptData = receiptData)
        }
    }

    suspend fun retrieveHeldOrder(holdId: Long): OrderInfoEntity? {
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository { database }
        return withContext(Dispatchers.IO) {
            ShopDataScope.requireUnchanged(token)
            // A missing order returns null with no stock change.
            val existing = repository.loadOrderInfoById(holdId) ?: return@withContext null
            // Stock is returned and sold counts are lowered before the hold is cleared. If
            // restocking throws, the hold stays. The returned entity is the copy loaded before
            // clearing.
            repository.restockForClearedItems(
                itemsToRemove = existing.goodsItemIds,
                decreaseSoldCount = true
            )
            ShopDataScope.requireUnchanged(token)
            repository.clearHeldOrder(existing)
            existing
        }
    }

    suspend fun saveSplitOrders(
        deskId: Long?,
        tableName: String?,
        requests: List<SplitOrderSaveRequest>
    ): List<OrderInfoEntity> {
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository { database }
        return withContext(Dispatchers.IO) {
            ShopDataScope.requireUnchanged(token)
            // Without a desk nothing is saved and an empty list is returned.
            if (deskId == null) return@withContext emptyList()
            requests.mapNotNull { request ->
                val saved = repository.replaceHeldOrderItems(
                    holdId = request.sourceOrderId,
                    items = request.items,
                    serviceStaffId = request.serviceStaffId,
                    serviceStaffName = request.serviceStaffName,
                    updateServiceStaff = true,
                    serviceStaffRequired = true,
                    deskId = deskId.toInt(),
                    updateWithFullDesk = true,
                    useResultStock = true
                )
                // The first failed request throws and ends the loop. This function does not undo
                // requests saved before it.
                if (!saved.success || saved.order == null) {
                    throw IllegalStateException(saved.message ?: "分单主订单保存失败")
                }
                saved.order
            }
        }
    }

    suspend fun addDishes(
        deskId: Long?,
        tableName: String?,
        orderId: Long,
        baseOrderRevision: Int,
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity> = emptyList(),
        orderSource: String = "cashier",
        expectedShopToken: ShopDataScopeToken
    ): OrderAddDishResult {
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository { database }
        return withContext(Dispatchers.IO) {
            // The caller provides the token. An empty item list is reported before a missing desk.
            ShopDataScope.requireUnchanged(expectedShopToken)
            if (items.isEmpty() && packageItems.isEmpty()) {
                return@withContext OrderAddDishResult(
                    success = false,
                    message = "商品不能为空",
                    code = OrderAddDishResult.ERROR_BAD_REQUEST
                )
            }
            if (deskId == null) {
                return@withContext OrderAddDishResult(
                    success = false,
                    message = "缺少桌码，无法加菜",
                    code = OrderAddDishResult.ERROR_BAD_REQUEST
                )
            }
            val result = repository.appendOrderItems(
                orderId = orderId,
                items = items,
                packageItems = packageItems,
                deskId = deskId.toInt(),
                expectedDeskId = deskId,
                orderSourceName = orderSource,
                expectedOrderRevision = baseOrderRevision,
                useResultDesk = true
            )
            if (!result.success || result.order == null) {
                return@withContext OrderAddDishResult(
                    success = false,
                    message = result.message ?: "编辑失败",
                    code = result.code ?: OrderAddDishResult.ERROR_INVENTORY
                )
            }
            // The shop is checked again after the append, before the desk record is read for the
            // result.
            ShopDataScope.requireUnchanged(expectedShopToken)
            val order = result.order
            val deskRecord = repository.loadActiveDeskRecord(
                deskId,
                order.id,
                OrderHoldCleanupConfig.DEFAULT_TIMEOUT_MILLIS
            )
            OrderAddDishResult(
                success = true,
                message = null,
                order = order,
                deskRecord = deskRecord,
                printItems = items
            )
        }
    }

    private fun calculateOrderChangeSettlementSummary(
        repository: LocalTableOrderRepository,
        orderId: Long?,
        deskId: Long?,
        incomingItems: List<OrderGoodsItemEntity>,
        incomingPackageItems: List<OrderPackageItemEntity>,
        orderType: String?,
        replaceExistingItems: Boolean,
    ): OrderSettlementSummary {
        val existingOrder = orderId?.let { repository.loadOrderInfoById(it) }
        // When replacing, existing lines are left out, so the summary covers only the incoming
        // lines. Otherwise the order's financially effective lines are added in.
        val existingItems = if (!replaceExistingItems && existingOrder != null) {
            loadFinanciallyEffectiveOrderItems(repository, requireNotNull(existingOrder.id))
        } else {
            FinanciallyEffectiveOrderItems(emptyList(), emptyList())
        }
        // The order's own desk record is preferred. The active record for deskId is only used for
        // new orders or when the order has none.
        val desk = existingOrder?.id?.let { repository.loadDeskRecordByOrderId(it) }
            ?: deskId?.let { DeskInfoUtil.loadActiveDeskRecordByDeskIdBlocking(it) }
        val existingOrderId = existingOrder?.id
        // Package lines are converted to goods lines so the calculator sees one list. dinerCount
        // is at least 1: a dinerNumber of 0, or no desk at all, gives 1.
        return OrderSettlementCalculator.calculate(
            OrderSettlementCalculationInput(
                goodsItems = existingItems.goodsItems + incomingItems + (existingItems.packageItems + incomingPackageItems).toSettlementGoodsItems(),
                dinerCount = desk?.dinerNumber?.coerceAtLeast(1) ?: 1,
                discount = existingOrderId?.let { repository.loadOrderDiscount(it) } ?: OrderSettlementDiscount(),
                payments = existingOrderId?.let { repository.loadCompletedPaymentLines(it) }.orEmpty(),
                settlementConfig = ShopRuntimeConfigManager.settlementConfig(),
                orderType = existingOrder?.orderType ?: orderType,
                manualAdditionalFees = existingOrderId?.let { repository.loadManualAdditionalFeeAmounts(it) }.orEmpty()
            ),
            existingOrder?.let { OrderMoneyCalculationContext.fromOrder(it) } ?: OrderMoneyCalculationContext.current()
        )
    }

    internal fun lookupLocalPaymentCommitFact(
        paymentDatabase: CoreRoomDatabase,
        shopToken: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
        paymentId: Long,
    ): OrderPaymentLocalCommitFact {
        // The explicit shopId must equal the token's shop. Otherwise require throws
        // IllegalArgumentException before any read.
        require(shopId == shopToken.shopId)
        // The shop scope is checked before and after the read, so a fact read across a shop switch
        // is never returned.
        ShopDataScope.requireUnchanged(shopToken)
        val payment = paymentDatabase.orderPaymentDao().getById(paymentId, shopId)
        ShopDataScope.requireUnchanged(shopToken)
        // The payment may be null when no row matches id and shop. It is still handed to the
        // policy, which maps it to a commit fact.
        return OrderPaymentCommitRecoveryPolicy.localCommitFact(shopId, orderId, paymentId, payment)
    }

    /**
     * Runs before a payment session is acquired for an order. Steps run in a fixed order and any
     * of them can throw: retire an abandoned session, resume interrupted commits, reconcile a
     * committing payment, then release a session whose consumed payment is already committed.
     * Returning normally means the caller may acquire.
     */
    internal suspend fun reconcileLocalPaymentSessionBeforeAcquire(
        paymentDatabase: CoreRoomDatabase,
        orderId: Long,
        shopToken: ShopDataScopeToken,
    ) {
        val shopId = shopToken.shopId
        retireAbandonedPaymentSessionBeforeAcquire(
            database = paymentDatabase,
            shopToken = shopToken,
            registry = paymentLocalSessionRegistry,
            shopId = shopId,
            orderId = orderId,
            hasRecoverableQrisState = {
                QrisPendingSessionStore.load(shopToken.shopId, orderId) != null ||
                    PaymentCreationIntentCoordinator.hasCreationToRecover(
                        shopId = shopToken.shopId,
                        orderId = orderId,
                        shopToken = shopToken,
                        database = paymentDatabase,
                    )
            },
            recoverAbandonedSession = { sessionId ->
                releasePaymentSessionIfOwned(
                    database = CoreDatabaseManager.getDatabase(),
                    orderId = orderId,
                    token = shopToken,
                    sessionId = sessionId,
                    reason = "重启清理遗留支付",
                )
            },
            onRecoveryFailure = { e ->
                CoreLogger.e(TAG, "重启遗留支付会话清理失败 shopId=${shopToken.shopId} orderId=$orderId", e)
            },
        )
        OrderPaymentCommitRecoveryPolicy.resumeBeforeAcquire(
            database = paymentDatabase,
            shopToken = shopToken,
            registry = paymentLocalSessionRegistry,
            shopId = shopId,
            orderId = orderId,
            localFactFor = { paymentId ->
                lookupLocalPaymentCommitFact(paymentDatabase, shopToken, shopToken.shopId, orderId, paymentId)
            },
            recoverCommittingPayment = { paymentId ->
                val payment = paymentDatabase.orderPaymentDao().getById(paymentId, shopToken.shopId)
                if (payment?.injectCenterSyncStatus == OrderPaymentCommitRecoveryPolicy.INJECT_COMMITTING) {
                    paymentDatabase.orderPaymentDao().clearInjectCenterLocalTransactionAndMarkFailed(
                        paymentId = paymentId,
                        orderId = orderId,
                        opId = shopToken.shopId,
                        failureReason = OrderPaymentCommitRecoveryPolicy.RECOVERABLE_INJECT_FAILURE_REASON,
                        updatedAt = System.currentTimeMillis(),
                    )
                }
            },
        )
        when (
            paymentLocalSessionRegistry.reconcileCommittingPayment(
                database = paymentDatabase,
                shopToken = shopToken,
                shopId = shopId,
                orderId = orderId,
                localFactFor = { paymentId ->
                    lookupLocalPaymentCommitFact(paymentDatabase, shopToken, shopToken.shopId, orderId, paymentId)
                },
            )
        ) {
            // An unresolved committing payment means the order's session cannot be taken yet. The
            // caller gets OrderPaymentSessionOccupiedException instead of a second session.
            OrderPaymentLocalSessionReconcileResult.UNRESOLVED ->
                throw OrderPaymentSessionOccupiedException()
            else -> Unit
        }
        // A locally consumed payment may only free the session once it is committed.
        val staleLocalPaymentId = paymentLocalSessionRegistry.consumedPaymentId(
            paymentDatabase,
            shopToken,
            shopToken.shopId,
            orderId,
        )
            ?: return
        val staleFact = lookupLocalPaymentCommitFact(paymentDatabase, shopToken, shopToken.shopId, orderId, staleLocalPaymentId)
        // Any other fact keeps the session held, including a missing payment or one that does not
        // match.
        if (staleFact != OrderPaymentLocalCommitFact.MATCHING_PAYMENT_COMMITTED) {
            throw OrderPaymentSessionOccupiedException()
        }
        // The release only goes ahead for a session this process owns. Failing here means the
        // session could not be freed and surfaces as unavailable.
        if (!releasePaymentSessionIfOwned(paymentDatabase, orderId, shopToken)) {
            throw OrderPaymentSessionUnavailableException()
        }
    }

}
