package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskOrderOccupancyPolicy
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.desk.DeskViewPublicationStore
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.realdata.BackendDeskProjectionPolicy
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.kds.KdsOrderNoticeBaseline
import com.selvero.xyxpos.core.kds.KdsOrderNoticeProducer
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreTimeManager
import kotlin.jvm.internal.Ref
import java.math.BigDecimal
import java.util.Locale

object OrderApproveQueueManager {

    /**
     * 在当前事务内把后台订单快照投影到本地订单、明细、商品、套餐、支付、餐台和通知记录。
     */
    private fun fetchAndSaveOrderDetailLockedBlock(
        shopToken: ShopDataScopeToken,
        generateKdsNotice: Boolean,
        db: CoreRoomDatabase,
        parentOrderId: Long,
        confirmedSettlementSource: Boolean,
        currentShopId: Long,
        retainedVoidSource: Boolean,
        localOrderSnapshot: OrderInfoEntity?,
        sameRevisionDecision: Ref.ObjectRef<BackendSameRevisionDecision?>,
        remoteSnapshotDigest: String,
        remoteOrderSnapshot: Ref.ObjectRef<OrderInfoEntity>,
        remoteProjectionRevision: Int,
        projectionFenceWriteAuthority: GoodsInventoryWriteAuthority,
        projectionFenceRecoverySource: BackendOrderRecoverySource,
        remotePayments: List<OrderPaymentEntity>,
        affectsGoodsInventory: Boolean,
        requestedGoodsItems: JSONArray,
        requestedPackageItems: JSONArray,
        answeredCurrentDesk: DeskRecordEntity?,
        projectionPublication: Ref.BooleanRef,
        settledOrderApplied: Ref.BooleanRef,
        remoteFees: BackendOrderFeeProjection,
        fetchedConfig: OrderFlowConfigEntity?,
        remoteDetails: List<OrderInfoDetailEntity>,
        orderPushedNews: JSONObject?,
        backendIncludedAllDetails: Boolean,
        requestedLifecycle: OrderLifecycleStatus,
        repairingBackendClosureProjection: Boolean,
        repairingAuditSnapshot: Boolean,
        settlementApprovalDetailId: Long?,
        updateFailedLifecycle: Boolean,
        remoteOrderType: OrderType,
        deskPublicationRecorded: Ref.BooleanRef,
        recoveredIdleDeskId: Ref.ObjectRef<Long?>,
        backendConfirmedDetailIds: Set<Long>,
        initialGoodsKdsProcess: OrderGoodsKdsProcess
    ) {
        // The shop scope is checked here and again as the very last step, so a shop switch during
        // any write below fails the whole transaction instead of leaving rows written under the
        // old shop.
        ShopDataScope.requireUnchanged(shopToken)
        // The KDS baseline must be captured before any order, item or desk row is touched, because
        // stageBackendDifference at the end compares against it.
        val kdsNoticeBaseline: KdsOrderNoticeBaseline? = if (generateKdsNotice) {
            KdsOrderNoticeProducer.captureBackendBaseline(db, parentOrderId, shopToken)
        } else {
            null
        }
        // A confirmed settlement snapshot may only be applied while this order has no pending
        // local order report.
        if (confirmedSettlementSource) {
            ConfirmedLocalMutation.requireNoPendingOrderReport(db, currentShopId, parentOrderId)
        }
        // A retained void order can already be soft-deleted locally, so it is read including
        // deleted rows; every other source sees only live rows.
        val currentOrderSnapshot = if (retainedVoidSource) {
            db.orderInfoDao().getIncludingDeleted(parentOrderId, currentShopId)
        } else {
            db.orderInfoDao().getByIdForShop(parentOrderId, currentShopId)
        }
        // Revision and status are compared with the snapshot taken before the remote fetch. If
        // either moved, the projection is retried rather than overwriting newer local state. An
        // order absent both then and now counts as unchanged.
        if (currentOrderSnapshot?.revision != localOrderSnapshot?.revision ||
            currentOrderSnapshot?.orderStatus != localOrderSnapshot?.orderStatus
        ) {
            throw BackendProjectionRetryException("BACKEND_ORDER_LOCAL_CHANGED_DURING_FETCH")
        }
        val localSnapshotDigest = db
            .coreKeyValueDao()
            .getByKey(backendSnapshotDigestKey(currentShopId, parentOrderId))
            ?.value
        // 本地投影需要修复时不信任已存摘要，强制重新落库。
        val digestKnownForProjection =
            if (
                repairingAuditSnapshot ||
                fetchAndSaveOrderDetailLockedPaymentProjectionNeedsRepair(
                    db,
                    parentOrderId,
                    currentShopId,
                    currentOrderSnapshot
                ) ||
                fetchAndSaveOrderDetailLockedDeskProjectionNeedsRepair(
                    retainedVoidSource,
                    db,
                    currentShopId,
                    currentOrderSnapshot
                ) ||
                remoteFees.needsRepair(db)
            ) {
                null
            } else {
                localSnapshotDigest
            }
        // False only when the order has no local row at all.
        val localRevisionKnownForProjection = currentOrderSnapshot != null
        // A REFUSE status left by a failed lifecycle update is passed as unknown, so it takes no
        // part in the lifecycle decision. currentLifecycle below applies the same rule.
        val currentLifecycleForProjection = if (
            updateFailedLifecycle &&
            currentOrderSnapshot?.orderStatus == OrderLifecycleStatus.REFUSE.storageValue
        ) {
            null
        } else {
            currentOrderSnapshot?.orderStatus
        }

        sameRevisionDecision.element = BackendOrderProjectionPolicy.decideSnapshot(
            knownDigest = digestKnownForProjection,
            incomingDigest = remoteSnapshotDigest,
            hasKnownLocalRevision = localRevisionKnownForProjection,
            localLifecycle = currentLifecycleForProjection,
            incomingLifecycle = remoteOrderSnapshot.element.orderStatus
        )
        // A missing decision is a programming error, not a retry. IGNORE_RETAINED_VOID and
        // NO_CHANGE write no order data, but the projection fence is still checked inside this
        // transaction.
        when (sameRevisionDecision.element) {
            null -> error("后台订单最终 revision 裁决缺失")
            BackendSameRevisionDecision.IGNORE_RETAINED_VOID -> {
                CoreLogger.i(
                    "ApproveQueue",
                    "忽略重开已结束订单的后台快照 orderId=$parentOrderId " +
                        "incomingProjectionRevision=$remoteProjectionRevision " +
                        "localRevision=${currentOrderSnapshot?.revision}"
                )
                requireBackendProjectionFenceInCurrentTransaction(
                    projectionFenceWriteAuthority,
                    projectionFenceRecoverySource
                )
                return
            }
            BackendSameRevisionDecision.NO_CHANGE -> {
                requireBackendProjectionFenceInCurrentTransaction(
                    projectionFenceWriteAuthority,
                    projectionFenceRecoverySource
                )
                return
            }
            else -> Unit
        }

        val currentPayments = db.orderPaymentDao().getByOrderId(parentOrderId, currentShopId)
        val normalizedPayments = normalizeBackendPaymentAuditFactsInCurrentTransaction(
            database = db,
            payments = remotePayments,
            shopId = currentShopId,
            orderId = parentOrderId
        )
        // Payments without an id are skipped. An empty id list skips the DAO call and yields no
        // transactions.
        val currentPaymentIds = currentPayments.mapNotNull { it.id }
        val currentPaymentTransactions = if (currentPaymentIds.isEmpty()) {
            emptyList()
        } else {
            db.orderPaymentTransactionDao().getByPaymentIds(currentPaymentIds, currentShopId)
        }
        val currentGoods = db.orderGoodsItemDao().getByOrderId(parentOrderId, currentShopId)
        val currentPackages = db.orderPackageItemDao().getByOrderId(parentOrderId, currentShopId)
        // A retained void order never gets an inventory baseline.
        val existingInventoryProjection =
            if (retainedVoidSource) {
                null
            } else {
                OrderInventoryConsumptionStore.read(db, currentShopId, parentOrderId)
            }
        // When no consumption record exists yet, one is computed from the details, goods and
        // packages as they stand now, before this projection replaces them, and it is saved first.
        if (!retainedVoidSource && existingInventoryProjection == null) {
            OrderInventoryConsumptionStore.saveInTransaction(
                database = db,
                shopId = currentShopId,
                orderId = parentOrderId,
                projection = BackendOrderInventoryConsumption.calculate(
                    database = db,
                    localParentOrder = currentOrderSnapshot,
                    backendGoodsDetailStatusById = db
                        .orderInfoDetailDao()
                        .getByOrderId(parentOrderId, currentShopId)
                        .associate { requireNotNull(it.id) to it.approveStatus },
                    currentGoodsItems = currentGoods,
                    currentPackageItems = currentPackages,
                    shopToken = shopToken
                )
            )
        }
        // Items are externally owned when the local order is frozen, or when the incoming snapshot
        // is frozen for a non-retained-void source. In that mode item rows are only upserted when
        // changed and never deleted, and every local row missing from the remote arrays is kept.
        val externalPropertyItemOwnership = OrderItemSnapshotFreezePolicy.isFrozen(currentOrderSnapshot) ||
            (!retainedVoidSource && OrderItemSnapshotFreezePolicy.isFrozen(remoteOrderSnapshot.element))
        // A snapshot that must not affect inventory has to keep the stock shape of goods and
        // packages unchanged. Retained voids, frozen items and confirmed settlements skip this
        // check.
        if (
            !retainedVoidSource &&
            !affectsGoodsInventory &&
            !externalPropertyItemOwnership &&
            !confirmedSettlementSource
        ) {
            BackendOrderProjectionPolicy.requirePaymentReconciliationStockShapeUnchanged(
                currentGoodsItems = currentGoods,
                currentPackageItems = currentPackages,
                remoteGoodsItems = requestedGoodsItems,
                remotePackageItems = requestedPackageItems
            )
        }
        // Falls back to the incoming status when there is no local order or the local REFUSE is
        // ignored. The guard then compares the incoming lifecycle with itself.
        val currentLifecycle = currentOrderSnapshot
            ?.takeUnless {
                updateFailedLifecycle && it.orderStatus == OrderLifecycleStatus.REFUSE.storageValue
            }
            ?.let { OrderLifecycleStatus.fromStorageValue(it.orderStatus) }
            ?: OrderLifecycleStatus.fromStorageValue(remoteOrderSnapshot.element.orderStatus)
        // Runs before the order, detail, item and payment rows are written, so a rejected
        // regression leaves them untouched.
        OrderFinancialSnapshotGuard.requireNoRegression(
            currentLifecycle = currentLifecycle,
            incomingLifecycle = OrderLifecycleStatus.fromStorageValue(remoteOrderSnapshot.element.orderStatus),
            currentPayments = currentPayments.map { it.toSyncFact() },
            incomingPayments = normalizedPayments.map { it.toSyncFact() },
            currentTransactions = currentPaymentTransactions.map { it.toSyncFact() },
            incomingTransactions = currentPaymentTransactions.map { it.toSyncFact() }
        )
        // The first merge only feeds payment projection. Actual amount and pay types are then
        // recomputed from the projected payments, and the result is merged with local fields
        // again.
        val mergedOrder = OrderRemoteSnapshotItems.mergeOrderLocalFields(
            remote = remoteOrderSnapshot.element,
            current = currentOrderSnapshot,
            currentDeskId = answeredCurrentDesk?.deskId
        )
        val currentPaymentsById = currentPayments.associateBy { it.id }
        val mergedPayments = OrderPaymentAmountFacts.projectBackendChange(
            order = mergedOrder,
            paymentGroups = normalizedPayments.map { payment ->
                OrderRemoteSnapshotItems.mergePaymentLocalFields(payment, currentPaymentsById[payment.id])
            }
        )
        // Set only on the full projection path; the early returns above leave it unchanged.
        projectionPublication.element = true
        val payTypes = OrderPaymentSummaryPolicy.aggregatePayTypes(mergedPayments)
        val settledOrder = OrderRemoteSnapshotItems.mergeOrderLocalFields(
            remote = mergedOrder.copy(
                actualAmount = OrderPaymentSummaryPolicy.projectedActualAmount(
                    orderActualAmount = mergedOrder.actualAmount,
                    paymentGroups = mergedPayments
                ),
                payTypes = payTypes
            ),
            current = currentOrderSnapshot,
            currentDeskId = answeredCurrentDesk?.deskId
        )
        // True only when the order row about to be stored is SETTLE.
        settledOrderApplied.element = settledOrder.orderStatus == OrderLifecycleStatus.SETTLE.storageValue
        // The replicated deletion is cleared and the order marked retained before its row is
        // inserted again.
        if (retainedVoidSource) {
            OrderVoidStore.clearReplicatedDeletionInCurrentTransaction(db, shopToken, parentOrderId)
            RetainedOrderVoidStore.saveInCurrentTransaction(db, shopToken, parentOrderId, true)
        }
        // First order write. It keeps settledOrder's own mealEndTime, which is recomputed and
        // written again once items are stored.
        db.orderInfoDao().insert(settledOrder)
        remoteFees.applyInCurrentTransaction(db)
        fetchedConfig?.let { db.orderFlowConfigDao().insert(it) }

        // Read after the order insert but before details are replaced, so these are the
        // pre-projection details.
        val currentDetails = db.orderInfoDetailDao().getByOrderId(parentOrderId, currentShopId)
        val currentGoodsByItemId = currentGoods.associateBy { it.id }
        val currentPackagesByItemId = currentPackages.associateBy { it.id }
        // 保留后台已知、或审批续作已提交/已完成、或仍待处理且已有本地商品的批次明细。
        val retainedPreviousDetailIds = currentDetails.mapNotNull { detail ->
            val detailId = detail.id ?: return@mapNotNull null
            val continuationState = db.orderApprovalContinuationDao()
                .getByDetailId(detailId, currentShopId)
                ?.state
            val hasLocalItems = currentGoods.any { it.detailId == detailId } ||
                currentPackages.any { it.detailId == detailId }
            // Trimmed and uppercased with Locale.ROOT so that, for example, " pass" matches "PASS"
            // regardless of device locale.
            val approveStatus = detail.approveStatus?.trim()?.uppercase(Locale.ROOT)
            val backendKnown = !detail.sourceSn.isNullOrBlank() ||
                approveStatus in setOf("PASS", "REFUSE", "CANCEL")
            detailId.takeIf {
                backendKnown ||
                    continuationState == "COMMITTED" ||
                    continuationState == "COMPLETED" ||
                    (continuationState == "PENDING" && hasLocalItems)
            }
        }.toSet()
        // Local detail state is merged for details absent from the remote list only when there is
        // no pushed notice or the backend sent all details.
        val mergedDetails = OrderRemoteSnapshotItems.mergeDetails(
            remoteDetails = remoteDetails,
            current = currentDetails,
            currentDetailIdsToRetain = retainedPreviousDetailIds,
            mergeCurrentStateWhenRemoteMissing = orderPushedNews == null || backendIncludedAllDetails
        )
        // Details are replaced wholesale. An empty merge leaves the order with no detail rows.
        db.orderInfoDetailDao().deleteByOrderId(parentOrderId, currentShopId)
        if (mergedDetails.isNotEmpty()) {
            db.orderInfoDetailDao().insertAll(mergedDetails)
        }

        // Desk rows are touched only when the backend answered a current desk record.
        answeredCurrentDesk?.let { remoteRecord ->
            val protectedCurrentDesk =
                remoteRecord.id?.let { id -> db.deskRecordDao().getById(id, currentShopId) }
            val protectedDesk =
                remoteRecord.deskId?.let { id -> db.deskInfoDao().getById(id, currentShopId) }
            // Published only when a local record exists and it currently occupies its desk.
            val published = protectedCurrentDesk != null &&
                DeskOrderOccupancyPolicy.currentDesk(db, protectedCurrentDesk, currentShopId) != null
            BackendDeskProjectionPolicy.requireStableParent(
                localRecordId = protectedCurrentDesk?.id,
                localDeskId = protectedCurrentDesk?.deskId,
                incomingRecordId = remoteRecord.id,
                incomingDeskId = remoteRecord.deskId,
                orderType = remoteOrderType
            )
            val relatedOrdersSnapshot = remoteRecord.id
                ?.let { db.orderInfoDao().getByDeskRecordId(it, currentShopId) }
                .orEmpty()
            val syncedDesk =
                OrderRemoteSnapshotItems.mergeDeskRecord(
                    remote = remoteRecord,
                    current = protectedCurrentDesk,
                    preserveStructuredSnapshot =
                        OrderSettlementProgressPolicy.canEnterPostSettlementCleanup(
                            relatedOrdersSnapshot.map { it.orderStatus }
                        ),
                    answeredSettledAt = settledOrder.settleTime,
                    authoritativeOrders = relatedOrdersSnapshot
                )
            val backendAllRelatedReleasable = BackendOrderLifecycleRecoveryPolicy.shouldCloseRecoveredDesk(
                terminalClosure = repairingBackendClosureProjection,
                orderStatuses = relatedOrdersSnapshot.map { it.orderStatus },
                backendReleased = remoteRecord.status == false
            )
            // When all related orders are releasable, the record is closed: zero persons, an
            // existing non-blank close time is kept or else the current time is used, status false
            // and flow EMPTY.
            val mergedDesk = if (backendAllRelatedReleasable) {
                syncedDesk.copy(
                    personCount = 0L,
                    closeTime = syncedDesk.closeTime?.takeIf { it.isNotBlank() }
                        ?: CoreTimeManager.currentStorageDateTime(),
                    status = false,
                    orderStatus = settledOrder.orderStatus,
                    deskFlowStatus = "EMPTY"
                )
            } else {
                syncedDesk
            }
            db.deskRecordDao().insert(mergedDesk)

            // The desk is marked TO_BE_CLEANED only when the record was published, the stored
            // order is SETTLE, the record flow is TO_BE_CLEANED, and the desk's active record is
            // still this record. A desk already reopened by another record is left alone.
            mergedDesk.deskId
                ?.takeIf {
                    published &&
                        settledOrderApplied.element &&
                        mergedDesk.deskFlowStatus == "TO_BE_CLEANED"
                }
                ?.let { deskId ->
                    val active = db.deskRecordDao().getActiveByDeskId(deskId, currentShopId)
                    if (active?.id == mergedDesk.id) {
                        db.deskInfoDao().getById(deskId, currentShopId)?.let { desk ->
                            db.deskInfoDao().update(desk.copy(deskStatus = "TO_BE_CLEANED"))
                        }
                    }
                }

            // The desk becomes EMPTY only when no active record remains on it. The recovered idle
            // desk is reported only for a backend closure, not for a confirmed settlement alone.
            mergedDesk.deskId
                ?.takeIf {
                    published &&
                        (confirmedSettlementSource || backendAllRelatedReleasable) &&
                        mergedDesk.status == false
                }
                ?.let { deskId ->
                    val active = db.deskRecordDao().getActiveByDeskId(deskId, currentShopId)
                    if (active == null) {
                        db.deskInfoDao().getById(deskId, currentShopId)?.let { desk ->
                            db.deskInfoDao().update(
                                desk.copy(deskStatus = DeskStatusEnum.EMPTY.remoteValue)
                            )
                            if (backendAllRelatedReleasable) {
                                recoveredIdleDeskId.element = deskId
                            }
                        }
                    }
                }

            // Desk ids of zero or below are never published. A publication is recorded when either
            // the record or the desk info differs from the rows read before. Desk info counts as
            // changed only if the desk row exists now.
            mergedDesk.deskId?.takeIf { it > 0L }?.let { deskId ->
                val localDesk = protectedDesk
                val remoteDesk = db.deskInfoDao().getById(deskId, currentShopId)
                val deskInfoChanged = localDesk != remoteDesk
                val deskRecordChanged = protectedCurrentDesk != mergedDesk
                if (deskRecordChanged || deskInfoChanged) {
                    DeskViewPublicationStore.recordInTransaction(db, shopToken)
                    DeskMutationPublicationStore.recordInTransaction(
                        database = db,
                        shopId = shopToken,
                        deskId = deskId,
                        deskRecordId = mergedDesk.id,
                        deskInfoChanged = deskInfoChanged && remoteDesk != null,
                        includeKdsIdentity = deskInfoChanged && remoteDesk != null
                    )
                    deskPublicationRecorded.element = true
                }
            }
        }

        // Null array entries are skipped. Every other item must belong to this shop, this order
        // and a batch the backend confirmed; a failed require aborts the whole projection.
        val syncedGoods = (0 until requestedGoodsItems.size).mapNotNull { index ->
            val obj = requestedGoodsItems.getJSONObject(index) ?: return@mapNotNull null
            require(
                obj.getLong("deptId") == currentShopId &&
                    obj.getLong("orderId") == parentOrderId
            ) { "H5审核订单菜品不属于当前店铺或父订单" }
            require(obj.getLong("detailId") in backendConfirmedDetailIds) {
                "H5审核订单菜品不属于已返回批次 itemId=${obj.getLong("id")} detailId=${obj.getLong("detailId")}"
            }
            val itemId = obj.getLong("id")
            val local = currentGoodsByItemId[itemId]
            val serveMeal = obj.getBoolean("serveMeal")
            val kdsProcess = OrderRemoteSnapshotItems.kdsProcess(
                serveMeal,
                local?.kdsProcess,
                initialGoodsKdsProcess
            )
            val quantity = obj.getBigDecimal("quantity")
            val explicitMealedCount = obj.getBigDecimal("mealedCount")
            // For COMPLETED items the mealed count is the largest of the remote value, the local
            // value and the quantity, with null counted as 0. For example, remote null, local 2
            // and quantity 3 give 3. Other states take the remote count as is.
            val projectedGoods = OrderGoodsItemEntity(
                id = itemId,
                detailId = obj.getLong("detailId"),
                goodsId = obj.getLong("goodsId"),
                goodsName = obj.getString("name"),
                categoryId = obj.getLong("categoryId"),
                barcode = obj.getString("code"),
                price = obj.getBigDecimal("price"),
                discountPrice = obj.getBigDecimal("discountPrice"),
                vipPrice = obj.getBigDecimal("vipPrice"),
                discountStatus = obj.getBoolean("discountStatus"),
                discountRate = obj.getInteger("discountRate"),
                unitId = obj.getLong("unitId"),
                stallId = obj.getLong("stallId"),
                specFlag = obj.getBoolean("hasSpecification"),
                ingredientFlag = obj.getBoolean("hasIngredient"),
                ingredientLimitFlag = obj.getBoolean("ingredientLimit"),
                practiceFlag = obj.getBoolean("hasPractice"),
                requiredPracticeFlag = obj.getBoolean("requiredPractice"),
                practiceMultipleFlag = obj.getBoolean("practiceMultiple"),
                weightDishesFlag = obj.getBoolean("weightDishes"),
                exclusiveFlag = obj.getBoolean("exclusive"),
                ingredientItems = obj.getString("ingredientItems"),
                practiceItems = obj.getString("practiceItems"),
                remark = obj.getString("remark"),
                makeTime = obj.getInteger("makeTime"),
                maxCount = obj.getInteger("maxCount"),
                dateRange = obj.getString("dateRange"),
                weekRange = obj.getString("weekRange"),
                timeRange = obj.getString("timeRange"),
                tempPriceChange = obj.getBoolean("tempPriceChange"),
                usedDiscount = obj.getBoolean("usedDiscount"),
                minCount = obj.getInteger("minCount"),
                addCount = obj.getInteger("incrementCount"),
                orderGoodsId = obj.getString("description"),
                orderId = obj.getLong("orderId"),
                categoryName = obj.getString("categoryName"),
                unitName = obj.getString("unitName"),
                serveMeal = if (kdsProcess == OrderGoodsKdsProcess.COMPLETED) true else serveMeal,
                kdsProcess = kdsProcess.storageValue,
                mealEndTime = if (kdsProcess == OrderGoodsKdsProcess.COMPLETED) {
                    // Completed items keep the local meal end time when the remote one is missing.
                    // Other states take the remote value, which may be null.
                    CoreTimeManager.utcDateTimeToStorage(obj.getString("mealEndTime")) ?: local?.mealEndTime
                } else {
                    CoreTimeManager.utcDateTimeToStorage(obj.getString("mealEndTime"))
                },
                quantity = quantity,
                mealedCount = if (kdsProcess == OrderGoodsKdsProcess.COMPLETED) {
                    (
                        explicitMealedCount
                            ?: BigDecimal.ZERO
                        ).max(local?.mealedCount ?: BigDecimal.ZERO)
                        .max(quantity ?: BigDecimal.ZERO)
                } else {
                    explicitMealedCount
                },
                refundCount = obj.getBigDecimal("refundCount"),
                specName = obj.getString("specName"),
                deptId = currentShopId,
                createBy = obj.getString("createBy"),
                createTime = CoreTimeManager.utcDateTimeToStorage(obj.getString("createTime")),
                updateBy = obj.getString("updateBy") ?: local?.updateBy,
                updateTime = CoreTimeManager.utcDateTimeToStorage(obj.getString("updateTime")) ?: local?.updateTime,
                cover = obj.getString("cover"),
                specId = obj.getLong("specId"),
                practiceAmount = obj.getBigDecimal("practiceAmount"),
                ingredientAmount = obj.getBigDecimal("ingredientAmount")
            )
            // For a retained void, an item that already exists locally keeps its local serve, KDS,
            // meal and rush state. A new item takes the remote meal values with no KDS process or
            // rush state.
            OrderRemoteSnapshotItems.mergeGoodsLocalTimes(
                projectedGoods,
                local,
                externalPropertyItemOwnership
            ).let { merged ->
                if (retainedVoidSource) {
                    merged.copy(
                        // 重开已结束订单时保留本地出餐与催菜状态。
                        serveMeal = if (local != null) local.serveMeal else serveMeal,
                        kdsProcess = local?.kdsProcess,
                        mealEndTime = if (local != null) {
                            local.mealEndTime
                        } else {
                            CoreTimeManager.utcDateTimeToStorage(obj.getString("mealEndTime"))
                        },
                        mealedCount = if (local != null) local.mealedCount else obj.getBigDecimal("mealedCount"),
                        rushStatus = local?.rushStatus,
                        rushTime = local?.rushTime
                    )
                } else {
                    merged
                }
            }
        }
        val syncedGoodsIds = syncedGoods.mapNotNull { it.id }.toSet()
        // A local item missing from the remote array survives only under external ownership or
        // when its batch was retained above.
        val retainedLocalGoods = currentGoods.filter { local ->
            local.id !in syncedGoodsIds &&
                (externalPropertyItemOwnership || local.detailId in retainedPreviousDetailIds)
        }
        val goodsToPersist = syncedGoods + retainedLocalGoods
        if (externalPropertyItemOwnership) {
            // 冻结快照只写入有变化的商品行，不清空子表。
            goodsToPersist.filter { local -> local != currentGoodsByItemId[local.id] }
                .takeIf { it.isNotEmpty() }
                ?.let { db.orderGoodsItemDao().insertAll(it) }
        } else {
            // Goods are replaced wholesale, so items from dropped batches are removed.
            db.orderGoodsItemDao().deleteByOrderId(parentOrderId, currentShopId)
            db.orderGoodsItemDao().insertAll(goodsToPersist)
        }
        val syncedPackages = (0 until requestedPackageItems.size).mapNotNull { index ->
            val obj = requestedPackageItems.getJSONObject(index) ?: return@mapNotNull null
            require(
                obj.getLong("deptId") == currentShopId &&
                    obj.getLong("orderId") == parentOrderId
            ) { "H5审核套餐不属于当前店铺或父订单" }
            require(obj.getLong("detailId") in backendConfirmedDetailIds) {
                "H5审核套餐不属于已返回批次 itemId=${obj.getLong("id")} detailId=${obj.getLong("detailId")}"
            }
            val itemId = obj.getLong("id")
            val local = currentPackagesByItemId[itemId]
            val serveMeal = obj.getBoolean("serveMeal")
            val kdsProcess = OrderRemoteSnapshotItems.kdsProcess(
                serveMeal,
                local?.kdsProcess,
                initialGoodsKdsProcess
            )
            // Package counts are integers. The COMPLETED rule matches goods: remote null, local 1
            // and quantity 2 give 2.
            val quantity = obj.getInteger("quantity")
            // code is always cleared on the projected package.
            val projectedPackage = OrderItemSnapshotJsonCodec.decodePackageItem(obj).copy(
                id = itemId,
                code = null,
                serveMeal = if (kdsProcess == OrderGoodsKdsProcess.COMPLETED) true else serveMeal,
                mealEndTime = if (kdsProcess == OrderGoodsKdsProcess.COMPLETED) {
                    CoreTimeManager.utcDateTimeToStorage(obj.getString("mealEndTime")) ?: local?.mealEndTime
                } else {
                    CoreTimeManager.utcDateTimeToStorage(obj.getString("mealEndTime"))
                },
                quantity = quantity,
                mealedCount = if (kdsProcess == OrderGoodsKdsProcess.COMPLETED) {
                    (obj.getInteger("mealedCount") ?: 0)
                        .coerceAtLeast(local?.mealedCount ?: 0)
                        .coerceAtLeast(quantity ?: 0)
                } else {
                    obj.getInteger("mealedCount")
                },
                deptId = currentShopId,
                createTime = CoreTimeManager.utcDateTimeToStorage(obj.getString("createTime")),
                updateBy = obj.getString("updateBy") ?: local?.updateBy,
                updateTime = CoreTimeManager.utcDateTimeToStorage(obj.getString("updateTime")) ?: local?.updateTime,
                kdsProcess = kdsProcess.storageValue
            )
            OrderRemoteSnapshotItems.mergePackageLocalTimes(
                projectedPackage,
                local,
                externalPropertyItemOwnership
            ).let { merged ->
                if (retainedVoidSource) {
                    merged.copy(
                        serveMeal = if (local != null) local.serveMeal else serveMeal,
                        mealEndTime = if (local != null) {
                            local.mealEndTime
                        } else {
                            CoreTimeManager.utcDateTimeToStorage(obj.getString("mealEndTime"))
                        },
                        mealedCount = if (local != null) local.mealedCount else obj.getInteger("mealedCount"),
                        kdsProcess = local?.kdsProcess
                    )
                } else {
                    merged
                }
            }
        }
        val syncedPackageIds = syncedPackages.mapNotNull { it.id }.toSet()
        // Uses the same survival rule as goods.
        val persistedPackages = syncedPackages + currentPackages.filter { local ->
            local.id !in syncedPackageIds &&
                (externalPropertyItemOwnership || local.detailId in retainedPreviousDetailIds)
        }
        if (externalPropertyItemOwnership) {
            persistedPackages.filter { local -> local != currentPackagesByItemId[local.id] }
                .takeIf { it.isNotEmpty() }
                ?.let { db.orderPackageItemDao().insertAll(it) }
        } else {
            db.orderPackageItemDao().deleteByOrderId(parentOrderId, currentShopId)
            db.orderPackageItemDao().insertAll(persistedPackages)
        }
        // The order meal end time is derived from the items as persisted. Goods contribute their
        // operation count, packages their quantity. The fallback time is the order update time, or
        // now.
        val resolvedMealEndTime = OrderMealCompletionPolicy.resolveMealEndTime(
            goodsToPersist.map {
                OrderMealCompletionPolicy.ItemSnapshot(
                    it.getOperationCount(),
                    it.kdsProcess,
                    it.mealEndTime
                )
            } + persistedPackages.map {
                OrderMealCompletionPolicy.ItemSnapshot(
                    it.quantity,
                    it.kdsProcess,
                    it.mealEndTime
                )
            },
            settledOrder.updateTime ?: CoreTimeManager.currentStorageDateTime()
        )
        // Second order write. A retained void keeps its existing meal end time.
        db.orderInfoDao().insert(
            settledOrder.copy(
                mealEndTime = if (retainedVoidSource) {
                    settledOrder.mealEndTime
                } else {
                    resolvedMealEndTime
                }
            )
        )
        // Payments are replaced wholesale after the order row is final.
        db.orderPaymentDao().deleteByOrderId(parentOrderId, currentShopId)
        if (mergedPayments.isNotEmpty()) {
            db.orderPaymentDao().insertAll(mergedPayments)
        }
        // Inventory is applied only for live orders outside confirmed settlement whose requested
        // lifecycle is not RETURN, CANCEL or REFUSE. Detail statuses are reread because the
        // details were replaced above.
        if (
            !retainedVoidSource &&
            !confirmedSettlementSource &&
            requestedLifecycle !in setOf(
                OrderLifecycleStatus.RETURN,
                OrderLifecycleStatus.CANCEL,
                OrderLifecycleStatus.REFUSE
            )
        ) {
            val projectionDetailStatuses = db.orderInfoDetailDao()
                .getByOrderId(parentOrderId, currentShopId)
                .associate { detail -> requireNotNull(detail.id) to detail.approveStatus }
            BackendOrderInventoryConsumption.applyInTransaction(
                database = db,
                parentOrderId = parentOrderId,
                projection = BackendOrderInventoryConsumption.calculate(
                    database = db,
                    localParentOrder = settledOrder,
                    backendGoodsDetailStatusById = projectionDetailStatuses,
                    currentGoodsItems = goodsToPersist,
                    currentPackageItems = persistedPackages,
                    shopToken = shopToken
                ),
                shopId = shopToken,
                writeAuthority = projectionFenceWriteAuthority
            )
        }
        // The digest is stored only after every projection write in this transaction. The early
        // returns never rewrite it.
        db.coreKeyValueDao().insertOrReplace(
            CoreKeyValueEntity(
                key = backendSnapshotDigestKey(currentShopId, parentOrderId),
                value = remoteSnapshotDigest
            )
        )
        // Backend confirmation is recorded only for confirmed settlement and the two repair paths.
        if (confirmedSettlementSource || repairingBackendClosureProjection || repairingAuditSnapshot) {
            OrderProcessStore.recordBackendConfirmation(
                database = db,
                orderId = parentOrderId,
                confirmedProjectionRevision = remoteProjectionRevision,
                shopId = shopToken
            )
        }
        if (generateKdsNotice) {
            // The notice key is built from the order id and the snapshot digest, so the same
            // snapshot always yields the same key.
            KdsOrderNoticeProducer.stageBackendDifference(
                db,
                kdsNoticeBaseline,
                parentOrderId,
                "h5_kds_${parentOrderId}_$remoteSnapshotDigest",
                shopToken
            )
        }
        settlementApprovalDetailId?.let { detailId ->
            db.orderInfoDetailDao().clearApprovalTerminalPublished(detailId, currentShopId)
        }
        // The fence is checked after all writes and before the final shop-scope check.
        requireBackendProjectionFenceInCurrentTransaction(
            writeAuthority = projectionFenceWriteAuthority,
            recoverySource = projectionFenceRecoverySource
        )
        ShopDataScope.requireUnchanged(shopToken)
    }
}
