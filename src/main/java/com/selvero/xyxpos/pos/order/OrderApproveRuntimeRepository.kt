/*
 * Builds the approval queue shown to POS staff and carries out the approve or reject decision for
 * each pending order batch. loadPendingItems reads the queued batches for the current shop and
 * loads their related rows in bulk. It checks inventory per batch and turns each batch into an
 * OrderApproveItemUiState; a batch is dropped when its dish list cannot be read or is empty.
 * loadRejectRefund works out the offline refund shown before a rejection, and resolve submits the
 * approval command, turning known failure messages into typed exceptions. The top-level helpers
 * validate inventory items and parse audit snapshot JSON into OrderAuditDishSnapshot rows. Each
 * public method captures a ShopDataScope token on entry and passes it to every shop-scoped call.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.order.H5ApprovalPaymentPolicy
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderApprovalCommand
import com.selvero.xyxpos.core.data.order.OrderApprovalCommands
import com.selvero.xyxpos.core.data.order.OrderApprovalTimePolicy
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderDetailAuditOutcome
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.OrderOperationFailureRecovery
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.pos.bean.order.OrderApprovalOfflineRefundUiState
import com.selvero.xyxpos.pos.bean.order.OrderApprovalRejectProgress
import com.selvero.xyxpos.pos.bean.order.OrderApproveInventoryStatus
import com.selvero.xyxpos.pos.bean.order.OrderApproveItemUiState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.order.OrderAuditRequestSnapshotEntity
import com.selvero.xyxpos.core.data.order.OrderGoodsAmountCalculator
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderGoodsQuantity
import com.selvero.xyxpos.core.data.order.getOperationCount
import com.selvero.xyxpos.core.data.order.OrderItemOptionDisplayFormatter
import com.selvero.xyxpos.core.data.order.OrderItemSnapshotJsonCodec
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderApproveDishUiState
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields. Each of its three methods moves its database work onto Dispatchers.IO and
 * captures its own shop token.
 */
object OrderApproveRuntimeRepository {

