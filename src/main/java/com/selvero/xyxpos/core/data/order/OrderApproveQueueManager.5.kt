package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskViewPublicationStore
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.kds.KdsOrderNoticeProducer
import com.selvero.xyxpos.core.kds.KdsSystemWorkRegistry
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

object OrderApproveQueueManager {

    /**
     * 从后台获取完整订单数据并落库。
     *
     * @param pushedContent 如果 MQTT 推送中包含完整订单JSON，优先使用，避免HTTP请求
     */
    suspend fun fetchAndSaveOrderDetailLocked(
        database: CoreRoomDatabase,
        orderId: Long,
        pushedContent: String,
        notifyPageAfterCommit: Boolean,
        writeAuthority: GoodsInventoryWriteAuthority?,
        requiresInventoryProjection: Boolean,
        confirmedBackendRead: Boolean,
        reconcileAuditConflict: Boolean,
        generateKdsNotice: Boolean,
        recoverySource: BackendOrderRecoverySource?,
        deferredApprovalDetailId: Long?
    ): BackendOrderProjectionResult {
        val outcome = try {
            Result.success(run projection@{
                recoverySource?.requireCurrent()
                val sourceIdentity = recoverySource?.identity
                // The recovery source's token takes precedence, so a recovery runs against the
                // scope it was started in rather than the current one.
                val token = sourceIdentity?.token ?: ShopDataScope.captureToken()
                val shopId = token.shopId
                // 延后发布必须带有真实批次与原来源
                if (deferredApprovalDetailId != null && (deferredApprovalDetailId <= 0L || recoverySource == null)) {
                    throw IllegalArgumentException(
                        "审核取消的延后发布必须保留真实批次与原来源 orderId=$orderId detailId=$deferredApprovalDetailId"
                    )
                }
                requireBackendProjectionAuthorityCurrent(token, writeAuthority, recoverySource)

                // ---- 尝试直接使用 MQTT 推送的完整订单内容（非确认读取时不使用终态推送） ----
                val pushedOrder = when {
                    // A confirmed backend read uses any non-blank pushed JSON as it stands.
                    // Otherwise the push is used only if toCompleteOrderObjectOrNull accepts it as
                    // a complete order for this id, and an unconfirmed push with a terminal status
                    // is dropped so the order is fetched over HTTP.
                    confirmedBackendRead && pushedContent.isNotBlank() -> JSONObject.parseObject(pushedContent)
                    else -> toCompleteOrderObjectOrNull(pushedContent, orderId)
                }?.takeIf { json ->
                    confirmedBackendRead ||
                        !OrderLifecycleStatus.requireFromStorageValue(json.getString("orderStatus")).isTerminal()
                }

                val remoteOrder: JSONObject
                if (pushedOrder != null) {
                    CoreLogger.i("ApproveQueue", "使用MQTT完整订单内容落库 orderId=$orderId")
                    remoteOrder = pushedOrder
                } else {
                    remoteOrder = fetchRemoteOrderData(orderId, token, writeAuthority, recoverySource)
                }
                // Fetching may suspend, so the recovery source is checked again before the
                // snapshot's identity is validated.
                recoverySource?.requireCurrent()
                requireOrderSnapshotIdentity(remoteOrder, orderId, shopId)

                // 快照是否带有菜品、套餐或已支付/已退款的支付记录
                val hasSnapshotContent = !remoteOrder.getJSONArray("orderGoodsItems").isNullOrEmpty() ||
                    !remoteOrder.getJSONArray("orderPackageItems").isNullOrEmpty() ||
                    (remoteOrder.getJSONArray("orderPayments") ?: emptyList<Any>()).any { payment ->
                        (payment as? JSONObject)?.getString("payStatus") in setOf("PAID", "REFUND")
                    }
                val isVoid = remoteOrder.getString("orderStatus") == OrderLifecycleStatus.VOID.storageValue
                // A VOID order is kept (retained) rather than treated as deleted when the API last
                // modified it, when it is already in the retained store, or when the snapshot
                // still carries goods, packages, or paid or refunded payments. Only orderPayments
                // is inspected here; the payments fallback below is not.
                val retainedVoid = isVoid && (
                    remoteOrder.getString("lastModifySource") == "API" ||
                        RetainedOrderVoidStore.contains(database, shopId, orderId) ||
                        hasSnapshotContent
                    )
                // A plain void that is already deleted locally is reported as unchanged, so the
                // tombstone path does not run twice.
                if (!retainedVoid && OrderVoidStore.isDeleted(database, shopId, orderId)) {
                    return@projection BackendOrderProjectionResult.unchanged("BACKEND_ORDER_ALREADY_VOID")
                }
                if (!retainedVoid && remoteOrder.getString("orderStatus") == OrderLifecycleStatus.VOID.storageValue) {
                    ConfirmedLocalMutation.serializeBackend {
                        `fetchAndSaveOrderDetailLocked$lambda$0$3`(
                            database, generateKdsNotice, orderId, token, shopId, remoteOrder,
                            deferredApprovalDetailId, this, writeAuthority, recoverySource
                        )
                    }
                    if (generateKdsNotice) {
                        KdsOrderNoticeProducer.requestPendingReplay()
                    }
                    // A deferred approval publication only advances the order revision and never
                    // fires page listeners. The regular path notifies the order change and
                    // optionally the import listeners.
                    if (deferredApprovalDetailId != null) {
                        OrderSyncBridge.advanceOrderRevision(listOf(orderId), shopId)
                    } else {
                        OrderSyncBridge.notifyOrderChanged(database, token, orderId)
                        if (notifyPageAfterCommit) {
                            OrderSyncBridge.notifyRemoteOrderImportedListenersOnly(orderId)
                        }
                    }
                    return@projection BackendOrderProjectionResult.applied()
                }

                val localOrder = if (retainedVoid) {
                    database.orderInfoDao().getIncludingDeleted(orderId, shopId)
                } else {
                    database.orderInfoDao().getByIdForShop(orderId, shopId)
                }
                require(remoteOrder.getLong("id") == orderId && remoteOrder.getLong("deptId") == shopId) {
                    "H5审核订单不属于当前父订单或店铺"
                }
                val feeProjection = BackendOrderFeeProjection.parse(remoteOrder, orderId, shopId)
                val feeProjectionNeedsRepair = feeProjection.needsRepair(database)
                val snapshotDigest = BackendOrderProjectionPolicy.canonicalDigest(remoteOrder)
                val storedDigest = database.coreKeyValueDao().getByKey(backendSnapshotDigestKey(shopId, orderId))?.value
                val changePolicy = BackendOrderLocalChangePolicy
                val localRevision = localOrder?.revision
                // The local change sequence advances when the status differs or when the payment,
                // desk or fee projection needs repair, even if the snapshot digest is unchanged.
                val projectionChanged = localOrder?.orderStatus != remoteOrder.getString("orderStatus") ||
                    `fetchAndSaveOrderDetailLocked$lambda$0$paymentProjectionNeedsRepair`(database, orderId, shopId, localOrder) ||
                    `fetchAndSaveOrderDetailLocked$lambda$0$deskProjectionNeedsRepair`(retainedVoid, database, shopId, localOrder) ||
                    feeProjectionNeedsRepair
                val localChangeSeq = changePolicy.nextSequence(localRevision, storedDigest, snapshotDigest, projectionChanged)
                // A POS closure counts as confirmed only when the snapshot came from HTTP or from
                // a confirmed read, never from a plain push.
                val confirmedPosClosure = !retainedVoid && BackendOrderLifecycleRecoveryPolicy.isConfirmedPosClosure(
                    remoteOrder.getString("lastModifySource"),
                    remoteOrder.getString("orderStatus"),
                    pushedOrder == null || confirmedBackendRead
                )
                CoreLogger.i(
                    "ApproveQueue",
                    "后台快照生成本地变更序号 orderId=$orderId backendRevision=${remoteOrder.getInteger("revision")} localChangeSeq=$localChangeSeq"
                )
                val financialFields = OrderRemoteSnapshotItems.financialFields(remoteOrder)
                val remoteStatus = remoteOrder.getString("orderStatus")
                val orderType = requireNotNull(OrderType.fromValue(remoteOrder.getString("orderType"))) {
                    "完整订单缺少可识别的 orderType orderId=$orderId"
                }

                // The entity is held in a Ref because it is replaced by copies below and passed
                // into the transaction lambdas, which must see the latest copy.
                val orderEntityRef = Ref.ObjectRef<OrderInfoEntity>()
                orderEntityRef.element = OrderInfoEntity(
                    remoteOrder.getLong("id"),
                    remoteOrder.getString("orderSn"),
                    remoteOrder.getString("takeNo"),
                    remoteOrder.getString("orderType"),
                    remoteOrder.getString("orderMethod") ?: orderType.toOrderMethod().apiValue,
                    remoteOrder.getString("diningType") ?: orderType.toDiningType().apiValue,
                    OrderRemoteSnapshotItems.localOrderStatus(remoteStatus),
                    remoteOrder.getString("orderSource"),
                    remoteOrder.getLong("vipMemId"),
                    remoteOrder.getString("phone"),
                    remoteOrder.getBigDecimal("totalAmount"),
                    remoteOrder.getBigDecimal("couponAmount"),
                    remoteOrder.getBigDecimal("discountAmount"),
                    remoteOrder.getBigDecimal("payAmount"),
                    remoteOrder.getBigDecimal("eraseAmount"),
                    remoteOrder.getBigDecimal("changeAmount"),
                    remoteOrder.getBigDecimal("actualAmount"),
                    remoteOrder.getString("discountType"),
                    remoteOrder.getBigDecimal("discountValue"),
                    remoteOrder.getBigDecimal("discountDiffAmount"),
                    remoteOrder.getBigDecimal("serviceRate"),
                    remoteOrder.getBigDecimal("serviceFee"),
                    CoreTimeManager.utcDateTimeToStorage(remoteOrder.getString("mealEndTime")),
                    remoteOrder.getString("remark"),
                    remoteOrder.getString("payType"),
                    remoteOrder.getLong("deskRecordId"),
                    remoteOrder.getLong("deskId"),
                    remoteOrder.getLong("deskAreaId"),
                    remoteOrder.getString("taxNo"),
                    remoteOrder.getLong("serviceStaffId"),
                    remoteOrder.getString("serviceStaffName")?.takeUnless { it.isBlank() }
                        ?: localOrder?.serviceStaffName,
                    remoteOrder.getString("additionalFeeItem"),
                    remoteOrder.getString("reason"),
                    remoteOrder.getBigDecimal("settleAmount"),
                    CoreTimeManager.utcDateTimeToStorage(remoteOrder.getString("settleTime")),
                    shopId,
                    localChangeSeq,
                    remoteOrder.getString("createBy"),
                    CoreTimeManager.utcDateTimeToStorage(remoteOrder.getString("createTime")),
                    remoteOrder.getString("updateBy"),
                    CoreTimeManager.utcDateTimeToStorage(remoteOrder.getString("updateTime")),
                    financialFields.orderMode,
                    financialFields.additionalFee,
                    financialFields.taxAmount,
                    financialFields.goodsIncome,
                    financialFields.calculate,
                    remoteOrder.getInteger("currencyPoint")?.coerceIn(0, 3)
                        ?: localOrder?.currencyPoint
                        ?: CoreMoneyFormatter.decimalPlaces(),
                    remoteOrder.getString("currencyCalculation")?.let { ShopCurrencyCalculation.resolve(it).value }
                        ?: if (localOrder != null) {
                            localOrder.currencyCalculation
                        } else {
                            CoreMoneyFormatter.currencyCalculation().value
                        },
                    financialFields.receptionPay,
                    financialFields.billingDate,
                    localOrder?.handoverId,
                    true,
                    remoteOrder.getString("deviceSn"),
                    remoteOrder.getBoolean("autoSettle"),
                    remoteOrder.getLong("settleUserId"),
                    remoteOrder.getString("settleSource"),
                    remoteOrder.getBoolean("locked")
                )
                val flowConfig = remoteOrder.getJSONObject("orderFlowConfig")?.let { config ->
                    val configOrderId = requireNotNull(config.getLong("id")?.takeIf { it > 0L }) {
                        "H5审核订单流程配置缺少父订单主键"
                    }
                    val configShopId = requireNotNull(config.getLong("deptId")?.takeIf { it > 0L }) {
                        "H5审核订单流程配置缺少店铺主键"
                    }
                    require(configOrderId == orderId && configShopId == shopId) {
                        "H5审核订单流程配置不属于当前店铺或父订单"
                    }
                    OrderFlowConfigEntity(
                        configOrderId,
                        config.getString("orderType"),
                        config.getString("payModel"),
                        config.getBoolean("autoSettle"),
                        config.getInteger("payTimeoutMin"),
                        config.getString("createBy"),
                        CoreTimeManager.utcDateTimeToStorage(config.getString("createTime")),
                        config.getBoolean("autoReceiving"),
                        configShopId
                    )
                }
                val details = OrderRemoteSnapshotItems.details(remoteOrder, orderId, shopId)

                val remoteDetailIds = details.mapNotNull { it.id }.toSet()
                val localDetails = database.orderInfoDetailDao().getByOrderId(orderId, shopId).associateBy { it.id }
                // 本地与后台都已是终态、但审核结果不同的明细
                val terminalApprovalChanges = details.filter { remote ->
                    val local = localDetails[remote.id]
                    (pushedOrder == null || confirmedBackendRead) &&
                        OrderApprovalStatus.fromValue(remote.approveStatus)?.isTerminal() == true &&
                        OrderApprovalStatus.fromValue(local?.approveStatus)?.isTerminal() == true &&
                        local?.approveStatus != remote.approveStatus
                }
                val auditConflict = reconcileAuditConflict || terminalApprovalChanges.isNotEmpty()
                val refusedNowPassed = terminalApprovalChanges.any { remote ->
                    localDetails[remote.id]?.approveStatus == "REFUSE" && remote.approveStatus == "PASS"
                }

                val deskRecordId = orderEntityRef.element.deskRecordId
                // A desk record id, when present, must be positive. A retained void skips the desk
                // record fetch entirely.
                require(deskRecordId == null || deskRecordId > 0L) {
                    "完整订单包含无效开桌记录主键 orderId=$orderId"
                }
                val deskRecord: DeskRecordEntity? = deskRecordId?.takeIf { !retainedVoid && it > 0L }?.let { recordId ->
                    val body = getApiService().fetchDeskRecord(orderId).blockingGet().string()
                    ShopDataScope.requireUnchanged(token)
                    requireBackendProjectionAuthorityCurrent(token, writeAuthority, recoverySource)
                    val recordJson = requireNotNull(CoreResponseBodyParser.requireSuccess(body).body.getJSONObject("data")) {
                        "完整订单响应缺少开桌记录 orderId=$orderId recordId=$recordId"
                    }
                    val record = OrderRemoteSnapshotItems.deskRecord(
                        recordJson, recordId, shopId, orderEntityRef.element.orderType
                    )
                    val parentDeskId = record.deskId?.takeIf { it > 0L }
                    // A dine-in order needs a parent desk on its record, and a desk id on the
                    // order must match that parent.
                    require(!(orderType == OrderType.DINE_IN && parentDeskId == null)) {
                        "完整订单开桌记录缺少父桌台 recordId=$recordId"
                    }
                    require(
                        !(parentDeskId != null && orderEntityRef.element.deskId != null &&
                            orderEntityRef.element.deskId != parentDeskId)
                    ) {
                        "完整订单主表与开桌记录父桌台冲突 orderId=$orderId recordId=$recordId"
                    }
                    record
                }
                // Dine-in orders must carry a desk record unless they are retained voids.
                require(retainedVoid || orderType != OrderType.DINE_IN || deskRecord != null) {
                    "堂食完整订单缺少开桌记录 orderId=$orderId"
                }
                orderEntityRef.element = orderEntityRef.element.copy(
                    orderStatus = OrderRemoteSnapshotItems.localOrderStatus(remoteStatus)
                )
                val goodsArray = requireNotNull(OrderRemoteSnapshotItems.goods(remoteOrder)) {
                    "完整订单响应缺少菜品子表 orderId=$orderId"
                }
                val packageArray = requireNotNull(OrderRemoteSnapshotItems.packages(remoteOrder)) {
                    "完整订单响应缺少套餐子表 orderId=$orderId"
                }
                // Payments are read from orderPayments, falling back to payments. A snapshot with
                // neither is rejected, but an empty array is allowed.
                val paymentArray = remoteOrder.getJSONArray("orderPayments")
                    ?: remoteOrder.getJSONArray("payments")
                    ?: error("完整订单响应缺少支付子表 orderId=$orderId")
                requireBackendSnapshotChildStructure(orderId, shopId, remoteDetailIds, goodsArray, packageArray, paymentArray)
                val payments = parseBackendPayments(paymentArray, orderId, shopId)
                val remoteLifecycleStatus = OrderLifecycleStatus.fromStorageValue(orderEntityRef.element.orderStatus)!!

                // A retained void or a confirmed POS closure never projects inventory. If the
                // caller does not demand it, inventory is projected only when the policy finds a
                // status change that touches stock and the items are neither frozen nor unchanged
                // in shape.
                val inventoryProjectionRequired = if (retainedVoid || confirmedPosClosure) {
                    false
                } else if (!requiresInventoryProjection) {
                    val localGoods = database.orderGoodsItemDao().getByOrderId(orderId, shopId)
                    val localPackages = database.orderPackageItemDao().getByOrderId(orderId, shopId)
                    val itemsFrozenOrUnchanged = OrderItemSnapshotFreezePolicy.isFrozen(localOrder) ||
                        OrderItemSnapshotFreezePolicy.isFrozen(orderEntityRef.element) ||
                        BackendOrderProjectionPolicy.isPaymentReconciliationStockShapeUnchanged(
                            localGoods, localPackages, goodsArray, packageArray
                        )
                    BackendOrderProjectionPolicy.requiresInventoryForUnclassifiedUpdate(
                        localOrder != null,
                        localOrder?.let { OrderLifecycleStatus.fromStorageValue(it.orderStatus) } ?: remoteLifecycleStatus,
                        remoteLifecycleStatus,
                        itemsFrozenOrUnchanged
                    )
                } else {
                    requiresInventoryProjection
                }

                // The stored pay type is rebuilt from the parsed payments and overrides the
                // snapshot's payType field.
                orderEntityRef.element = orderEntityRef.element.copy(
                    payType = OrderPaymentSummaryPolicy.aggregatePayTypes(payments)
                )
                // The KDS summary is read before any transaction, so no registry read happens
                // inside the database lock.
                val initialKdsProcess = OrderInitialKdsProcessPolicy.resolve(
                    KdsSystemWorkRegistry.readSummary(CoreDatabaseManager.applicationContext).responsibilities
                )

                // 事务内只判定同版本快照的处理方式
                val sameRevisionDecision = Ref.ObjectRef<BackendSameRevisionDecision>()
                database.runInTransaction(Runnable {
                    `fetchAndSaveOrderDetailLocked$lambda$0$22`(
                        token, retainedVoid, database, orderId, shopId, this, sameRevisionDecision,
                        snapshotDigest, orderEntityRef, payments, writeAuthority, recoverySource,
                        auditConflict, feeProjection, refusedNowPassed
                    )
                })
                // The transaction lambda must set a decision. An unset decision fails here instead
                // of falling through to the commit.
                when (requireNotNull(sameRevisionDecision.element)) {
                    BackendSameRevisionDecision.IGNORE_STALE ->
                        return@projection BackendOrderProjectionResult.unchanged("BACKEND_ORDER_STALE_REVISION")
                    BackendSameRevisionDecision.UNCHANGED -> {
                        // An identical replay still requests desk publications, so a publication
                        // that was lost earlier is re-requested.
                        DeskViewPublicationStore.request(database, token)
                        DeskMutationPublicationStore.request(database, token)
                        return@projection BackendOrderProjectionResult.unchanged("BACKEND_ORDER_IDENTICAL_REPLAY")
                    }
                    BackendSameRevisionDecision.APPLY_NEW,
                    BackendSameRevisionDecision.APPLY_NEWER,
                    BackendSameRevisionDecision.APPLY_REFRESH ->
                        requireBackendProjectionAuthorityCurrent(token, writeAuthority, recoverySource)
                }
                // The shop scope is enforced only after the same-revision decision, so stale or
                // identical snapshots return without this check.
                if (!ShopDataScope.contains(orderEntityRef.element.deptId)) {
                    CoreLogger.w(
                        "ApproveQueue",
                        "拒绝跨店审核订单 orderId=$orderId currentShopId=${ShopDataScope.currentShopIdOrNull()} remoteShopId=${orderEntityRef.element.deptId}"
                    )
                    throw IllegalArgumentException(
                        "后台订单店铺不匹配 orderId=$orderId remoteShopId=${orderEntityRef.element.deptId}"
                    )
                }
                ShopDataScope.requireUnchanged(token)

                val projectionCommitted = Ref.BooleanRef()
                val settlementReached = Ref.BooleanRef()
                val terminalSnapshot = (pushedOrder == null || confirmedBackendRead) && remoteLifecycleStatus.isTerminal()
                val autoClearBlocker = Ref.ObjectRef<Any>()
                val deskViewChanged = Ref.BooleanRef()
                val committedDecision = Ref.ObjectRef<BackendSameRevisionDecision>()
                // The commit runs serialized with other backend mutations and may decide
                // differently from the earlier transaction.
                ConfirmedLocalMutation.serializeBackend {
                    `fetchAndSaveOrderDetailLocked$lambda$0$23`(
                        database, token, generateKdsNotice, orderId, confirmedPosClosure, shopId,
                        retainedVoid, localOrder, this, committedDecision, snapshotDigest, orderEntityRef,
                        localChangeSeq, writeAuthority, recoverySource, payments, inventoryProjectionRequired,
                        goodsArray, packageArray, deskRecord, projectionCommitted, settlementReached,
                        feeProjection, flowConfig, details, pushedOrder, confirmedBackendRead,
                        remoteLifecycleStatus, terminalSnapshot, auditConflict, deferredApprovalDetailId,
                        refusedNowPassed, orderType, deskViewChanged, autoClearBlocker, remoteDetailIds,
                        initialKdsProcess
                    )
                }
                ShopDataScope.requireUnchanged(token)
                // If nothing was committed, only a stale or identical decision is acceptable. Any
                // other decision means the commit phase had nothing to apply and is treated as an
                // error.
                if (!projectionCommitted.element) {
                    return@projection when (committedDecision.element) {
                        BackendSameRevisionDecision.IGNORE_STALE ->
                            BackendOrderProjectionResult.unchanged("BACKEND_ORDER_STALE_REVISION")
                        BackendSameRevisionDecision.UNCHANGED ->
                            BackendOrderProjectionResult.unchanged("BACKEND_ORDER_IDENTICAL_REPLAY")
                        else -> error("后台事务没有可提交的投影结果 orderId=$orderId decision=${committedDecision.element}")
                    }
                }
                if (generateKdsNotice) {
                    KdsOrderNoticeProducer.requestPendingReplay()
                }
                if (deskViewChanged.element) {
                    DeskViewPublicationStore.request(database, token)
                    DeskMutationPublicationStore.request(database, token)
                }

                // 回写审核展示失败只记录日志，不影响已提交的投影
                try {
                    backfillPendingApprovalSnapshotsFromCommittedOrder(database, orderId, token) {
                        recoverySource?.requireCurrent()
                    }
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    CoreLogger.e("ApproveQueue", "后台完整订单回写审核展示失败 orderId=$orderId", e)
                }
                // Automatic table clearing starts only when settlement was reached and no blocker
                // was recorded during the commit.
                if (settlementReached.element && autoClearBlocker.element == null) {
                    AutoTableClearCoordinator.applyPostSettlementPolicyAsync(
                        CoreDatabaseManager.applicationContext, database, orderId, token
                    )
                }
                if (deferredApprovalDetailId != null) {
                    OrderSyncBridge.advanceOrderRevision(listOf(orderId), token.shopId)
                } else {
                    OrderSyncBridge.notifyOrderChanged(database, token, orderId)
                }
                // Retained voids do not change stock, so no inventory report is dispatched for
                // them.
                if (!retainedVoid) {
                    GoodsInventoryReportManager.dispatchAndReportInventoryChangedAsync(
                        database, "backend_order_projection", token
                    )
                }
                // Import listeners are notified only for non-deferred projections, which matches
                // the void path above.
                if (notifyPageAfterCommit && deferredApprovalDetailId == null) {
                    OrderSyncBridge.notifyRemoteOrderImportedListenersOnly(orderId)
                }
                CoreLogger.i("ApproveQueue", "后台订单数据落库完成 orderId=$orderId")
                BackendOrderProjectionResult.applied()
            })
        } catch (e: Throwable) {
            // Catching Throwable would also catch coroutine cancellation, so it is rethrown here
            // and never turned into a failed projection result.
            if (e is CancellationException) throw e
            Result.failure(e)
        }
        // Every other failure ends as a classified projection result instead of propagating. Retry
        // exceptions are logged only as warnings because the caller is expected to try again.
        return outcome.getOrElse { e ->
            if (e is CancellationException) throw e
            if (e is BackendProjectionRetryException) {
                CoreLogger.w("ApproveQueue", "后台订单投影等待重试 orderId=$orderId code=${e.code}")
            } else {
                CoreLogger.e("ApproveQueue", "后台订单数据投影失败 orderId=$orderId", e)
            }
            classifyBackendProjectionFailure(e)
        }
    }
}
