package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.kds.KdsNoticeAction
import com.selvero.xyxpos.core.kds.KdsOrderNoticeProducer
import kotlin.jvm.internal.Ref

object OrderApproveQueueManager {
    private fun applyVoidOrderInTransaction(
        db: CoreRoomDatabase,
        generateKdsNotice: Boolean,
        id: Long,
        shopToken: ShopDataScopeToken,
        shopId: Long,
        original: JSONObject,
        operationTail: Long?,
        manager: OrderApproveQueueManager,
        writeAuthority: GoodsInventoryWriteAuthority,
        recoverySource: BackendOrderRecoverySource
    ) {
        db.runInTransaction {
            val baseline = if (generateKdsNotice) {
                // The KDS baseline is read before the void is written, so the later difference can
                // see the cancellation.
                KdsOrderNoticeProducer.captureBackendBaseline(db, id, shopToken)
            } else {
                null
            }
            // Captured before any write so that requireUnchanged can compare against it at the
            // end.
            val pending = ConfirmedLocalMutation.captureOrderProjectionPendingRows(db, shopToken)
            val persisted = db.orderInfoDao().getByIdForShop(
                id = id,
                shopId = shopId
            )
            val authoritativeInfo = OrderInfoJsonCodec.decode(original)
            // Never move the stored revision backwards.
            val protectedRevision = maxOf(
                authoritativeInfo.revision ?: 0,
                persisted?.revision ?: 0
            )
            // The order row and its acknowledgement share one revision. With incoming 3 and stored
            // 5, both get 5, and a missing revision counts as 0.
            OrderVoidStore.applyRemoteInCurrentTransaction(
                database = db,
                recognition = OrderSyncBundle(
                    orderInfo = authoritativeInfo.copy(revision = protectedRevision),
                    payments = emptyList(),
                    processSnapshot = OrderProcessPersistenceSnapshot(
                        backendAcknowledgements = listOf(
                            OrderBackendAcknowledgementEntity(
                                shopId = shopId,
                                orderId = id,
                                revision = protectedRevision,
                                acknowledgedAt = System.currentTimeMillis()
                            )
                        )
                    )
                ),
                shopToken = shopToken
            )
            if (generateKdsNotice) {
                KdsOrderNoticeProducer.stageBackendDifference(
                    database = db,
                    baseline = baseline,
                    orderId = id,
                    sourceBusinessId = "h5_kds_void_$id",
                    shopToken = shopToken,
                    action = KdsNoticeAction.CANCEL_ORDER
                )
            }
            // Throws if the confirmed local rows captured at the start changed during the void,
            // which rolls back every write in this transaction.
            pending.requireUnchanged()
            // When a tail id is given, that detail row's approval-terminal-published flag is
            // cleared in the same transaction.
            operationTail?.let { detailId ->
                db.orderInfoDetailDao().clearApprovalTerminalPublished(
                    id = detailId,
                    shopId = shopId
                )
            }
            manager.requireBackendProjectionFenceInCurrentTransaction(
                writeAuthority = writeAuthority,
                recoverySource = recoverySource
            )
            // The fence and the shop scope are checked last, so a shop switch during the
            // transaction throws and discards every write above.
            ShopDataScope.requireUnchanged(shopToken)
        }
    }

    private fun paymentProjectionNeedsRepair(
        db: CoreRoomDatabase,
        id: Long,
        shopId: Long,
        persisted: OrderInfoEntity?
    ): Boolean {
        persisted ?: return false
        // Only terminal orders have their stored amount checked against the payments.
        if (!OrderLifecycleStatus.fromStorageValue(persisted.orderStatus).isTerminal) return false
        val projection = OrderPaymentSummaryPolicy.projectedActualAmount(
            orderAmount = persisted.actualAmount,
            payments = db.orderPaymentDao().getByOrderId(id, shopId)
        ) ?: return false
        // Repair is needed when a projection exists but no amount is stored, or when the stored
        // amount compares unequal to it.
        return persisted.actualAmount == null ||
            projection.compareTo(persisted.actualAmount) != 0
    }

    private fun deskProjectionNeedsRepair(
        existingVoid: Boolean,
        db: CoreRoomDatabase,
        shopId: Long,
        persisted: OrderInfoEntity?
    ): Boolean {
        // The desk of a voided order is never repaired here.
        if (existingVoid) {
            return false
        }
        val deskId = persisted?.deskRecordId ?: return false
        val desk = db.deskRecordDao().getById(deskId, shopId) ?: return false
        // A disabled desk, or one already EMPTY or TO_BE_CLEANED, is left as it is.
        if (desk.status == false || desk.deskFlowStatus in setOf("EMPTY", "TO_BE_CLEANED")) {
            return false
        }
        val orders = db.orderInfoDao().getByDeskRecordId(deskId, shopId)
        // Merging the stored desk with itself re-derives its state from the desk's orders. Any
        // change means the stored desk is stale.
        val repaired = OrderRemoteSnapshotItems.mergeDeskRecord(
            existing = desk,
            remote = desk,
            postSettlementCleanup = OrderSettlementProgressPolicy.canEnterPostSettlementCleanup(
                orders.map(OrderInfoEntity::orderStatus)
            ),
            settleTime = persisted.settleTime,
            deskOrders = orders
        )
        return repaired != desk
    }