    /**
     * Result order is newest createTime first, then higher id first. The local entities loaded
     * here supply only the batch remark; every other field comes from the queue entries read
     * inside the scoped block.
     */
    suspend fun loadPendingItems(): List<OrderApproveItemUiState> = withContext(Dispatchers.IO) {
        val token = ShopDataScope.captureToken()
        val localEntities = OrderApproveQueueManager
            .restoreLocalPendingForUi(token)
            .associateBy { it.id }
        val items = ShopDataScope.withUnchanged(token) {
        val shopId = token.shopId
        val database = CoreDatabaseManager.database
        // Entries from other shops are filtered out. createTime is compared as a string, with null
        // treated as empty, so rows without a time sort last. Ties go to the higher id, with a
        // null id counted as 0.
        val pendingDetails = OrderApproveQueueManager.getAll()
            .filter { entity -> entity.deptId == shopId }
            .sortedWith(compareByDescending<OrderInfoDetailEntity> { it.createTime.orEmpty() }
                .thenByDescending { it.id ?: 0L })
        // An empty queue returns at once, without running any DAO query.
        if (pendingDetails.isEmpty()) return@withUnchanged emptyList()
        val detailIds = pendingDetails
            .mapNotNull { it.id }
            .distinct()
        // Ids are sent in chunks of at most 300 per query. For example, 650 ids make three queries
        // of 300, 300 and 50. If two continuations share a detailId, associateBy keeps the last
        // one.
        val approvalContinuations = detailIds
            .chunked(300)
            .flatMap { chunk ->
                database.orderApprovalContinuationDao()
                    .getByDetailIds(chunk, shopId)
            }
            .associateBy { it.detailId }
        val orderIds = pendingDetails
            .mapNotNull { it.orderId }
            .distinct()
        val orderAuditSnapshots = database.orderAuditRequestSnapshotDao()
            .getByDetailIds(detailIds, shopId)
            .associateBy { it.detailId }
        // Orders with a null id are dropped, so ordersById holds only rows it can be keyed by.
        val ordersById = database.orderInfoDao()
            .getByIdsForShop(orderIds, shopId)
            .mapNotNull { order -> order.id?.let { it to order } }
            .toMap()
        // Only backend H5 batches need flow configs and payments, so their distinct order ids
        // bound the two lookups that follow.
        val h5OrderIds = pendingDetails
            .asSequence()
            .filter { detail ->
                OrderApprovalTimePolicy.isBackendH5(
                    sourceValue = detail.source,
                    sourceSn = detail.sourceSn,
                )
            }
            .mapNotNull { detail -> detail.orderId }
            .distinct()
            .toList()
        val flowConfigs = h5OrderIds
            .chunked(300)
            .flatMap { chunk ->
                database.orderFlowConfigDao()
                    .getByIds(chunk, shopId)
            }
            .associateBy { it.id }
        val prepayOrderIds = h5OrderIds.filter { orderId ->
            H5ApprovalPaymentPolicy.requiresPrepayment(
                order = ordersById[orderId],
                flow = flowConfigs[orderId],
            )
        }
        val paymentsByOrder = prepayOrderIds
            .chunked(300)
            .flatMap { chunk ->
                database.orderPaymentDao()
                    .getByOrderIds(chunk, shopId)
            }
            .groupBy { it.orderId }
        val goodsItems = database.orderGoodsItemDao().getByOrderIds(orderIds, shopId)
        val packageItems = database.orderPackageItemDao().getByOrderIds(orderIds, shopId)
        val goodsByOrder = goodsItems.groupBy { it.orderId }
        val packageByOrder = packageItems.groupBy { it.orderId }
        // Desk records are queried only when at least one order has a deskRecordId; otherwise the
        // map stays empty and no query runs.
        val deskRecordsById = ordersById.values
            .mapNotNull { it.deskRecordId }
            .distinct()
            .takeIf { it.isNotEmpty() }
            ?.let { database.deskRecordDao().getByIds(it, shopId).associateBy { record -> record.id } }
            ?: emptyMap()
        val deskById = (
            ordersById.values.mapNotNull { it.deskId } +
                deskRecordsById.values.mapNotNull { it.deskId }
            )
            .distinct()
            .takeIf { it.isNotEmpty() }
            ?.let { database.deskInfoDao().getByIds(it, shopId).associateBy { desk -> desk.id } }
            ?: emptyMap()
        val detailIdSet = detailIds.toSet()
        // Rows are regrouped by batch, keeping only rows whose detailId belongs to a pending
        // batch. Rows with a null detailId are dropped. This map feeds only the inventory check.
        val goodsByDetail = goodsByOrder.values
            .flatten()
            .mapNotNull { goods -> goods.detailId?.takeIf(detailIdSet::contains)?.let { it to goods } }
            .groupBy({ it.first }, { it.second })
        val packageByDetail = packageByOrder.values
            .flatten()
            .mapNotNull { packageItem -> packageItem.detailId?.takeIf(detailIdSet::contains)?.let { it to packageItem } }
            .groupBy({ it.first }, { it.second })
        // Batches with validated items go into inventoryItemsByDetail. Batches that lack an
        // orderId or fail validation go into inventoryBlockedDetails. A batch in the blocked set
        // is shown as UNVERIFIED.
        val inventoryItemsByDetail = mutableMapOf<Long, OrderApprovalInventoryItems>()
        val inventoryBlockedDetails = mutableSetOf<Long>()
        pendingDetails.forEach { pendingDetail ->
            val detailId = pendingDetail.id ?: return@forEach
            val orderId = pendingDetail.orderId ?: run {
                inventoryBlockedDetails += detailId
                return@forEach
            }
            // Formal rows take precedence; the request snapshot is parsed only when the batch has
            // no formal goods or package rows.
            val inventoryItemsResult = resolveApprovalInventoryItems(
                formalGoodsItems = goodsByDetail[detailId].orEmpty(),
                formalPackageItems = packageByDetail[detailId].orEmpty(),
                requestSnapshot = orderAuditSnapshots[detailId],
                expectedShopId = shopId,
                expectedOrderId = orderId,
                expectedDetailId = detailId,
            )
            inventoryItemsResult.onSuccess { items ->
                inventoryItemsByDetail[detailId] = items
            }.onFailure { error ->
                inventoryBlockedDetails += detailId
                CoreLogger.e(
                    "ApproveDialog",
                    "审核库存明细无法校验 detailId=$detailId",
                    error,
                )
            }
        }
        // The cache is refreshed only when it is not ready, then checked again. Any exception is
        // logged and counts as not ready.
        val cacheReady = runCatching {
            if (!GoodsInventoryManager.isCacheReady()) {
                GoodsInventoryManager.refreshCache(
                    database = database,
                    expectedShopToken = token,
                )
            }
            GoodsInventoryManager.isCacheReady()
        }.onFailure { error ->
            CoreLogger.e("ApproveDialog", "审核库存缓存刷新失败", error)
        }.getOrDefault(false)
        // This flag is set only in onSuccess. getOrDefault(emptyMap()) alone cannot tell a failed
        // build apart from a successful empty one.
        var inventoryRequestsReady = false
        val inventoryRequests = if (!cacheReady) {
            emptyMap()
        } else {
            runCatching {
                LocalTableOrderRepository().buildInventoryLockRequestsByDetail(
                    itemsByDetailId = inventoryItemsByDetail.mapValues { (_, items) ->
                        items.goodsItems
                    },
                    packageItemsByDetailId = inventoryItemsByDetail.mapValues { (_, items) ->
                        items.packageItems
                    },
                )
            }.onSuccess {
                inventoryRequestsReady = true
            }.onFailure { error ->
                CoreLogger.e("ApproveDialog", "审核库存请求汇总失败", error)
            }.getOrDefault(emptyMap())
        }
        // If the cache or the requests are not ready, every batch is UNVERIFIED. Otherwise, a
        // batch with validated items has its requests resolved by OrderApprovalInventoryPolicy,
        // using GoodsInventoryManager::loadAvailableCount to read stock.
        val inventoryByDetail = pendingDetails
            .mapNotNull { it.id }
            .associateWith { detailId ->
                when {
                    !inventoryRequestsReady ||
                        detailId in inventoryBlockedDetails ||
                        detailId !in inventoryItemsByDetail -> {
                        OrderApproveInventoryStatus.UNVERIFIED
                    }
                    else -> OrderApprovalInventoryPolicy.resolve(
                        requests = inventoryRequests[detailId].orEmpty(),
                        availableCount = GoodsInventoryManager::loadAvailableCount,
                    )
                }
            }
        // Each batch yields at most one UI item. Batches with a missing id or orderId, or with an
        // unreadable or empty dish list, yield none.
        pendingDetails.mapNotNull { detailEntity ->
            val detailId = detailEntity.id ?: return@mapNotNull null
            val orderId = detailEntity.orderId ?: return@mapNotNull null
            // The queue entry itself is the fallback, so its remark is used when no matching local
            // entity exists.
            val localEntity = localEntities[detailId]
                ?.takeIf { it.orderId == orderId }
                ?: detailEntity
            val order = ordersById[orderId]
            val orderAuditSnapshot = orderAuditSnapshots[detailId]
            val currentGoodsRows = goodsByOrder[orderId]
                .orEmpty()
                .filter { it.detailId == detailId }
            val currentPackageRows = packageByOrder[orderId]
                .orEmpty()
                .filter { it.detailId == detailId }
            val currentRowsAvailable = currentGoodsRows.isNotEmpty() ||
                currentPackageRows.isNotEmpty()
            // Money is calculated in the context of the order when the order row was found, and
            // otherwise in the current context.
            val moneyCalculationContext = order?.let(
                OrderMoneyCalculationContext::fromOrder,
            ) ?: OrderMoneyCalculationContext.current()
            // Both sources are passed as lambdas, so only the one that
            // resolveOrderApprovalDisplaySource invokes is built. getOrThrow inside them turns a
            // parse failure into an exception for the outer runCatching. With no snapshot, the
            // snapshot lambda yields an empty list.
            val displaySource = runCatching {
                resolveOrderApprovalDisplaySource(
                    hasCurrentRows = currentRowsAvailable,
                    current = {
                        mapFormalOrderAuditItems(
                            goodsItems = currentGoodsRows,
                            packageItems = currentPackageRows,
                            money = moneyCalculationContext,
                        ).getOrThrow()
                    },
                    snapshot = {
                        orderAuditSnapshot?.let { snapshot ->
                            parseOrderAuditGoodsItems(
                                json = snapshot.goodsItemsJson,
                                money = moneyCalculationContext,
                            ).getOrThrow() + parseOrderAuditPackageItems(
                                json = snapshot.packageItemsJson,
                                money = moneyCalculationContext,
                            ).getOrThrow()
                        }.orEmpty()
                    },
                )
            }.getOrElse { error ->
                CoreLogger.e(
                    "ApproveDialog",
                    "审核明细读取失败 shopId=$shopId orderId=$orderId detailId=$detailId " +
                        "hasCurrentRows=$currentRowsAvailable",
                    error,
                )
                // A failure drops only this batch; the rest of the queue still loads.
                return@mapNotNull null
            }
            // A batch with no dishes to show is dropped, so the dialog never offers a batch
            // without trusted dish rows.
            if (displaySource.isEmpty()) {
                CoreLogger.e(
                    "ApproveDialog",
                    "审核批次没有可信菜品明细，拒绝进入审核 detailId=$detailId",
                )
                return@mapNotNull null
            }
            // A continuation is used only when it belongs to the same order; its contextJson goes
            // into the identifier.
            val continuation = approvalContinuations[detailId]
                ?.takeIf { it.orderId == orderId }
            val contextJson = continuation?.contextJson
            val recordDeskId = order?.deskRecordId
                ?.let { deskRecordsById[it] }
                ?.deskId
            // First non-blank desk name, preferring the desk of the desk record.
            val desk = sequenceOf(recordDeskId, order?.deskId)
                .filterNotNull()
                .distinct()
                .mapNotNull { deskId -> deskById[deskId]?.name }
                .firstOrNull { it.isNotBlank() }
            // Order fields are used when they are non-blank, with the snapshot's display values as
            // the fallback.
            val identifier = OrderApprovalIdentifierPolicy.resolve(
                orderId = orderId,
                orderType = order?.orderType?.takeIf { it.isNotBlank() }
                    ?: orderAuditSnapshot?.displayOrderType,
                deskName = desk,
                takeNo = order?.takeNo?.takeIf { it.isNotBlank() }
                    ?: orderAuditSnapshot?.displayTakeNo,
                contextJson = contextJson,
                snapshotTableName = orderAuditSnapshot?.displayTableName,
            )
            // Any batch that is not backend H5 counts as paid. An H5 batch depends on canPass with
            // its order, flow config and payments. The value is passed as canApprove.
            val paymentCompleted = !OrderApprovalTimePolicy.isBackendH5(
                sourceValue = detailEntity.source,
                sourceSn = detailEntity.sourceSn,
            ) || H5ApprovalPaymentPolicy.canPass(
                order = order,
                flow = flowConfigs[orderId],
                payments = paymentsByOrder[orderId].orEmpty(),
            )
            // A batch missing from inventoryByDetail falls back to UNVERIFIED.
            detailEntity.toUiState(
                detailId,
                orderId,
                identifier,
                displaySource,
                inventoryByDetail[detailId]
                    ?: OrderApproveInventoryStatus.UNVERIFIED,
                order?.remark,
                paymentCompleted,
                localEntity.remark,
            )
        }
        }
        ShopDataScope.requireUnchanged(token)
        items
    }

