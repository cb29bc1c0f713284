/*
 * Sends one order's full local snapshot to the backend order-report endpoint and reconciles local
 * rows with the reply. submitOrderReport captures a conflict-recovery source and then holds a
 * per-order network gate and ConfirmedLocalMutation.serializeBackend. Inside, it returns early if
 * a backend acknowledgement already covers the order, and runs queued offline mutations for the
 * order. It then builds the request from shop-filtered rows, validates it, and posts it. On SYNCED
 * it records the acknowledged revision, deletes local rows and saves the flow config. On CONFLICT
 * it starts backend recovery. prepareSubmission and submitCapturedSubmission split the same path
 * into encoding a body now and posting it later. The shop token is checked again around each read,
 * wait and network call.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import com.selvero.xyxpos.core.network.blockingGetNetwork
import java.math.BigDecimal
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OrderReportRemoteRepository {
    private const val TAG = "OrderReport"
    private const val ORDER_SYNC_TAG = "orderSync"
    private const val TRACE_TAG = "SyncOrder"
    /**
     * The base URL is read once, so later changes to currentBaseUrl do not reach this service.
     */
    private val apiService: OrderReportApiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CoreNetwork.createService(
            OrderReportApiService::class.java,
            CoreNetwork.currentBaseUrl()
        )
    }

    /**
     * True only when the order exists for this shop with a non-null revision and exactly one
     * acknowledgement row carries that same revision. singleOrNull yields null for zero or
     * duplicate rows, so either case gives false. For example, order revision 7 with
     * acknowledgement 7 gives true, while acknowledgement 6 gives false.
     */
    internal fun isCurrentRevisionConfirmed(
        database: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken
    ): Boolean {
        ShopDataScope.requireUnchanged(token)
        val revision = database.orderInfoDao().getByIdForShop(orderId, token.shopId)?.revision
            ?: return false
        return database.orderProcessPersistenceDao()
            .getBackendAcknowledgements(token.shopId, listOf(orderId))
            .singleOrNull()
            ?.revision == revision.toLong()
    }

    suspend fun submitOrderReport(
        database: CoreRoomDatabase,
        orderId: Long,
        shopToken: ShopDataScopeToken
    ): OrderReportSubmitResult {
        ShopDataScope.requireUnchanged(shopToken)
        // Captured before the lock is taken. A failure only logs and yields null, so the report
        // still goes out but a CONFLICT reply then starts no recovery.
        val recoverySource = captureConflictRecoverySource(orderId, shopToken)
        // The order of wrappers matters. The per-order gate is taken first, and backend
        // serialization runs inside it, so the whole read-send-write sequence for one order runs
        // under both.
        return withSubmissionLock(orderId, shopToken) {
            ConfirmedLocalMutation.serializeBackend {
                submitSerializedOrderReport(database, orderId, shopToken, recoverySource)
            }
        }
    }

    /**
     * Switches to Dispatchers.IO because the block does blocking database work and a blocking
     * network call.
     */
    internal suspend fun <T> withSubmissionLock(
        orderId: Long,
        token: ShopDataScopeToken,
        block: () -> T
    ): T = withContext(Dispatchers.IO) {
        withSubmissionLockBlocking(orderId, token, block)
    }

    internal fun <T> withSubmissionLockBlocking(
        orderId: Long,
        token: ShopDataScopeToken,
        block: () -> T
    ): T {
        ShopDataScope.requireUnchanged(token)
        // The gate key joins shop id and order id, for example "order:12:345", so the same order
        // id in two shops never shares a key. The token is checked before waiting and again after
        // entry because the shop may change while this thread is blocked.
        return BusinessObjectNetworkGate.run("order:${token.shopId}:$orderId") {
            ShopDataScope.requireUnchanged(token)
            block()
        }
    }

    /**
     * Runs while the gate is held. It returns SYNCED without a network call when local state
     * already shows backend confirmation, returns CONFLICT when the order is not in this shop, and
     * otherwise sends the snapshot and applies the reply.
     */
    private fun submitSerializedOrderReport(
        database: CoreRoomDatabase,
        orderId: Long,
        shopToken: ShopDataScopeToken,
        recoverySource: BackendOrderRecoverySource?
    ): OrderReportSubmitResult {
        ShopDataScope.requireUnchanged(shopToken)
        val shopId = shopToken.shopId
        // A void bundle whose acknowledgements are non-empty returns SYNCED with its order number,
        // or an empty string when there is none. A bundle without acknowledgements is only logged,
        // and the flow continues.
        OrderVoidStore.loadBundle(database, shopId, orderId)?.let { bundle ->
            val backendConfirmed = bundle.processPersistence.backendAcknowledgements.isNotEmpty()
            CoreLogger.i(
                TAG,
                "VOID already deleted locally shopId=$shopId orderId=$orderId backendConfirmed=$backendConfirmed"
            )
            if (backendConfirmed) return OrderReportSubmitResult(bundle.order.orderSn.orEmpty(), OrderReportSyncResult.SYNCED, "")
        }
        // Pending reports are checked and queued offline mutations for this order are run before
        // the snapshot is read, so the report is built from rows those requests have already
        // touched.
        ConfirmedLocalMutation.requireNoPendingOrderReport(database, shopId, orderId)
        OfflineMutationRequestQueue.flushBefore(
            database = database,
            token = shopToken,
            orderId = orderId
        )
        // Checked a second time because running the queue may have produced the acknowledgement
        // for the void bundle.
        OrderVoidStore.loadBundle(database, shopId, orderId)?.takeIf {
            it.processPersistence.backendAcknowledgements.isNotEmpty()
        }?.let { return OrderReportSubmitResult(it.order.orderSn.orEmpty(), OrderReportSyncResult.SYNCED, "") }
        validateOrderShopScope(database, orderId, shopId)?.let { return it }
        val localOrder = database.orderInfoDao().getByIdForShop(orderId, shopId)
        val localAcknowledgement = database.orderProcessPersistenceDao()
            .getBackendAcknowledgements(shopId, listOf(orderId))
            .singleOrNull()
        // When the stored acknowledgement already matches the current revision, the backend has
        // this exact state. Local rows are removed in a shop-scoped transaction and SYNCED is
        // returned without sending anything.
        if (localOrder != null && localAcknowledgement != null &&
            localAcknowledgement.revision == localOrder.revision?.toLong()
        ) {
            ShopScopedDatabaseTransaction.run(database, shopToken, {}) {
                OrderVoidStore.deleteLocallyInCurrentTransaction(database, orderId, shopToken)
            }
            return OrderReportSubmitResult(
                orderSn = localOrder.orderSn.orEmpty(),
                result = OrderReportSyncResult.SYNCED,
                message = ""
            )
        }
        // Read before the upload so the post-SYNC save can tell whether another writer changed the
        // config while the request was in flight.
        val localFlowConfig = database.orderFlowConfigDao().getById(orderId)
        val request = buildOrderReportRequest(database, orderId, shopId)
        // Throws OrderReportSnapshotValidationException before any bytes are sent if the built
        // request breaks a snapshot rule.
        validateOrderReportSnapshot(orderId, shopId, request)
        CoreLogger.i(
            TRACE_TAG,
            "开始提交订单上报 orderId=$orderId details=${request.details.size} goods=${request.goodsItems.size} packages=${request.packageItems.size} payments=${request.payments.size} tax=${request.taxRecords.size} additional=${request.additionalRecords.size}"
        )
        val payload = OrderReportRequestJsonCodec.encode(request)
        CoreLogger.i(TAG, "上报请求体 bytes=${payload.length}")
        CoreLogger.i(
            ORDER_SYNC_TAG,
            "订单上报请求开始 orderId=$orderId bytes=${payload.length} orderStatus=${request.orderInfo.orderStatus} orderType=${request.orderInfo.orderType} details=${request.details.size} goodsItems=${request.goodsItems.size} payments=${request.payments.size} taxRecords=${request.taxRecords.size} additionalRecords=${request.additionalRecords.size}"
        )
        ShopDataScope.requireUnchanged(shopToken)
        val requestBody = CoreRequestBodyFactory.jsonText(payload)
        var responseSingle = apiService.submitOrderReport(requestBody)
        // Inside an open database transaction the call gets a 10-second timeout and runs directly.
        // Outside one, it goes through ConfirmedLocalMutation.executeNetwork. In both cases use
        // closes the response after the body is read.
        if (database.inTransaction()) {
            responseSingle = responseSingle.timeout(10, TimeUnit.SECONDS)
        }
        val body = if (database.inTransaction()) {
            responseSingle.blockingGetNetwork().use { it.string() }
        } else {
            ConfirmedLocalMutation.executeNetwork {
                responseSingle.blockingGetNetwork().use { it.string() }
            }
        }
        // Checked again after the reply, so a shop change during the call throws before any local
        // write happens.
        ShopDataScope.requireUnchanged(shopToken)
        val result = OrderReportResponseParser.parse(body)
        if (result.result == OrderReportSyncResult.CONFLICT && recoverySource != null) {
            BackendOpenOrderRecoveryCoordinator.request(database, orderId, recoverySource)
        }
        // The acknowledgement is recorded with the request's revision, or 0 when it is null, and
        // the local rows are deleted in the same transaction. Any failure is rethrown as
        // OrderReportAcknowledgementPersistenceException, which lets callers tell that the backend
        // accepted the report but the local record was not written.
        if (result.result == OrderReportSyncResult.SYNCED) {
            try {
                ShopScopedDatabaseTransaction.run(database, shopToken, {}) {
                    OrderProcessStore.recordBackendConfirmation(
                        database,
                        orderId,
                        request.orderInfo.revision ?: 0,
                        shopToken,
                    )
                    OrderVoidStore.deleteLocallyInCurrentTransaction(database, orderId, shopToken)
                }
            } catch (e: Exception) {
                throw OrderReportAcknowledgementPersistenceException(cause = e)
            }
            // The confirmed config overwrites the stored one only if the stored one still equals
            // the copy read before the upload, or already equals the sent one. For example, if A
            // was read, B was sent and C was written meanwhile, C is kept and a warning is logged.
            // Failures here are only logged, because the backend has already confirmed.
            request.orderFlowConfig?.let { confirmedConfig ->
                try {
                    ShopScopedDatabaseTransaction.run(database, shopToken, {}) {
                        val current = database.orderFlowConfigDao().getById(orderId)
                        if (current == localFlowConfig || current == confirmedConfig) {
                            database.orderFlowConfigDao().insert(confirmedConfig)
                        } else {
                            CoreLogger.w(
                                TAG,
                                "上报期间流程配置已更新，保留当前配置 orderId=$orderId shopToken=$shopToken original=$localFlowConfig request=$confirmedConfig current=$current",
                            )
                        }
                    }
                } catch (e: Exception) {
                    logSyncFailure(
                        TAG,
                        "后台已确认，辅助流程配置保存失败",
                        "orderId=$orderId shopToken=$shopToken original=$localFlowConfig request=$confirmedConfig",
                        e
                    )
                }
            }
        }
        CoreLogger.i(
            TAG,
            "订单快照上报返回 orderId=$orderId orderSn=${result.orderSn} result=${result.result} message=${result.message}"
        )
        CoreLogger.i(
            ORDER_SYNC_TAG,
            "订单上报响应 orderId=$orderId orderSn=${result.orderSn} result=${result.result} message=${result.message}"
        )
        return result
    }

    /**
     * Turns any IllegalArgumentException from the checks into
     * OrderReportSnapshotValidationException tied to the order id. An exception that is already of
     * that type passes through unchanged. A null or blank message is replaced with a default
     * message.
     */
    private fun validateOrderReportSnapshot(
        orderId: Long,
        shopId: Long,
        request: OrderReportRequest
    ) {
        try {
            requireValidOrderReportSnapshot(orderId, shopId, request)
        } catch (throwable: IllegalArgumentException) {
            if (throwable is OrderReportSnapshotValidationException) throw throwable
            throw OrderReportSnapshotValidationException(
                orderId = orderId,
                message = throwable.message?.ifBlank { null } ?: "订单完整快照校验失败 orderId=$orderId",
                cause = throwable
            )
        }
    }

    /**
     * Each require throws IllegalArgumentException on the first broken rule. Checks run in this
     * order: identity and shop, currency settings, content, per-row ownership, row option data,
     * flow config, batch linkage, void rules and desk context.
     */
    private fun requireValidOrderReportSnapshot(
        orderId: Long,
        shopId: Long,
        request: OrderReportRequest
    ) {
        require(request.orderInfo.id == orderId) {
            "订单快照主键不一致 expected=$orderId actual=${request.orderInfo.id}"
        }
        require(request.orderInfo.deptId == shopId) {
            "订单快照不属于当前店铺 orderId=$orderId shopId=$shopId actual=${request.orderInfo.deptId}"
        }
        // The currency decimal count must be in 0..3. currencyCalculation must equal the value of
        // one ShopCurrencyCalculation entry.
        require(request.orderInfo.currencyPoint in 0..3) {
            "订单快照货币小数位数无效 orderId=$orderId currencyPoint=${request.orderInfo.currencyPoint}"
        }
        require(ShopCurrencyCalculation.entries.any {
            it.value == request.orderInfo.currencyCalculation
        }) {
            "订单快照金额计算方案无效 orderId=$orderId currencyCalculation=${request.orderInfo.currencyCalculation}"
        }
        // An order with no goods and no packages passes only when the completeness policy treats
        // its status as a closed-order tombstone.
        require(
            OrderSyncSnapshotCompletenessPolicy.isClosedOrderTombstone(
                request.orderInfo.orderStatus
            ) || request.goodsItems.isNotEmpty() || request.packageItems.isNotEmpty()
        ) {
            "订单完整快照缺少菜品和套餐 orderId=$orderId"
        }
        require(request.details.all { it.orderId == orderId && it.deptId == shopId }) {
            "订单批次快照存在跨订单或跨店数据 orderId=$orderId"
        }
        require(request.goodsItems.all { it.orderId == orderId && it.deptId == shopId }) {
            "订单菜品快照存在跨订单或跨店数据 orderId=$orderId"
        }
        request.goodsItems.forEach { item ->
            val context = "订单菜品快照 orderId=$orderId itemId=${item.id}"
            if (item.hasSpecification == true) {
                // When hasSpecification is true, a null specId counts as 0 and fails, just as 0
                // does.
                require((item.specId ?: 0L) > 0L) { "$context 缺少有效规格关系 ID" }
            }
            OrderItemOptionSnapshotJsonCodec.requireValidPracticeItems(
                rawValue = item.practiceItems,
                required = item.hasPractice == true && item.requiredPractice == true ||
                    item.practiceAmount?.signum()?.let { it > 0 } == true,
                context = context
            )
            OrderItemOptionSnapshotJsonCodec.requireValidIngredientItems(
                rawValue = item.ingredientItems,
                required = item.ingredientAmount?.signum()?.let { it > 0 } == true,
                context = context
            )
        }
        require(request.packageItems.all { it.orderId == orderId && it.deptId == shopId }) {
            "订单套餐快照存在跨订单或跨店数据 orderId=$orderId"
        }
        request.packageItems.forEach { item ->
            val context = "订单套餐快照 orderId=$orderId itemId=${item.id}"
            require((item.id ?: 0L) > 0L) { "$context 缺少有效订单套餐行 ID" }
            require((item.packageId ?: 0L) > 0L) { "$context 缺少有效套餐 ID" }
            val quantity = item.quantity ?: 0
            val refundCount = item.refundCount ?: 0
            // Null counts become 0. Both counts must be non-negative and their sum must be
            // positive. Quantity 0 with refundCount 2, a fully returned package, passes, while 0
            // and 0 fails.
            require(quantity >= 0 && refundCount >= 0 && quantity + refundCount > 0) {
                "$context 套餐数量无效 quantity=$quantity refundCount=$refundCount"
            }
            // The nested goods content of each package row must pass the canonical package-goods
            // parser, using the same context prefix in its messages.
            OrderPackageGoodsSnapshotParser.requireValidCanonical(item.items, context)
        }
        require(request.payments.all { it.orderId == orderId && it.deptId == shopId }) {
            "订单支付快照存在跨订单或跨店数据 orderId=$orderId"
        }
        // Payments on a normal order report must not carry a targetId.
        require(request.payments.all { it.targetId == null }) {
            "普通订单收款不能携带 targetId orderId=$orderId"
        }
        require(request.taxRecords.all { it.orderId == orderId && it.deptId == shopId }) {
            "订单税费快照存在跨订单或跨店数据 orderId=$orderId"
        }
        require(request.additionalRecords.all { it.orderId == orderId && it.deptId == shopId }) {
            "订单附加费快照存在跨订单或跨店数据 orderId=$orderId"
        }
        val configSource = OrderReportFlowConfigPolicy.requiredConfigSource(
            request.orderInfo.orderSource
        )
        val flowConfig = request.orderFlowConfig
        // A flow config is required only when the policy names a config source for the order
        // source, and never for a VOID order.
        require(
            configSource == null ||
                request.orderInfo.orderStatus == OrderLifecycleStatus.VOID.storageValue ||
                flowConfig != null
        ) {
            "订单完整快照缺少流程配置 orderId=$orderId configSource=$configSource"
        }
        // A config that is present must belong to this order and shop and use one of the literal
        // type and pay-model values. resolveOrderFlowConfig normalizes both fields before this
        // check runs.
        flowConfig?.let { config ->
            val configShopId = config.deptId
            require(config.id == orderId && configShopId == shopId) {
                "订单流程配置不属于当前订单或店铺 orderId=$orderId configId=${config.id}"
            }
            require(config.orderType in setOf("ORDER", "PAY_ORDER")) {
                "订单流程配置点餐类型无效 orderId=$orderId orderType=${config.orderType}"
            }
            require(config.payModel in setOf("BEFORE", "AFTER")) {
                "订单流程配置支付模式无效 orderId=$orderId payModel=${config.payModel}"
            }
        }
        // Every goods and package row must point at a detail id that exists. The nested counts
        // must also equal the top-level counts. For example, two details sharing id 5 would each
        // get the same 3 goods, so nested 6 would not match top 3 and the check fails.
        val batchIds = request.details.mapNotNull { it.id }.toSet()
        require(request.goodsItems.all { it.detailId in batchIds }) {
            "订单菜品快照缺少所属批次 orderId=$orderId"
        }
        require(request.packageItems.all { it.detailId in batchIds }) {
            "订单套餐快照缺少所属批次 orderId=$orderId"
        }
        val nestedGoodsCount = request.details.sumOf { it.orderGoodsItems.size }
        val nestedPackageCount = request.details.sumOf { it.orderPackageItems.size }
        require(nestedGoodsCount == request.goodsItems.size) {
            "订单菜品快照顶层与批次明细不一致 orderId=$orderId top=${request.goodsItems.size} nested=$nestedGoodsCount"
        }
        require(nestedPackageCount == request.packageItems.size) {
            "订单套餐快照顶层与批次明细不一致 orderId=$orderId top=${request.packageItems.size} nested=$nestedPackageCount"
        }
        // A VOID order must carry no details, goods, packages or payments. It returns early, so
        // the desk checks never apply to it.
        if (request.orderInfo.orderStatus == OrderLifecycleStatus.VOID.storageValue) {
            require(
                request.details.isEmpty() &&
                    request.goodsItems.isEmpty() &&
                    request.packageItems.isEmpty() &&
                    request.payments.isEmpty()
            ) {
                "作废订单仍有业务明细 orderId=$orderId"
            }
            return
        }
        // A desk is required for dine-in orders and for any order with a deskId. An unknown order
        // type maps to null and counts as not dine-in.
        val requiresDesk = OrderType.fromValue(request.orderInfo.orderType)
            .let { it == OrderType.DINE_IN } || request.orderInfo.deskId != null
        // A deskRecordId alone, for example on a takeaway order, still requires a matching record
        // in this shop. The deskId agreement check runs only when a desk is required.
        if (requiresDesk || request.orderInfo.deskRecordId != null) {
            val deskRecordId = requireNotNull(request.orderInfo.deskRecordId) {
                "桌台订单上报缺少开桌记录主键 orderId=$orderId"
            }
            val deskRecord = requireNotNull(request.deskRecord) {
                "桌台订单上报缺少开桌记录快照 orderId=$orderId recordId=$deskRecordId"
            }
            require(deskRecord.id == deskRecordId && deskRecord.deptId == shopId) {
                "桌台订单上报的开桌记录关联不完整 orderId=$orderId recordId=$deskRecordId"
            }
            if (requiresDesk) {
                require(deskRecord.deskId != null && (request.orderInfo.deskId == null || request.orderInfo.deskId == deskRecord.deskId)) {
                    "桌台订单上报的开桌上下文不完整 orderId=$orderId recordId=$deskRecordId deskId=${deskRecord.deskId} dinerNumber=${deskRecord.dinerNumber}"
                }
            }
        }
    }

    private fun validateOrderShopScope(
        database: CoreRoomDatabase,
        orderId: Long,
        shopId: Long
    ): OrderReportSubmitResult? {
        // Returns CONFLICT with an empty order number when the order is missing or belongs to
        // another shop, so no request is sent. A null return means the order is in scope.
        database.orderInfoDao().getByIdForShop(orderId, shopId) ?: run {
            CoreLogger.w(TAG, "skip unscoped order report orderId=$orderId currentShop=$shopId")
            return OrderReportSubmitResult(
                orderSn = "",
                result = OrderReportSyncResult.CONFLICT,
                message = "订单不存在或不属于当前店铺，已停止自动上报"
            )
        }
        return null
    }

    /**
     * Loads every child table by order id and keeps only rows of this shop. A desk record from
     * another shop is dropped, so a desk order then fails validation instead of sending that
     * record.
     */
    private fun buildOrderReportRequest(
        database: CoreRoomDatabase,
        orderId: Long,
        shopId: Long
    ): OrderReportRequest {
        val order = database.orderInfoDao().getByIdForShop(orderId, shopId)
            ?: throw IllegalStateException("订单不存在或不属于当前店铺，无法上报")
        val details = database.orderInfoDetailDao().getByOrderId(orderId)
            .filter { it.deptId == shopId }
        val items = database.orderGoodsItemDao().getByOrderId(orderId)
            .filter { it.deptId == shopId }
        val packageItems = database.orderPackageItemDao().getByOrderId(orderId)
            .filter { it.deptId == shopId }
        val payments = database.orderPaymentDao().getByOrderId(orderId)
            .filter { it.deptId == shopId }
        val taxRecords = database.orderTaxRecordDao().getByOrderId(orderId)
            .filter { it.deptId == shopId }
        val additionalRecords = database.orderAdditionalRecordDao().getByOrderId(orderId)
            .filter { it.deptId == shopId }
        val deskRecord = order.deskRecordId?.let { database.deskRecordDao().getById(it) }
            ?.takeIf { it.deptId == shopId }
        return buildOrderReportRequest(
            database,
            OrderSyncBundle(
                order = order,
                details = details,
                items = items,
                packageItems = packageItems,
                payments = payments,
                taxRecords = taxRecords,
                additionalRecords = additionalRecords,
                deskRecord = deskRecord,
                processes = database.orderProcessDao().getByOrderIds(listOf(orderId), shopId),
            ),
            shopId
        )
    }

    private fun buildOrderReportRequest(
        database: CoreRoomDatabase,
        snapshot: OrderSyncBundle,
        shopId: Long,
    ): OrderReportRequest {
        val order = snapshot.order
        // requireNotNull throws IllegalArgumentException, so a bundle order without an id also
        // surfaces as a validation-style failure.
        val orderId = requireNotNull(order.id)
        require(order.deptId == shopId) { "订单快照不属于当前店铺" }
        val details = snapshot.details
        val items = snapshot.items
        val packageItems = snapshot.packageItems
        // VOID orders send no payments, no desk record and no flow config, which matches the void
        // rules in the validator.
        val payments = if (order.orderStatus == OrderLifecycleStatus.VOID.storageValue) {
            emptyList()
        } else {
            snapshot.payments
        }
        val taxRecords = snapshot.taxRecords
        val additionalRecords = snapshot.additionalRecords
        val deskRecord = if (order.orderStatus == OrderLifecycleStatus.VOID.storageValue) {
            null
        } else {
            snapshot.deskRecord
        }
        // An order type that OrderType.fromValue does not recognise throws here, before any flow
        // config lookup.
        val orderType = OrderType.fromValue(order.orderType)
            ?: throw IllegalArgumentException(
                "订单类型无效，无法上报 orderId=$orderId orderType=${order.orderType.orEmpty()}"
            )
        var flowConfig = if (order.orderStatus == OrderLifecycleStatus.VOID.storageValue) {
            null
        } else {
            resolveOrderFlowConfig(
                database = database,
                shopId = shopId,
                orderId = orderId,
                orderType = orderType,
                orderSource = order.orderSource,
                snapshotConfig = snapshot.orderFlowConfig
            )
        }
        // The order's payType is replaced with the value aggregated from the payments actually
        // sent, so a VOID order aggregates an empty list.
        val payTypes = OrderPaymentSummaryPolicy.aggregatePayTypes(payments)
        val goodsByDetail = items.groupBy { it.detailId }
        val packageByDetail = packageItems.groupBy { it.detailId }
        // Each detail is copied before its nested lists are set, so the snapshot's own detail
        // objects are left unchanged. Rows whose detailId matches no detail get no nested
        // placement.
        val detailsWithGoods = details.map { detail ->
            detail.copy().apply {
                orderGoodsItems = goodsByDetail[detail.id] ?: emptyList()
                orderPackageItems = packageByDetail[detail.id] ?: emptyList()
            }
        }
        // Reception-paid orders report their flow config with the reception flag cleared.
        if (order.receptionPay == true) {
            flowConfig = flowConfig?.copy(receptionPay = false)
        }
        val reportOrderInfo = order.copy(payType = payTypes)
        logOrderReportSnapshot(
            order = reportOrderInfo,
            deskRecord = deskRecord,
            details = details,
            goodsItems = items,
            packageItems = packageItems,
            payments = payments,
            taxRecords = taxRecords,
            additionalRecords = additionalRecords,
            reportDetails = detailsWithGoods
        )
        CoreLogger.i(
            ORDER_SYNC_TAG,
            "上报数据组装完成 orderId=$orderId revision=${order.revision ?: 0} hasDeskRecord=${deskRecord != null} hasFlowConfig=${flowConfig != null}"
        )
        // The latest process per line is resolved only for goods and package line ids owned by
        // this snapshot.
        val processesByItem = OrderReportDishReturnPolicy.latestProcessesByItem(
            shopId = shopId,
            ownedItemIds = (items.mapNotNull { it.id } + packageItems.mapNotNull { it.id }).toSet(),
            processes = snapshot.processes,
        )
        // A goods line with a positive refundCount, where null counts as zero, produces one return
        // record keyed by the line id. Its reason and creator come from that line's process found
        // through requireProcess.
        val goodsReturnRecords = items.filter { (it.refundCount ?: BigDecimal.ZERO) > BigDecimal.ZERO }
            .map { item ->
                val itemId = requireNotNull(item.id) { "退菜记录缺少订单行标识" }
                val process = OrderReportDishReturnPolicy.requireProcess(itemId, processesByItem)
                OrderReportDishReturnRecord(
                    id = itemId,
                    orderId = item.orderId,
                    orderDetailId = item.detailId,
                    orderItemId = item.id,
                    goodsId = item.goodsId,
                    count = item.refundCount,
                    reason = process.reasonText,
                    createBy = process.createBy,
                    createTime = process.createTime,
                    deptId = item.deptId,
                )
            }
        // Package lines use an Int refundCount. Zero or null is skipped, a positive count becomes
        // a BigDecimal, and goodsId stays null.
        val packageReturnRecords = packageItems.mapNotNull { item ->
            val refundCount = item.refundCount?.takeIf { it > 0 } ?: return@mapNotNull null
            val packageItemId = requireNotNull(item.id) { "套餐退菜记录缺少订单行标识" }
            val process = OrderReportDishReturnPolicy.requireProcess(packageItemId, processesByItem)
            OrderReportDishReturnRecord(
                id = packageItemId,
                orderId = item.orderId,
                orderDetailId = item.detailId,
                orderItemId = packageItemId,
                goodsId = null,
                count = BigDecimal.valueOf(refundCount.toLong()),
                reason = process.reasonText,
                createBy = process.createBy,
                createTime = process.createTime,
                deptId = item.deptId,
            )
        }
        return OrderReportRequest(
            orderInfo = reportOrderInfo.toReportOrderInfo(),
            details = detailsWithGoods,
            goodsItems = items,
            packageItems = packageItems,
            payments = payments,
            taxRecords = taxRecords,
            additionalRecords = additionalRecords,
            deskRecord = deskRecord?.toOrderReportDeskRecord(),
            orderFlowConfig = flowConfig,
            dishReturnRecords = goodsReturnRecords + packageReturnRecords,
        )
    }

    /**
     * Builds and validates a request from a bundle the caller already holds, and returns the
     * encoded body together with the flow config. The body can later be sent through
     * submitCapturedSubmission. Nothing is written locally here.
     */
    internal fun prepareSubmission(
        database: CoreRoomDatabase,
        snapshot: OrderSyncBundle,
        token: ShopDataScopeToken,
    ): OrderPreparedReport {
        ShopDataScope.requireUnchanged(token)
        val orderId = requireNotNull(snapshot.order.id)
        val request = buildOrderReportRequest(database, snapshot, token.shopId)
        validateOrderReportSnapshot(orderId, token.shopId, request)
        ShopDataScope.requireUnchanged(token)
        return OrderPreparedReport(
            body = OrderReportRequestJsonCodec.encode(request),
            flowConfig = request.orderFlowConfig,
        )
    }

    /**
     * Sends a body from prepareSubmission with a fixed 10-second timeout. It does not record
     * acknowledgements or delete rows, so the caller must apply the returned result. Only CONFLICT
     * triggers recovery here.
     */
    internal fun submitCapturedSubmission(
        database: CoreRoomDatabase,
        body: String,
        token: ShopDataScopeToken,
    ): OrderReportSubmitResult {
        ShopDataScope.requireUnchanged(token)
        val capturedRequest = JSON.parseObject(body)
        val capturedOrder = capturedRequest.getJSONObject("orderInfo")
        // getLongValue returns 0 for a missing field, so a body without orderInfo.deptId fails
        // this check unless the shop id is 0.
        require(capturedOrder.getLongValue("deptId") == token.shopId) { "待确认订单不属于当前店铺" }
        val orderId = capturedOrder.getLongValue("id")
        val recoverySource = captureConflictRecoverySource(orderId, token)
        ShopDataScope.requireUnchanged(token)
        val responseBody = apiService
            .submitOrderReport(
                CoreRequestBodyFactory.jsonText(
                    OrderReportRequestJsonCodec.encodeCapturedRequest(capturedRequest)
                )
            )
            .timeout(10, TimeUnit.SECONDS)
            .blockingGetNetwork()
            .use { it.string() }
        val result = OrderReportResponseParser.parse(responseBody)
        if (result.result == OrderReportSyncResult.CONFLICT && recoverySource != null) {
            BackendOpenOrderRecoveryCoordinator.request(database, orderId, recoverySource)
        }
        return result
    }

    /**
     * Any Exception from the bridge is logged and becomes null. This means an unavailable recovery
     * source never blocks the report itself.
     */
    private fun captureConflictRecoverySource(
        orderId: Long,
        token: ShopDataScopeToken,
    ): BackendOrderRecoverySource? = try {
        OrderSyncBridge.captureBackendOrderRecoverySource(token)
    } catch (error: Exception) {
        logSyncFailure(
            TAG,
            "订单冲突补查来源暂不可用，原上报继续",
            "orderId=$orderId token=$token",
            error
        )
        null
    }

    /**
     * Only logs. Empty package, tax or additional-fee lists are written as warnings but do not
     * stop the report.
     */
    private fun logOrderReportSnapshot(
        order: OrderInfoEntity,
        deskRecord: DeskRecordEntity?,
        details: List<OrderInfoDetailEntity>,
        goodsItems: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
        payments: List<OrderPaymentEntity>,
        taxRecords: List<OrderTaxRecordEntity>,
        additionalRecords: List<OrderAdditionalRecordEntity>,
        reportDetails: List<OrderInfoDetailEntity>
    ) {
        CoreLogger.i(
            TRACE_TAG,
            "上报前DB快照 orderId=${order.id} revision=${order.revision ?: 0} orderType=${order.orderType} status=${order.orderStatus} deskRecordId=${order.deskRecordId} deskRecordExists=${deskRecord != null} details=${details.size} goods=${goodsItems.size} packages=${packageItems.size} payments=${payments.size} tax=${taxRecords.size} additional=${additionalRecords.size} nestedDetails=${reportDetails.size}"
        )
        if (packageItems.isEmpty()) {
            CoreLogger.w(TRACE_TAG, "上报套餐为空 orderId=${order.id}，说明 order_package_item 未落库或当前订单没有套餐商品")
        }
        if (taxRecords.isEmpty()) {
            CoreLogger.w(TRACE_TAG, "上报税费明细为空 orderId=${order.id}")
        }
        if (additionalRecords.isEmpty()) {
            CoreLogger.w(TRACE_TAG, "上报附加费明细为空 orderId=${order.id}")
        }
    }

    /**
     * Checks that orderMethod and diningType equal the values derived from the order type. It also
     * checks that status and source round-trip to canonical values and that the resolved report
     * mode is supported. It then returns a copy carrying that mode.
     */
    private fun OrderInfoEntity.toReportOrderInfo(): OrderInfoEntity {
        val type = OrderType.fromValue(orderType)
            ?: throw IllegalArgumentException("订单类型不是 CateringX 正式值: ${orderType.orEmpty()}")
        require(orderMethod == type.toOrderMethod().apiValue) {
            "订单点餐方式与 CateringX 定义不一致: ${orderMethod.orEmpty()}"
        }
        require(diningType == type.toDiningType().apiValue) {
            "订单就餐方式与 CateringX 定义不一致: ${diningType.orEmpty()}"
        }
        require(OrderLifecycleStatus.requireFromStorageValue(orderStatus).storageValue == orderStatus) {
            "订单状态不是 CateringX 正式值: ${orderStatus.orEmpty()}"
        }
        require(ShopScanConfigSource.requireCanonicalValue(orderSource) == orderSource) {
            "订单来源不是 CateringX 正式值: ${orderSource.orEmpty()}"
        }
        val reportMode = OrderReportModePolicy.resolve(orderSource, orderMode)
        OrderReportModePolicy.requireSupported(reportMode)
        // A null discountType is skipped. Otherwise an unknown string, which makes valueOf throw
        // and runCatching yield null, fails, and so does "NONE".
        discountType?.let { rawDiscountType ->
            val discountTypeValue = runCatching {
                OrderSettlementDiscountType.valueOf(rawDiscountType)
            }.getOrNull()
            require(discountTypeValue != null && discountTypeValue != OrderSettlementDiscountType.NONE) {
                "订单折扣类型不是 CateringX 正式值: $rawDiscountType"
            }
        }
        return copy(orderMode = reportMode)
    }

    /**
     * The config comes from the snapshot's copy first, then the stored row. A shop scan config is
     * used only when the policy names a source. With no source and nothing stored, the method
     * returns null.
     */
    private fun resolveOrderFlowConfig(
        database: CoreRoomDatabase,
        shopId: Long,
        orderId: Long,
        orderType: OrderType,
        orderSource: String?,
        snapshotConfig: OrderFlowConfigEntity?
    ): OrderFlowConfigEntity? {
        val configSource = OrderReportFlowConfigPolicy.requiredConfigSource(orderSource)
        val config = snapshotConfig
            ?: database.orderFlowConfigDao().getById(orderId)
            ?: if (configSource == null) return null else {
            // A missing exact shop scan config throws IllegalStateException. This is not wrapped
            // by validateOrderReportSnapshot because it is not an IllegalArgumentException.
            val shopConfig = OrderReportFlowConfigPolicy.findExactShopConfig(
                configs = database.shopScanConfigDao().getAll(shopId),
                source = configSource,
                orderType = orderType
            ) ?: throw IllegalStateException(
                "订单上报缺少真实扫码流程配置 orderId=$orderId shopId=$shopId source=$configSource orderType=${orderType.apiValue}"
            )
            require(shopConfig.deptId == shopId) {
                "扫码流程配置不属于当前店铺 configId=${shopConfig.id} shopId=$shopId actual=${shopConfig.deptId}"
            }
            OrderReportFlowConfigPolicy.createFromShopConfig(orderId, shopId, shopConfig).also {
                CoreLogger.i(
                    ORDER_SYNC_TAG,
                    "按门店扫码配置生成订单流程快照 orderId=$orderId shopConfigId=${shopConfig.id} " +
                        "source=$configSource orderType=${it.orderType} payModel=${it.payModel}"
                )
            }
        }
        // The config must match the order and shop wherever it came from. An orderType and
        // payModel that normalize to new values are logged with their old and new values.
        require(config.id == orderId && config.deptId == shopId) {
            "订单流程配置不属于当前店铺 orderId=$orderId shopId=$shopId actual=${config.deptId}"
        }
        return config.copy(
            orderType = OrderReportFlowConfigPolicy.normalizeFlowOrderType(config.orderType),
            payModel = OrderReportFlowConfigPolicy.normalizePayModel(config.payModel)
        ).also { normalized ->
            if (normalized != config) {
                CoreLogger.i(
                    ORDER_SYNC_TAG,
                    "归一订单流程配置 orderId=$orderId orderType=${config.orderType}->${normalized.orderType} payModel=${config.payModel}->${normalized.payModel}"
                )
            }
        }
    }

}