    private fun preflightRevisionDecisionInTransaction(
        shopToken: ShopDataScopeToken,
        existingVoid: Boolean,
        db: CoreRoomDatabase,
        id: Long,
        shopId: Long,
        manager: OrderApproveQueueManager,
        backendDecision: Ref.ObjectRef<BackendSameRevisionDecision?>,
        digest: String,
        incomingInfo: Ref.ObjectRef<OrderInfoEntity?>,
        payments: List<OrderPaymentEntity>,
        writeAuthority: GoodsInventoryWriteAuthority,
        recoverySource: BackendOrderRecoverySource,
        requireFullLifecycleGuard: Boolean,
        backendFees: BackendOrderFeeProjection,
        repairRejectedLifecycle: Boolean
    ) {
        // Fails early if the shop changed before any row is read.
        ShopDataScope.requireUnchanged(shopToken)
        // A voided order is looked up including deleted rows, so it still counts as an existing
        // order.
        val persisted = if (existingVoid) {
            db.orderInfoDao().getIncludingDeleted(
                id = id,
                shopId = shopId
            )
        } else {
            db.orderInfoDao().getByIdForShop(
                id = id,
                shopId = shopId
            )
        }
        val recordedDigest = db.coreKeyValueDao().getByKey(
            manager.backendSnapshotDigestKey(shopId, id)
        )?.value
        // A projection that needs repair ignores the recorded digest so the snapshot is applied again.
        backendDecision.element = BackendOrderProjectionPolicy.decideSnapshot(
            recordedDigest = if (requireFullLifecycleGuard ||
                paymentProjectionNeedsRepair(db, id, shopId, persisted) ||
                deskProjectionNeedsRepair(existingVoid, db, shopId, persisted) ||
                backendFees.needsRepair(db)
            ) {
                null
            } else {
                recordedDigest
            },
            incomingDigest = digest,
            hasExistingOrder = persisted != null,
            existingLifecycleStatus = persisted?.orderStatus.takeUnless {
                repairRejectedLifecycle &&
                    it == OrderLifecycleStatus.REFUSE.storageValue
            },
            incomingLifecycleStatus = incomingInfo.element!!.orderStatus
        )
        if (
            BackendOrderProjectionPolicy.requiresApplicationGuards(
                requireNotNull(backendDecision.element)
            )
        ) {
            // Payment audit facts are normalized only when the decision applies the snapshot under
            // application guards.
            manager.normalizeBackendPaymentAuditFactsInCurrentTransaction(
                db,
                payments,
                shopId,
                id
            )
        }
        manager.requireBackendProjectionFenceInCurrentTransaction(
            writeAuthority = writeAuthority,
            recoverySource = recoverySource
        )
        // Checked again after the reads and writes, so a shop switch mid-way rolls the transaction
        // back.
        ShopDataScope.requireUnchanged(shopToken)
    }

    /**
     * Runs the whole detail apply as one transaction. Its outcomes are written into the Ref
     * holders passed in.
     */
    private fun runOrderDetailTransaction(
        db: CoreRoomDatabase,
        shopToken: ShopDataScopeToken,
        generateKdsNotice: Boolean,
        id: Long,
        terminalConfirmedPosWaiter: Boolean,
        shopId: Long,
        existingVoid: Boolean,
        persisted: OrderInfoEntity?,
        manager: OrderApproveQueueManager,
        backendDecision: Ref.ObjectRef<BackendSameRevisionDecision?>,
        digest: String,
        incomingInfo: Ref.ObjectRef<OrderInfoEntity?>,
        authoritativeRevision: Int,
        writeAuthority: GoodsInventoryWriteAuthority,
        recoverySource: BackendOrderRecoverySource,
        incomingPayments: List<OrderPaymentEntity>,
        addOrderDetail: Boolean,
        merchandises: JSONArray,
        packageArr: JSONArray,
        persistedDeskRecord: DeskRecordEntity?,
        revisionApplied: Ref.BooleanRef,
        successTipApproved: Ref.BooleanRef,
        backendFees: BackendOrderFeeProjection,
        releasedFlow: OrderFlowConfigEntity?,
        incomingDetails: List<OrderDetailEntity>,
        originObject: JSONObject,
        usedReceiptEvidence: Boolean,
        incomingLifecycle: OrderLifecycleStatus?,
        pinnedWaitingPoster: Boolean,
        requireFullLifecycleGuard: Boolean,
        terminalReceiptTailCapability: Long?,
        repairRejectedLifecycle: Boolean,
        incomingOrderType: OrderType?,
        deskOccupancyApplied: Ref.BooleanRef,
        deskIdForFlowState: Ref.ObjectRef<Long?>,
        incomingGoodsIds: Set<Long>,
        capturedGoodsProcess: OrderGoodsKdsProcess?
    ) {
        db.runInTransaction {
            applyOrderDetailInTransaction(
                shopToken,
                generateKdsNotice,
                db,
                id,
                terminalConfirmedPosWaiter,
                shopId,
                existingVoid,
                persisted,
                manager,
                backendDecision,
                digest,
                incomingInfo,
                authoritativeRevision,
                writeAuthority,
                recoverySource,
                incomingPayments,
                addOrderDetail,
                merchandises,
                packageArr,
                persistedDeskRecord,
                revisionApplied,
                successTipApproved,
                backendFees,
                releasedFlow,
                incomingDetails,
                originObject,
                usedReceiptEvidence,
                incomingLifecycle,
                pinnedWaitingPoster,
                requireFullLifecycleGuard,
                terminalReceiptTailCapability,
                repairRejectedLifecycle,
                incomingOrderType,
                deskOccupancyApplied,
                deskIdForFlowState,
                incomingGoodsIds,
                capturedGoodsProcess
            )
        }
    }
}