    /**
     * Returns null when resolveOrderApprovalOfflineRefundAmount gives no amount for this
     * rejection.
     */
    suspend fun loadRejectRefund(item: OrderApproveItemUiState): OrderApprovalOfflineRefundUiState? {
        return withContext(Dispatchers.IO) {
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.database
        // A missing batch fails with IllegalStateException. A batch whose orderId differs from the
        // UI item fails with IllegalArgumentException from require.
        val detail = checkNotNull(
            database.orderInfoDetailDao().getById(item.detailId, token.shopId),
        ) { "待审核批次不存在" }
        require(
            detail.orderId == item.orderId,
        ) { "审核批次不属于当前订单 detailId=${item.detailId}" }
        val shouldRefundRemote = OrderApprovalTimePolicy.isBackendH5(detail.source, detail.sourceSn)
        // Payments are read only for a backend H5 first batch (lotNum 1). Every other batch passes
        // an empty amount list.
        val refundPayments = if (shouldRefundRemote && detail.lotNum == 1) {
            resolveOrderApprovalRefundPayments(
                database.orderPaymentDao()
                    .getByOrderId(detail.orderId, token.shopId),
            )
        } else {
            emptyList()
        }
        // The token is checked after the reads and before the refund amount is derived from them.
        ShopDataScope.requireUnchanged(token)
        val refundAmount = resolveOrderApprovalOfflineRefundAmount(
            approved = false,
            backendApproval = shouldRefundRemote,
            lotNumber = detail.lotNum,
            paidAmounts = refundPayments.map { it.amount },
        ) ?: return@withContext null
        OrderApprovalOfflineRefundUiState(
            orderId = requireNotNull(detail.orderId),
            amount = refundAmount,
            payments = refundPayments,
        )
        }
    }

