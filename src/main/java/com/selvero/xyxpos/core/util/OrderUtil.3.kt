package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.order.DeskEditingCommand
import com.selvero.xyxpos.core.data.order.DeskEditingCommands
import com.selvero.xyxpos.core.data.order.DeskEditingKind
import com.selvero.xyxpos.core.data.order.DeskEditingRejectedException
import com.selvero.xyxpos.core.data.order.DeskOpeningCommand
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderAddDishBlockedException
import com.selvero.xyxpos.core.data.order.OrderBatchFinancialPolicy
import com.selvero.xyxpos.core.data.order.OrderCommandPresentationCapture
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderMoveDeskFailure
import com.selvero.xyxpos.core.data.order.OrderMoveDeskFailureReason
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.order.OrderMutationRejectedException
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationSubmitResult
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderProcessDescriptionPolicy
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeBridge
import com.selvero.xyxpos.core.log.CoreFlowTrace
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object OrderUtil {

    private val repository: LocalTableOrderRepository by lazy { LocalTableOrderRepository() }

    private val initializationMutex = Mutex()

    suspend fun recoverApprovedAddDishContinuations() {
        withContext(Dispatchers.IO) {
            recoverApprovedAddDishContinuationsInIo()
        }
    }

    /**
     * Package items are converted to goods items and appended after the plain goods.
     */
    private fun FinanciallyEffectiveOrderItems.toSettlementItems(): List<OrderGoodsItemEntity> =
        goodsItems + packageItems.toSettlementGoodsItems()

    private fun loadFinanciallyEffectiveOrderItems(
        repository: LocalTableOrderRepository,
        orderId: Long
    ): FinanciallyEffectiveOrderItems {
        val binding = CoreDeviceRuntimeBridge.loadLocalDeviceBinding()
        // 仅当本机已绑定为当前门店的收银设备时才按收银端口径判断
        val isBoundCashier = binding != null && binding.bound == true &&
            binding.shopId == ShopDataScope.requireCurrentShopId() &&
            binding.localDeviceTypeCode == BackendDeviceType.CASHIER.value
        // Approval statuses are loaded once and applied to both goods and package items.
        val approvalStatuses =
            OrderBatchFinancialPolicy.approvalStatusesByDetailId(repository.loadOrderInfoDetails(orderId))
        val goodsItems = repository.loadOrderGoodsItems(orderId).filter {
            OrderBatchFinancialPolicy.isDetailFinanciallyEffective(it.detailId, approvalStatuses, isBoundCashier)
        }
        val packageItems = repository.loadOrderPackageItems(orderId).filter {
            OrderBatchFinancialPolicy.isDetailFinanciallyEffective(it.detailId, approvalStatuses, isBoundCashier)
        }
        return FinanciallyEffectiveOrderItems(goodsItems, packageItems)
    }

    suspend fun initializeAfterLogin(forceReload: Boolean = false) {
        // The token is captured on the caller's thread before switching to IO, so initialization
        // stays bound to the shop that was current when it was requested.
        val token = ShopDataScope.captureToken()
        val shopId = token.shopId
        if (!forceReload && isCacheReadyForShop(shopId)) {
            return
        }
        // The first check skips the lock when the cache is already ready. This second check stops
        // a caller that waited on the lock from initializing again after another caller has just
        // finished.
        initializationMutex.withLock {
            if (!forceReload && isCacheReadyForShop(shopId)) {
                return@withLock
            }
            withContext(Dispatchers.IO) {
                initializeCacheForShop(token, shopId)
            }
        }
    }

    suspend fun openDesk(
        deskId: Long,
        dinerNumber: Int,
        memberId: Long? = null,
        memberText: String = "",
        serviceStaffText: String = "",
        openDeskRemarkText: String = ""
    ): DeskRecordEntity {
        val database = CoreDatabaseManager.database
        val token = ShopDataScope.captureToken()
        return withContext(Dispatchers.IO) {
            openDeskInIo(
                token = token,
                deskId = deskId,
                database = database,
                dinerNumber = dinerNumber,
                memberId = memberId,
                memberText = memberText,
                serviceStaffText = serviceStaffText,
                openDeskRemarkText = openDeskRemarkText
            )
        }
    }

    suspend fun executeDeskOpening(
        database: CoreRoomDatabase,
        command: DeskOpeningCommand,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit
    ): DeskRecordEntity {
        // This reads the caller's context before withContext. Inside the IO block,
        // coroutineContext would return the IO context instead.
        val callerContext = coroutineContext
        return withContext(Dispatchers.IO) {
            executeDeskOpeningInIo(database, command, token, callerContext, validateExecution)
        }
    }

    suspend fun updateOpenDeskDinerNumber(
        deskId: Long,
        dinerNumber: Int
    ): DeskRecordEntity = editOpenDesk(deskId, DeskEditingKind.DINERS, "", dinerNumber.coerceAtLeast(1).toLong())

    suspend fun updateOpenDeskRemark(
        deskId: Long,
        remark: String
    ): DeskRecordEntity = editOpenDesk(deskId, DeskEditingKind.REMARK, remark.trim(), null)

    private suspend fun editOpenDesk(deskId: Long, kind: DeskEditingKind, text: String, number: Long?): DeskRecordEntity {
        val database = CoreDatabaseManager.database
        val token = ShopDataScope.captureToken()
        return DeskEditingCommands.edit(database, deskId, kind, text, number, token)
    }

    suspend fun executeDeskEditing(
        database: CoreRoomDatabase,
        command: DeskEditingCommand,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit
    ): DeskRecordEntity {
        val callerContext = coroutineContext
        return withContext(Dispatchers.IO) {
            executeDeskEditingInIo(database, command, token, callerContext, validateExecution)
        }
    }

    suspend fun cancelOpenDesk(deskId: Long, reason: String): Boolean {
        val database = CoreDatabaseManager.database
        val token = ShopDataScope.captureToken()
        // requireNotNull throws IllegalArgumentException if the reason normalizes to null, before
        // any edit is attempted.
        val normalizedReason = requireNotNull(OrderProcessDescriptionPolicy.normalizeReason(reason))
        return try {
            DeskEditingCommands.edit(database, deskId, DeskEditingKind.CANCEL, normalizedReason, null, token)
            true
        } catch (_: DeskEditingRejectedException) {
            false
        }
    }

    suspend fun moveOpenDeskToDesk(sourceDeskId: Long, targetDeskId: Long): DeskRecordEntity =
        editOpenDesk(sourceDeskId, DeskEditingKind.MOVE, "", targetDeskId)

    private suspend fun submitAuthoritativeOrder(
        database: CoreRoomDatabase,
        request: OrderMutationRequest,
        expectedShopToken: ShopDataScopeToken,
        validateExecution: () -> Unit = OrderSyncBridge.captureMutationOrigin(expectedShopToken)
    ): Pair<OrderInfoEntity?, OrderMutationCommitResult> {
        val trace = CoreFlowTrace.current()
        trace?.event("client.command_submit.begin", "orderId=${request.orderId} type=${request.type}")
        val submitResult = OrderSyncBridge.submitOrderMutation(database, request, expectedShopToken, validateExecution)
        val result = when (submitResult) {
            is OrderMutationSubmitResult.Committed -> submitResult.result
            is OrderMutationSubmitResult.Rejected -> {
                // This check runs before the move-desk mapping, so a blocked add-dish always
                // surfaces as its own exception type.
                if (submitResult.errorCode == "ORDER_ADD_DISH_BLOCKED") throw OrderAddDishBlockedException()
                if (request.type == OrderMutationType.MOVE_ORDER &&
                    submitResult.errorCode.startsWith("MOVE_DESK_")
                ) {
                    // The code after the prefix must name an OrderMoveDeskFailureReason constant.
                    // For example, "MOVE_DESK_X" needs a constant X, otherwise valueOf throws
                    // IllegalArgumentException.
                    throw OrderMoveDeskFailure(
                        OrderMoveDeskFailureReason.valueOf(submitResult.errorCode.removePrefix("MOVE_DESK_")),
                        "主机未确认换桌"
                    )
                }
                throw OrderMutationRejectedException(
                    submitResult.errorCode,
                    "主机未确认订单命令 code=${submitResult.errorCode}"
                )
            }
        }
        // If the current shop changed while the host was handling the command, this throws before
        // any local order is read.
        ShopDataScope.requireUnchanged(expectedShopToken)
        trace?.event("client.command_submit.end", "commandId=${result.commandId} orderId=${result.orderId} revision=${result.orderRevision}")
        // The host receipt must refer to the order that was submitted.
        if (result.orderId != request.orderId) throw IllegalStateException("主机订单回执身份不一致")
        if (result.pendingApproval) {
            // 待审批：订单尚未确认，不读取本地订单副本。
            return null to result
        }
        // The repository reads from the database passed in, not the default provider.
        val repository = LocalTableOrderRepository(databaseProvider = { database })
        trace?.event("client.confirmed_order_read.begin")
        val presentationCapture = coroutineContext[OrderCommandPresentationCapture]
        val capturedOrder = presentationCapture?.confirmedOrder(result)
        trace?.event("client.confirmed_order_read.reuse", "orderId=${result.orderId} hit=${capturedOrder != null}")
        // An order already captured for presentation is reused. Otherwise it is loaded, and a
        // missing row throws.
        val localOrder = capturedOrder ?: repository.loadOrderById(result.orderId)
            ?: throw IllegalArgumentException("主机确认后缺少订单副本")
        // A missing local revision counts as 0, so it can only pass when the confirmed revision is
        // 0 or less. A replica older than the host's confirmed revision is rejected rather than
        // shown.
        val localRevision = localOrder.revision ?: 0
        if (localRevision < result.orderRevision) {
            throw IllegalStateException("主机确认的订单版本尚未应用")
        }
        // Desk and table caches are invalidated only after the confirmed revision is present
        // locally.
        DeskInfoUtil.invalidateCommittedDeskView(expectedShopToken)
        invalidateCommittedTableSnapshot(expectedShopToken)
        trace?.event("client.confirmed_order_read.end")
        return localOrder to result
    }

}
