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

/**
 * Backs the order approval dialog. Every call runs on Dispatchers.IO and is tied to the shop token
 * captured at its start, so results from one shop never reach the UI after a shop switch.
 */
object OrderApproveRuntimeRepository {

    suspend fun loadPendingItems(): List<OrderApproveItemUiState> = withContext(Dispatchers.IO) {
        val token = ShopDataScope.captureToken()
        // Local pending entries are only used to supply each item's local remark, and only when
        // their orderId matches the queued detail.
        val localEntities = OrderApproveQueueManager
            .restoreLocalPendingForUi(token)
            .associateBy { it.id }
        val items = ShopDataScope.withUnchanged(token) {
        val shopId = token.shopId
        val database = CoreDatabaseManager.database
        val pendingDetails = OrderApproveQueueManager.all
            .filter { entity -> entity.deptId == shopId }
            .sortedWith(compareByDescending<OrderInfoDetailEntity> { it.createTime.orEmpty() }
                .thenByDescending { it.id ?: 0L })
        // With nothing pending, all the queries below are skipped.
        if (pendingDetails.isEmpty()) return@withUnchanged emptyList()
        val detailIds = pendingDetails
            .mapNotNull { it.id }
            .distinct()
        // Id lists are split into chunks of at most 300 per query, and the results are merged back
        // into one map.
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
        val ordersById = database.orderInfoDao()
            .getByIdsForShop(orderIds, shopId)
            .mapNotNull { order -> order.id?.let { it to order } }
            .toMap()
        val h5OrderIds = pendingDetails
            .asSequence()
            .filter { detail ->
                OrderApprovalTimePolicy.isBackendH5(
                    source = detail.source,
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
        // Payments are only loaded for H5 orders whose policy requires prepayment. Other orders
        // pass an empty payment list to canPass.
        val prepayOrderIds = h5OrderIds.filter { orderId ->
            H5ApprovalPaymentPolicy.requiresPrepayment(
                order = ordersById[orderId],
                flowConfig = flowConfigs[orderId],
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
        // Goods and package rows are only kept when their detailId belongs to a pending detail.
        // Rows with a null detailId or another detail's id are dropped.
        val detailIdSet = detailIds.toSet()
        val goodsByDetail = goodsByOrder.values
            .flatten()
            .mapNotNull { goods -> goods.detailId?.takeIf(detailIdSet::contains)?.let { it to goods } }
            .groupBy({ it.first }, { it.second })
        val packageByDetail = packageByOrder.values
            .flatten()
            .mapNotNull { packageItem -> packageItem.detailId?.takeIf(detailIdSet::contains)?.let { it to packageItem } }
            .groupBy({ it.first }, { it.second })
        val inventoryItemsByDetail = mutableMapOf<Long, OrderApprovalInventoryItems>()
        val inventoryBlockedDetails = mutableSetOf<Long>()
        pendingDetails.forEach { pendingDetail ->
            val detailId = pendingDetail.id ?: return@forEach
            val orderId = pendingDetail.orderId ?: run {
                inventoryBlockedDetails += detailId
                return@forEach
            }
            val inventoryItemsResult = resolveApprovalInventoryItems(
                formalGoodsItems = goodsByDetail[detailId].orEmpty(),
                formalPackageItems = packageByDetail[detailId].orEmpty(),
                requestSnapshot = orderAuditSnapshots[detailId],
                expectedShopId = shopId,
                expectedOrderId = orderId,
                expectedDetailId = detailId,
            )
            // If the inventory rows for a detail cannot be checked, that detail is marked
            // UNVERIFIED rather than dropped.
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
        // The cache is refreshed only when it is not ready, then checked again. Any exception
        // counts as not ready, and every detail then shows UNVERIFIED.
        val cacheReady = runCatching {
            if (!GoodsInventoryManager.isCacheReady()) {
                GoodsInventoryManager.refreshCache(
                    database = database,
                    token = token,
                )
            }
            GoodsInventoryManager.isCacheReady()
        }.onFailure { error ->
            CoreLogger.e("ApproveDialog", "审核库存缓存刷新失败", error)
        }.getOrDefault(false)
        // This flag tells a failed build, which falls back to an empty map, apart from a real
        // result. Without it, a failure would be resolved as details with no inventory requests.
        var inventoryRequestsReady = false
        val inventoryRequests = if (!cacheReady) {
            emptyMap()
        } else {
            runCatching {
                LocalTableOrderRepository().buildInventoryLockRequestsByDetail(
                    goodsItemsByDetail = inventoryItemsByDetail.mapValues { (_, items) ->
                        items.goodsItems
                    },
                    packageItemsByDetail = inventoryItemsByDetail.mapValues { (_, items) ->
                        items.packageItems
                    },
                )
            }.onSuccess {
                inventoryRequestsReady = true
            }.onFailure { error ->
                CoreLogger.e("ApproveDialog", "审核库存请求汇总失败", error)
            }.getOrDefault(emptyMap())
        }
        val inventoryByDetail = pendingDetails
            .mapNotNull { it.id }
            .associateWith { detailId ->
                when {
                    // Inventory is only resolved when the requests were built, the detail was not
                    // blocked, and its items were resolved. In every other case it shows
                    // UNVERIFIED.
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
        pendingDetails.mapNotNull { detailEntity ->
            val detailId = detailEntity.id ?: return@mapNotNull null
            val orderId = detailEntity.orderId ?: return@mapNotNull null
            // The local copy is preferred only when it refers to the same order. Otherwise the
            // queued entity is used.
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
            // Amounts use the order's own calculation context when the order row exists, and the
            // current context otherwise.
            val moneyCalculationContext = order?.let(
                OrderMoneyCalculationContext::fromOrder,
            ) ?: OrderMoneyCalculationContext.current()
            // Any failure reading current rows or parsing the snapshot JSON drops the item, so it
            // never shows with partial dishes.
            val displaySource = runCatching {
                resolveOrderApprovalDisplaySource(
                    currentRowsAvailable = currentRowsAvailable,
                    currentItems = {
                        mapFormalOrderAuditItems(
                            goodsItems = currentGoodsRows,
                            packageItems = currentPackageRows,
                            calculationContext = moneyCalculationContext,
                        ).getOrThrow()
                    },
                    snapshotItems = {
                        orderAuditSnapshot?.let { snapshot ->
                            parseOrderAuditGoodsItems(
                                goodsJson = snapshot.goodsItemsJson,
                                calculationContext = moneyCalculationContext,
                            ).getOrThrow() + parseOrderAuditPackageItems(
                                packageJson = snapshot.packageItemsJson,
                                calculationContext = moneyCalculationContext,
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
                return@mapNotNull null
            }
            // A detail with no dish items is kept out of approval.
            if (displaySource.isEmpty()) {
                CoreLogger.e(
                    "ApproveDialog",
                    "审核批次没有可信菜品明细，拒绝进入审核 detailId=$detailId",
                )
                return@mapNotNull null
            }
            // A continuation recorded for a different order is ignored.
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
            // Blank order type and take number fall back to the values saved in the audit
            // snapshot.
            val identifier = OrderApprovalIdentifierPolicy.resolve(
                orderId = orderId,
                orderType = order?.orderType?.takeIf { it.isNotBlank() }
                    ?: orderAuditSnapshot?.displayOrderType,
                deskName = desk,
                takeNo = order?.takeNo?.takeIf { it.isNotBlank() }
                    ?: orderAuditSnapshot?.displayTakeNo,
                continuationSnapshotJson = contextJson,
                displaySnapshotTableName = orderAuditSnapshot?.displayTableName,
            )
            // Non-H5 details always count as paid. H5 details depend on the payment policy.
            val paymentCompleted = !OrderApprovalTimePolicy.isBackendH5(
                source = detailEntity.source,
                sourceSn = detailEntity.sourceSn,
            ) || H5ApprovalPaymentPolicy.canPass(
                order = order,
                flowConfig = flowConfigs[orderId],
                payments = paymentsByOrder[orderId].orEmpty(),
            )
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
     * Returns null when the resolved refund amount is null. Throws if the detail is gone or now
     * belongs to another order.
     */
    suspend fun loadRejectRefund(item: OrderApproveItemUiState): OrderApprovalOfflineRefundUiState? {
        return withContext(Dispatchers.IO) {
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.database
        val detail = checkNotNull(
            database.orderInfoDetailDao().getById(item.detailId, token.shopId),
        ) { "待审核批次不存在" }
        require(
            detail.orderId == item.orderId,
        ) { "审核批次不属于当前订单 detailId=${item.detailId}" }
        val shouldRefundRemote = OrderApprovalTimePolicy.isBackendH5(detail.source, detail.sourceSn)
        // Remote payments are only collected for H5 details with lotNum 1. Other cases pass an
        // empty amount list.
        val refundPayments = if (shouldRefundRemote && detail.lotNum == 1) {
            resolveOrderApprovalRefundPayments(
                database.orderPaymentDao()
                    .getByOrderId(detail.orderId, token.shopId),
            )
        } else {
            emptyList()
        }
        // The shop is checked before the refund state is built, so payments from a switched shop
        // are not shown.
        ShopDataScope.requireUnchanged(token)
        val refundAmount = resolveOrderApprovalOfflineRefundAmount(
            hasDraftSettlement = false,
            removeAuditPayments = shouldRefundRemote,
            lotNum = detail.lotNum,
            paymentAmounts = refundPayments.map { it.amount },
        ) ?: return@withContext null
        OrderApprovalOfflineRefundUiState(
            orderId = requireNotNull(detail.orderId),
            amount = refundAmount,
            payments = refundPayments,
        )
        }
    }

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
            // Refund progress only counts when it is for this order and marked completed. Only
            // manually confirmed payments are passed on, keyed by paymentId.
            val completedRefundProgress = refundProgress
                ?.takeIf { it.orderId == item.orderId && it.completed }
            val refundedPaymentAmounts = completedRefundProgress
                ?.payments
                .orEmpty()
                .filter { it.method.manualConfirm }
                .associate { it.paymentId to it.amount }
            val command = OrderApprovalCommand(
                shopId = token.shopId,
                localSn = OrderSyncBridge.currentLocalSn(),
                detailId = item.detailId,
                orderId = item.orderId,
                approved = approved,
                operatorId = operator.id,
                operatorName = operator.name,
                rejectedReason = reason,
                refundedPaymentAmounts = refundedPaymentAmounts,
            )
            // The order's money state is captured before submitting, so a failed command can
            // restore it.
            val restoreMoneyOnFailure = OrderOperationFailureRecovery.capture(
                database = database,
                orderId = command.orderId,
                token = token,
                operationType = "ORDER_APPROVAL",
            )
            try {
                // A missing submit handler fails inside the try, so the restore below still runs
                // before the error is rethrown.
                val activeCommands = OrderApprovalCommands.submit
                    ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
                activeCommands(
                    database,
                    command,
                    token,
                    null,
                )
            } catch (error: Exception) {
                // This error is rethrown before the restore runs. All other errors restore the
                // captured money state first.
                if (error.message == "ORDER_APPROVAL_PAYMENT_REQUIRED") {
                    throw OrderApprovalPaymentRequiredException(error)
                }
                restoreMoneyOnFailure(error)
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
                // Inventory failures become a typed exception carrying the status. Any other error
                // is rethrown unchanged.
                if (inventoryBlockedStatus != null) {
                    throw OrderApprovalInventoryBlockedException(inventoryBlockedStatus)
                }
                throw error
            }.also {
                ShopDataScope.requireUnchanged(token)
                currentCoroutineContext().let { context ->
                    try {
                        // The coroutine's ensureActive is passed in, so cancellation can stop the
                        // transaction.
                        ShopScopedDatabaseTransaction.run(
                            database = database,
                            token = token,
                            ensureActive = context::ensureActive,
                        ) {
                            database.orderAuditRequestSnapshotDao().retainDeletion(
                                detailId = item.detailId,
                                shopId = token.shopId,
                                orderId = item.orderId,
                                deleteTime = System.currentTimeMillis(),
                            )
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // A failed snapshot deletion is logged, not thrown, because the command
                        // has already been applied.
                        CoreLogger.e(
                            "ApproveDialog",
                            "审核终态展示关闭失败 token=$token command=${command.encode()} " +
                                "outcome=$it",
                            error,
                        )
                    }
                }
                // The item leaves the pending queue only while the shop is unchanged.
                ShopDataScope.withUnchanged(token) {
                    OrderApproveQueueManager.remove(item.detailId)
                }
            }
        }
        return outcome
    }
}