    /**
     * On success, this returns the submitted command's outcome after closing the audit snapshot
     * and removing the batch from the queue. Known failure messages are rethrown as typed
     * exceptions; any other failure is rethrown as it came.
     */
    suspend fun resolve(
        item: OrderApproveItemUiState,
        approved: Boolean,
        reason: String? = null,
        refundProgress: OrderApprovalRejectProgress? = null,
    ): OrderDetailAuditOutcome {
        val outcome = withContext(Dispatchers.IO) {
            val token = ShopDataScope.captureToken()
            val database = CoreDatabaseManager.database
            val operator = PosStaffSession.ensureCurrentStaff()
            // Refund progress counts only when it is for this order and marked completed, and only
            // manual-confirm payments are kept, keyed by paymentId. For example, completed
            // progress for another order gives an empty map.
            val completedRefundProgress = refundProgress
                ?.takeIf { it.orderId == item.orderId && it.completed }
            val refundedPaymentAmounts = completedRefundProgress
                ?.payments
                .orEmpty()
                .filter { it.method.manualConfirm }
                .associate { it.paymentId to it.amount }
            val command = OrderApprovalCommand(
                shopId = token.shopId,
                sourceSn = OrderSyncBridge.currentLocalSn(),
                detailId = item.detailId,
                orderId = item.orderId,
                approved = approved,
                auditorId = operator.id,
                auditorName = operator.name,
                reason = reason,
                confirmedRefunds = refundedPaymentAmounts,
            )
            // capture returns a function that is invoked with the error on most failure paths. The
            // payment-required branch throws before it is called.
            val restoreMoneyOnFailure = OrderOperationFailureRecovery.capture(
                database = database,
                orderId = command.orderId,
                token = token,
                operation = "ORDER_APPROVAL",
            )
            try {
                // When no submit handler is registered, the thrown MASTER_UNAVAILABLE error passes
                // through the catch below. It matches no branch, so it is restored and then
                // rethrown unchanged.
                val activeCommands = OrderApprovalCommands.submit
                    ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
                activeCommands(
                    database,
                    command,
                    token,
                    null,
                )
            } catch (error: Exception) {
                // This check comes before restoreMoneyOnFailure, so a payment-required failure
                // skips the money restore.
                if (error.message == "ORDER_APPROVAL_PAYMENT_REQUIRED") {
                    throw OrderApprovalPaymentRequiredException(error)
                }
                restoreMoneyOnFailure(error)
                // Inventory messages become OrderApprovalInventoryBlockedException with the
                // matching status, and a refund-required failure becomes
                // OrderApprovalRefundRequiredException. Each of these is thrown after the restore.
                val inventoryBlockedStatus = when (error.message) {
                    "ORDER_APPROVAL_REFUND_REQUIRED" -> {
                        throw OrderApprovalRefundRequiredException()
                    }
                    "ORDER_APPROVAL_INVENTORY_UNVERIFIED" -> {
                        OrderApproveInventoryStatus.UNVERIFIED
                    }
                    "ORDER_APPROVAL_INVENTORY_INSUFFICIENT" -> {
                        OrderApproveInventoryStatus.INSUFFICIENT
                    }
                    else -> null
                }
                if (inventoryBlockedStatus != null) {
                    throw OrderApprovalInventoryBlockedException(inventoryBlockedStatus)
                }
                throw error
            }.also {
                // This block runs only after a successful submit; the token is checked before the
                // snapshot and queue are touched.
                ShopDataScope.requireUnchanged(token)
                currentCoroutineContext().let { context ->
                    try {
                        // Runs retainDeletion in a shop-scoped transaction, with ensureActive
                        // passed as its origin check. Cancellation is rethrown. Any other failure
                        // is only logged, so the outcome is still returned and the batch still
                        // leaves the queue.
                        ShopScopedDatabaseTransaction.run(
                            database = database,
                            token = token,
                            validateOrigin = context::ensureActive,
                        ) {
                            database.orderAuditRequestSnapshotDao().retainDeletion(
                                detailId = item.detailId,
                                shopId = token.shopId,
                                orderId = item.orderId,
                                deletedAt = System.currentTimeMillis(),
                            )
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        CoreLogger.e(
                            "ApproveDialog",
                            "审核终态展示关闭失败 token=$token command=${command.encode()} " +
                                "outcome=$it",
                            error,
                        )
                    }
                }
                // The local queue entry is removed only after a successful submit, under the same
                // token check.
                ShopDataScope.withUnchanged(token) {
                    OrderApproveQueueManager.remove(item.detailId)
                }
            }
        }
        return outcome
    }
}

/**
 * Every OrderApproveItemUiState built by loadPendingItems comes from here. The dish list, totals
 * and flags come from the audit items and from this batch's own fields.
 */
internal fun OrderInfoDetailEntity.toUiState(
    detailId: Long,
    orderId: Long,
    orderIdentifier: String,
    auditItems: List<OrderAuditDishSnapshot>,
    inventoryStatus: OrderApproveInventoryStatus,
    orderRemark: String? = null,
    canApprove: Boolean = true,
    batchRemark: String? = null
): OrderApproveItemUiState {
    // A blank name shows as "--", and a line with no amount shows "--" in place of a price.
    val displayItems = auditItems.map { item ->
        OrderApproveDishUiState(
            name = item.name.ifBlank { "--" },
            quantityText = "x${OrderGoodsAmountCalculator.formatQuantity(item.amountQuantity)}",
            priceText = item.lineAmount?.let { CoreMoneyFormatter.format(it, true) } ?: "--",
            detailLines = item.detailLines
        )
    }
    // The count sums each dish's quantity, which for goods is the operation count, not
    // amountQuantity.
    val totalQuantity = auditItems.sumOf { it.quantity }
    // A total is shown only when every line has an amount. For example, lines of 12.00 and null
    // show "--" rather than 12.00.
    val totalAmount = if (auditItems.all { it.lineAmount != null }) {
        auditItems.fold(BigDecimal.valueOf(0)) { sum, item ->
            sum.add(requireNotNull(item.lineAmount))
        }
    } else {
        null
    }
    // The creation time comes from createTime, falling back to lotTime when createTime does not
    // parse.
    val createdAtMillis = OrderApprovalTimePolicy.parseCreatedAtMillis(createTime)
        ?: OrderApprovalTimePolicy.parseCreatedAtMillis(lotTime)
    return OrderApproveItemUiState(
        detailId = detailId,
        orderId = orderId,
        orderIdentifier = orderIdentifier,
        actionTextResId = orderTitleStringRes(action),
        dishes = displayItems,
        totalCount = totalQuantity,
        totalAmountText = totalAmount?.let { CoreMoneyFormatter.format(it, true) } ?: "--",
        sourceSn = sourceSn,
        createdAtMillis = createdAtMillis,
        inventoryStatus = inventoryStatus,
        firstBatch = lotNum == 1,
        backendApproval = OrderApprovalTimePolicy.isBackendH5(source, sourceSn),
        orderRemark = orderRemark?.trim()?.takeIf { it.isNotBlank() },
        canApprove = canApprove,
        batchRemark = batchRemark?.trim()?.takeIf { it.isNotBlank() }
    )
}

/**
 * The action is trimmed and upper-cased first, so " add " selects the added-items title. Null or
 * any other value selects the new-order title.
 */
private fun orderTitleStringRes(action: String?): Int {
    return when (action?.trim()?.uppercase()) {
        "ADD_DISH", "ADD", "APPEND" -> com.selvero.xyxpos.core.R.string.core_ui_added_items
        else -> R.string.pos_new_order_2
    }
}

/**
 * Returns the goods and package items used for the inventory check, taken from formal rows or else
 * from the request snapshot. Problems are reported as a failed Result, never thrown.
 */
internal fun resolveApprovalInventoryItems(
    formalGoodsItems: List<OrderGoodsItemEntity>,
    formalPackageItems: List<OrderPackageItemEntity>,
    requestSnapshot: OrderAuditRequestSnapshotEntity?,
    expectedShopId: Long,
    expectedOrderId: Long,
    expectedDetailId: Long
): Result<OrderApprovalInventoryItems> {
    if (formalGoodsItems.isNotEmpty() || formalPackageItems.isNotEmpty()) {
        return validateOrderApprovalInventoryItems(
            goodsItems = formalGoodsItems,
            packageItems = formalPackageItems,
            expectedShopId = expectedShopId,
            expectedOrderId = expectedOrderId,
            expectedDetailId = expectedDetailId
        )
    }
    if (requestSnapshot == null) {
        return Result.failure(IllegalStateException("审核库存明细缺失 detailId=$expectedDetailId"))
    }
    // The snapshot must match the shop, batch and order before its JSON is parsed at all.
    if (requestSnapshot.shopId != expectedShopId ||
        requestSnapshot.detailId != expectedDetailId ||
        requestSnapshot.orderId != expectedOrderId
    ) {
        return Result.failure(IllegalArgumentException("审核库存快照不属于当前店铺、父订单或批次 detailId=$expectedDetailId"))
    }
    return parseOrderApprovalInventoryItems(
        goodsItemsJson = requestSnapshot.goodsItemsJson,
        packageItemsJson = requestSnapshot.packageItemsJson,
        expectedShopId = expectedShopId,
        expectedOrderId = expectedOrderId,
        expectedDetailId = expectedDetailId
    )
}

/**
 * Parses both arrays with fastjson, decodes them into entities and validates them the same way as
 * formal rows. getOrThrow turns a validation failure into a failure of this runCatching.
 */
internal fun parseOrderApprovalInventoryItems(
    goodsItemsJson: String,
    packageItemsJson: String,
    expectedShopId: Long,
    expectedOrderId: Long,
    expectedDetailId: Long
): Result<OrderApprovalInventoryItems> = runCatching {
    val goodsItems = OrderItemSnapshotJsonCodec.requireObjectArray(
        JSON.parseArray(goodsItemsJson),
        "审核普通菜品"
    ).map(OrderItemSnapshotJsonCodec::decodeGoodsItem)
    val packageItems = OrderItemSnapshotJsonCodec.requireObjectArray(
        JSON.parseArray(packageItemsJson),
        "审核套餐"
    ).map(OrderItemSnapshotJsonCodec::decodePackageItem)
    validateOrderApprovalInventoryItems(
        goodsItems = goodsItems,
        packageItems = packageItems,
        expectedShopId = expectedShopId,
        expectedOrderId = expectedOrderId,
        expectedDetailId = expectedDetailId
    ).getOrThrow()
}

/**
 * Rules: at least one item overall; each item must carry the expected shop, order and batch ids;
 * each needs a positive goods or package id and a positive quantity. The first broken rule becomes
 * the failure, with the item's index in the message.
 */
private fun validateOrderApprovalInventoryItems(
    goodsItems: List<OrderGoodsItemEntity>,
    packageItems: List<OrderPackageItemEntity>,
    expectedShopId: Long,
    expectedOrderId: Long,
    expectedDetailId: Long
): Result<OrderApprovalInventoryItems> = runCatching {
    require(goodsItems.isNotEmpty() || packageItems.isNotEmpty()) {
        "审核库存明细为空 detailId=$expectedDetailId"
    }
    goodsItems.forEachIndexed { index, item ->
        require(
            item.deptId == expectedShopId &&
                item.orderId == expectedOrderId &&
                item.detailId == expectedDetailId
        ) {
            "审核普通菜品不属于当前店铺、父订单或批次 index=$index"
        }
        require(item.goodsId?.let { it > 0 } == true) {
            "审核普通菜品缺少有效商品ID index=$index"
        }
        // Weighted goods are checked through positiveQuantityOrNull together with their
        // weightDishes flag.
        require(
            OrderGoodsQuantity.positiveQuantityOrNull(
                item.quantity,
                item.weightDishes
            ) != null
        ) {
            "审核普通菜品数量无效 index=$index"
        }
    }
    packageItems.forEachIndexed { index, item ->
        require(
            item.deptId == expectedShopId &&
                item.orderId == expectedOrderId &&
                item.detailId == expectedDetailId
        ) {
            "审核套餐不属于当前店铺、父订单或批次 index=$index"
        }
        require(item.packageId?.let { it > 0 } == true) {
            "审核套餐缺少有效套餐ID index=$index"
        }
        require(item.quantity?.let { it > 0 } == true) {
            "审核套餐数量无效 index=$index"
        }
    }
    OrderApprovalInventoryItems(
        goodsItems = goodsItems,
        packageItems = packageItems
    )
}

/**
 * Parses the goods snapshot JSON of an audit request into display items.
 */
internal fun parseOrderAuditGoodsItems(
    json: String,
    money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current()
): Result<List<OrderAuditDishSnapshot>> {
    // The price keys are only type-checked: the first key that is present and non-null must be
    // numeric, and discountPrice is checked before price.
    return parseOrderAuditItems(
        json = json,
        itemLabel = "普通菜品",
        priceKeys = listOf("discountPrice", "price"),
        money = money
    )
}

/**
 * Packages check only price. With isPackage set, practice and ingredient amounts are skipped and
 * items are decoded as package rows.
 */
internal fun parseOrderAuditPackageItems(
    json: String,
    money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current()
): Result<List<OrderAuditDishSnapshot>> {
    return parseOrderAuditItems(
        json = json,
        itemLabel = "套餐",
        priceKeys = listOf("price"),
        money = money,
        isPackage = true
    )
}

/**
 * Validates each array element with org.json, then decodes a fastjson copy into an
 * OrderAuditDishSnapshot. A single invalid element fails the whole list.
 */
private fun parseOrderAuditItems(
    json: String,
    itemLabel: String,
    priceKeys: List<String>,
    money: OrderMoneyCalculationContext,
    isPackage: Boolean = false
): Result<List<OrderAuditDishSnapshot>> = runCatching {
    // A blank string is a failure, not an empty list, while "[]" parses to an empty list.
    require(json.isNotBlank()) { "审核${itemLabel}快照为空" }
    val jsonArray = JSONArray(json)
    buildList(jsonArray.length()) {
        for (index in 0 until jsonArray.length()) {
            val raw = jsonArray.opt(index)
            require(raw is JSONObject) { "审核${itemLabel}快照第${index + 1}项不是对象" }
            // weightDishes defaults to false when absent, so the item must then have a
            // whole-number quantity.
            val isWeight = raw.optBoolean("weightDishes", false)
            val quantity = raw.requireAuditPositiveQuantity(
                key = "quantity",
                itemLabel = itemLabel,
                index = index
            )
            // For example, 2.0 strips to scale 0 and passes, while 1.5 has scale 1 and fails
            // unless the item is weighted.
            require(isWeight || quantity.stripTrailingZeros().scale() <= 0) {
                "审核${itemLabel}快照第${index + 1}项的quantity不是有效正整数"
            }
            raw.requireAuditUnitPrice(
                keys = priceKeys,
                itemLabel = itemLabel,
                index = index
            )
            // A fastjson copy is edited so fields can be nulled before decoding, while raw stays
            // unchanged for the log messages.
            val displaySnapshot = JSON.parseObject(raw.toString())
            listOf("name", "remark").forEach { key ->
                val value = displaySnapshot.get(key)
                // A non-string name or remark is logged and nulled instead of failing the item.
                if (value != null && value !is String) {
                    CoreLogger.w(
                        "ApproveDialog",
                        "审核展示字段无效 field=$key item=$itemLabel index=$index raw=$raw"
                    )
                    displaySnapshot[key] = null
                }
            }
            // For goods, a non-numeric practice or ingredient amount is nulled and clears
            // lineAmountAvailable. The line then has no amount, which also turns the batch total
            // into "--".
            var lineAmountAvailable = true
            if (!isPackage) {
                listOf("practiceAmount", "ingredientAmount").forEach { key ->
                    try {
                        raw.requireAuditUnitPrice(
                            keys = listOf(key),
                            itemLabel = itemLabel,
                            index = index
                        )
                    } catch (error: Exception) {
                        CoreLogger.e(
                            "ApproveDialog",
                            "审核附加金额无效 field=$key raw=$raw",
                            error
                        )
                        displaySnapshot[key] = null
                        lineAmountAvailable = false
                    }
                }
            }
            if (isPackage) {
                add(
                    OrderItemSnapshotJsonCodec
                        .decodePackageItem(displaySnapshot)
                        .toAuditDish(money)
                )
            } else {
                add(
                    OrderItemSnapshotJsonCodec
                        .decodeGoodsItem(displaySnapshot)
                        .toAuditDish(money, amountAvailable = lineAmountAvailable)
                )
            }
        }
    }
}

/**
 * The value must be a JSON number. Its text form becomes a BigDecimal that must lie in (0,
 * Int.MAX_VALUE]. For example, 0, -1 and 2147483648 all fail.
 */
private fun JSONObject.requireAuditPositiveQuantity(
    key: String,
    itemLabel: String,
    index: Int
): BigDecimal {
    val raw = opt(key)
    require(raw is Number) { "审核${itemLabel}快照第${index + 1}项的${key}不是数值" }
    val quantity = BigDecimal(raw.toString())
    require(
        quantity > BigDecimal.ZERO &&
            quantity <= BigDecimal.valueOf(Int.MAX_VALUE.toLong())
    ) {
        "审核${itemLabel}快照第${index + 1}项的${key}不是有效正数"
    }
    return quantity
}

private fun JSONObject.requireAuditUnitPrice(
    keys: List<String>,
    itemLabel: String,
    index: Int
): BigDecimal? {
    // Returns null when none of the keys is present with a non-null value; a present value must be
    // a number.
    val key = keys.firstOrNull { has(it) && !isNull(it) } ?: return null
    val raw = opt(key)
    require(raw is Number) { "审核${itemLabel}快照第${index + 1}项的${key}不是数值" }
    return BigDecimal(raw.toString())
}

/**
 * Goods come first, then packages. Any exception from toAuditDish, such as a missing quantity,
 * becomes a failed Result.
 */
internal fun mapFormalOrderAuditItems(
    goodsItems: List<OrderGoodsItemEntity>,
    packageItems: List<OrderPackageItemEntity>,
    money: OrderMoneyCalculationContext
): Result<List<OrderAuditDishSnapshot>> = runCatching {
    goodsItems.map { item ->
        item.toAuditDish(money)
    } + packageItems.map { item ->
        item.toAuditDish(money)
    }
}

/**
 * quantity is required. amountQuantity keeps the stored quantity, while quantity takes
 * getOperationCount. A line amount is computed only when price is set and amountAvailable is true.
 */
private fun OrderGoodsItemEntity.toAuditDish(
    money: OrderMoneyCalculationContext,
    amountAvailable: Boolean = true
): OrderAuditDishSnapshot {
    val quantity = quantity
        ?: throw IllegalArgumentException("审核普通菜品缺少数量 itemId=${id}")
    val unitPrice = price
    val lineAmount = if (unitPrice != null && amountAvailable) {
        OrderGoodsAmountCalculator.lineAmount(this, money = money)
    } else {
        null
    }
    return OrderAuditDishSnapshot(
        name = name.orEmpty().trim(),
        quantity = getOperationCount(),
        amountQuantity = quantity,
        lineAmount = lineAmount,
        detailLines = listOfNotNull(
            OrderItemOptionDisplayFormatter.specificationText(
                specName = specName,
                hasSpecification = hasSpecification,
                specId = specId,
                deptId = deptId
            ),
            OrderItemOptionDisplayFormatter.practiceText(practiceItems),
            OrderItemOptionDisplayFormatter.ingredientText(ingredientItems),
            remark?.trim()?.takeIf { it.isNotBlank() }
        )
    )
}

/**
 * The line amount is price times quantity through money.multiply, and it is null when price is
 * null. For example, price 18.50 with quantity 2 calls multiply(18.50, 2).
 */
private fun OrderPackageItemEntity.toAuditDish(
    money: OrderMoneyCalculationContext
): OrderAuditDishSnapshot {
    val quantity = quantity ?: throw IllegalArgumentException("审核套餐缺少数量 itemId=${id}")
    return OrderAuditDishSnapshot(
        name = name.orEmpty().trim(),
        quantity = quantity,
        lineAmount = price?.let { unitPrice ->
            money.multiply(unitPrice, BigDecimal.valueOf(quantity.toLong()))
        },
        detailLines = listOfNotNull(
            OrderItemOptionDisplayFormatter.packageContentText(items),
            remark?.trim()?.takeIf { it.isNotBlank() }
        )
    )
}
