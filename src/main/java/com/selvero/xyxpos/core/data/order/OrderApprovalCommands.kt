/*
 * Approves or rejects one order detail for a shop and then starts the follow-up work for the
 * result. execute runs its whole body under a gate keyed by shop id and detail id. Inside, it
 * checks master-POS authority and the command fields, and fills in a missing backend H5 parent
 * order. It then checks payment, inventory and refund confirmations, resolves the remote H5 or
 * local outcome, and writes the terminal status locally. A detail that is already terminal skips
 * these checks and only re-triggers the approved-order or rejected-refund follow-up.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.payment.PaymentManualRefundPolicy
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.KeyedSuspendOperationGate
import java.math.BigDecimal
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * 订单审核写入口, 封装权限、幂等, 并按门店和审核项串行执行。
 */
object OrderApprovalCommands {

    /**
     * Keyed by (shopId, detailId); execute passes its entire body to runExclusive with this pair.
     */
    private val gate = KeyedSuspendOperationGate<Pair<Long, Long>>()

    var submit:
        (
            suspend (
                CoreRoomDatabase,
                OrderApprovalCommand,
                ShopDataScopeToken,
                BackendOrderRecoverySource?,
            ) -> OrderDetailAuditOutcome
        )? = null

    suspend fun execute(
        database: CoreRoomDatabase,
        command: OrderApprovalCommand,
        token: ShopDataScopeToken,
        originalSource: BackendOrderRecoverySource? = null,
    ): OrderDetailAuditOutcome {
        // The caller's context is captured once so that checkOperation, which is also handed to
        // other managers as a callback, always tests the caller's job, whichever context invokes
        // it.
        val operationContext = currentCoroutineContext()
        fun checkOperation() {
            operationContext.ensureActive()
            originalSource?.requireCurrent()
        }
        // Checked before waiting on the gate and again inside it, because the job can be cancelled
        // or the recovery source can go stale while waiting.
        checkOperation()
        return gate.runExclusive(token.shopId to command.detailId) {
            checkOperation()
            requireMaster(token)
            // Throws IllegalArgumentException when the command's shop differs from the token's,
            // when sourceSn is blank, or when either id is zero or negative.
            require(
                command.shopId == token.shopId &&
                    command.sourceSn.isNotBlank() &&
                    command.detailId > 0L &&
                    command.orderId > 0L,
            )
            // A manual command needs auditorId > 0, and a null id counts as 0 and fails; automatic
            // commands skip this check.
            if (!command.automatic) require((command.auditorId ?: 0L) > 0L) {
                "人工审核缺少真实员工编号"
            }

            // The detail is read scoped to the token's shop, so a detail of another shop reads as
            // missing and throws.
            var detail = requireNotNull(
                database.orderInfoDetailDao().getById(command.detailId, token.shopId),
            )
            require(detail.orderId == command.orderId)
            // For an H5 detail whose parent order is not stored locally, the parent is projected
            // first; only APPLIED or UNCHANGED lets approval continue.
            if (OrderApprovalTimePolicy.isBackendH5(detail.source, detail.sourceSn) &&
                database.orderInfoDao().getByIdForShop(command.orderId, token.shopId) == null
            ) {
                val fallbackSource = originalSource ?: OrderSyncBridge
                    .captureBackendOrderRecoverySource(token)
                val known = OrderApproveQueueManager.ensureKnownBackendOrder(
                    database,
                    command.orderId,
                    fallbackSource,
                )
                checkOperation()
                check(
                    known.disposition in setOf(
                        BackendOrderProjectionDisposition.APPLIED,
                        BackendOrderProjectionDisposition.UNCHANGED,
                    ),
                ) {
                    "H5审核父单补齐未完成 command=$command result=$known"
                }
                // 补齐父单后复查删除状态。
                if (OrderVoidStore.isDeleted(database, token.shopId, command.orderId)) {
                    // A parent found deleted after the fill-in ends the command as CANCEL with
                    // alreadyFinal, and nothing is written.
                    return@runExclusive OrderDetailAuditOutcome(
                        status = OrderApprovalStatus.CANCEL,
                        alreadyFinal = true,
                    )
                }
                requireNotNull(database.orderInfoDao().getByIdForShop(command.orderId, token.shopId))
                // The detail is re-read because the parent projection may have replaced it.
                detail = requireNotNull(
                    database.orderInfoDetailDao().getById(command.detailId, token.shopId),
                )
                require(detail.orderId == command.orderId)
            }
            // An approveStatus that fromValue cannot map throws here.
            val currentStatus = requireNotNull(OrderApprovalStatus.fromValue(detail.approveStatus))
            // 已是终态时不再扣库存, 只补发后续恢复。
            if (currentStatus.isTerminal) {
                if (currentStatus.approved) {
                    continueApprovedOrder(database, detail, token, originalSource)
                } else {
                    continueRejectedRefund(database, detail, token, originalSource)
                }
                // alreadyFinal = true tells the caller this command changed no status.
                return@runExclusive OrderDetailAuditOutcome(currentStatus, true)
            }
            val rejectionReason = if (command.approved) {
                null
            } else {
                // A rejection must carry a reason that is still non-null after normalization.
                requireNotNull(OrderProcessDescriptionPolicy.normalizeReason(command.reason)) {
                    "拒单理由不能为空"
                }
            }
            val isBackendOrder = OrderApprovalTimePolicy.isBackendH5(
                detail.source,
                detail.sourceSn,
            )
            // Authority is captured before the slow checks and compared again before the local
            // write, so a change in between aborts the write.
            val authority = requireNotNull(
                OrderApprovalInventoryCommit.captureAuthority(token),
            )
            if (command.approved && isBackendOrder) {
                // 审核通过前读取原单、流程配置与收款事实。
                val approvedOrder = requireNotNull(
                    database.orderInfoDao().getByIdForShop(command.orderId, token.shopId),
                )
                val preApprovalFlowConfig = database.orderFlowConfigDao()
                    .getById(command.orderId, token.shopId)
                // Payments are loaded only when prepayment is required; otherwise canPass and
                // shouldApprove get an empty list.
                val preApprovalPayments = if (
                    H5ApprovalPaymentPolicy.requiresPrepayment(
                        approvedOrder,
                        preApprovalFlowConfig,
                    )
                ) {
                    database.orderPaymentDao().getByOrderId(command.orderId, token.shopId)
                } else {
                    emptyList()
                }
                check(
                    H5ApprovalPaymentPolicy.canPass(
                        approvedOrder,
                        preApprovalFlowConfig,
                        preApprovalPayments,
                    ),
                ) {
                    "ORDER_APPROVAL_PAYMENT_REQUIRED"
                }
                // Automatic approval re-evaluates its rule on the freshly read order, detail,
                // config and payments, because these can change after the batch was chosen.
                if (command.automatic) {
                    check(
                        H5AutomaticApprovalPolicy.shouldApprove(
                            approvedOrder,
                            detail,
                            preApprovalFlowConfig,
                            preApprovalPayments,
                            token.shopId,
                        ),
                    ) {
                        "自动审核条件已经改变"
                    }
                }
            } else {
                // This branch covers rejections and non-H5 approvals, so an automatic command can
                // only ever approve an H5 order.
                check(!command.automatic) { "自动审核只能通过后台 H5 批次" }
            }
            if (command.approved) {
                requireInventory(database, command, token, ::checkOperation)
            }
            // Refund confirmation applies only to H5 rejections whose detail has lotNum 1, the
            // same condition continueRejectedRefund uses.
            if (!command.approved && isBackendOrder && detail.lotNum == 1) {
                val activeReceipts = H5ApprovalPaymentPolicy.activeReceipts(
                    database.orderPaymentDao().getByOrderId(command.orderId, token.shopId),
                )
                // 先校验全部有效收款的会员原路退款条件。
                activeReceipts.forEach { receipt ->
                    val id = receipt.id
                    // Every active receipt is validated before any amount check; a receipt with a
                    // null id counts as not confirmed.
                    requireOriginalMemberRefund(
                        receipt,
                        id != null && command.confirmedRefunds.containsKey(id),
                    )
                }
                activeReceipts
                    .filter {
                        // For receipts needing manual confirmation with a positive refundable
                        // amount, the confirmed amount must match by compareTo, so 10.0 matches
                        // 10.00; a zero refundable amount needs no confirmation.
                        PaymentManualRefundPolicy.requiresManualConfirmation(
                            it.payType.orEmpty(),
                        )
                    }.forEach { receipt ->
                        checkNotNull(receipt.totalAmount) {
                            "收款金额缺失 payment=$receipt"
                        }
                        val refundAmount =
                            OrderPaymentAmountFacts.refundableAmount(receipt)
                        if (refundAmount > BigDecimal.ZERO) {
                            val confirmed =
                                command.confirmedRefunds[receipt.id]
                            check(
                                confirmed != null &&
                                    confirmed.compareTo(refundAmount) == 0,
                            ) { "ORDER_APPROVAL_REFUND_REQUIRED" }
                        }
                    }
            }
            // Non-H5 details take the requested result directly; for H5, resolveH5Approval may
            // report a status that was already final remotely.
            val immediateOutcome = if (!isBackendOrder) {
                OrderDetailAuditOutcome(OrderApprovalStatus.fromRequestedPass(command.approved), false)
            } else {
                OrderApprovalManager.resolveH5Approval(
                    database = database,
                    detailId = command.detailId,
                    pass = command.approved,
                    reason = rejectionReason,
                    expectedShopToken = token,
                    validateExecution = ::checkOperation,
                )
            }
            // Checked again after the possibly long remote call, right before the local write.
            checkOperation()
            requireMaster(token)
            requireCurrentBackendProjectionAuthority(token, authority)
            OrderApprovalManager.resolveLocalApprovalStatus(
                database = database,
                detailId = command.detailId,
                terminalStatus = immediateOutcome.status,
                auditorName = command.auditorName,
                reason = rejectionReason.takeUnless {
                    // The reason is stored only for a rejection resolved by this command, not for
                    // approvals or already-final outcomes.
                    immediateOutcome.approved || immediateOutcome.alreadyFinal
                },
                expectedShopToken = token,
                resolvedByCurrentOperation = !immediateOutcome.alreadyFinal,
                validateExecution = ::checkOperation,
            )
            // The persisted status, not the requested one, drives the follow-up and the returned
            // outcome, since the stored result can differ from the request.
            val persistedDetail = requireNotNull(
                database.orderInfoDetailDao().getById(command.detailId, token.shopId),
            )
            val terminal = OrderApprovalStatus.fromValue(persistedDetail.approveStatus)
            requireNotNull(terminal)
            check(terminal.isTerminal)
            if (terminal.approved) {
                continueApprovedOrder(database, persistedDetail, token, originalSource)
            } else {
                continueRejectedRefund(database, persistedDetail, token, originalSource)
            }
            immediateOutcome.copy(status = terminal)
        }
    }

    /**
     * Requests the H5 refund recovery only for a REFUSE detail with lotNum 1 from a backend H5
     * source; a null orderId or any other detail returns quietly.
     */
    private fun continueRejectedRefund(
        database: CoreRoomDatabase,
        detail: OrderInfoDetailEntity,
        token: ShopDataScopeToken,
        originalSource: BackendOrderRecoverySource?,
    ) {
        val orderId = detail.orderId ?: return
        if (detail.lotNum != 1 ||
            detail.approveStatus != "REFUSE" ||
            !OrderApprovalTimePolicy.isBackendH5(detail.source, detail.sourceSn)
        ) {
            return
        }
        H5RejectedOrderRefundRecovery.request(
            database,
            orderId,
            token,
            originalSource,
        )
    }

    /**
     * H5 details first request approved-order recovery with refreshed facts, and failures there
     * propagate. Scheduling automatic settlement for quick orders is then only logged on failure,
     * so it never fails the approval.
     */
    private fun continueApprovedOrder(
        database: CoreRoomDatabase,
        detail: OrderInfoDetailEntity,
        token: ShopDataScopeToken,
        originalSource: BackendOrderRecoverySource?,
    ) {
        val orderId = detail.orderId ?: return
        if (OrderApprovalTimePolicy.isBackendH5(detail.source, detail.sourceSn)) {
            H5ApprovedOrderRecovery.request(
                database,
                orderId,
                token,
                originalSource,
                refreshApprovedFacts = true,
            )
        }
        try {
            val order = database.orderInfoDao().getByIdForShop(orderId, token.shopId) ?: return
            if (!QuickOrderAutomaticSettlement.isQuickOrder(order)) return
            // A null authority skips scheduling without logging.
            val authority = OrderApprovalInventoryCommit.captureAuthority(token) ?: return
            H5AutomaticApprovalCoordinator.schedule(
                database = database,
                orderId = orderId,
                token = token,
                authority = authority,
                originalSource = originalSource,
            )
        } catch (error: Exception) {
            CoreLogger.e(
                "H5AutomaticApproval",
                "审核后结算调度失败 shopId=${token.shopId} generation=${token.generation} " +
                    "orderId=$orderId detail=$detail",
                error,
            )
        }
    }

    /**
     * Calls ShopDataScope.requireUnchanged first, then fails with IllegalStateException unless
     * this POS holds LOCAL_AUTHORITY for order mutations.
     */
    private fun requireMaster(token: ShopDataScopeToken) {
        ShopDataScope.requireUnchanged(token)
        check(
            OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                OrderMutationAuthorityMode.LOCAL_AUTHORITY,
        ) {
            "审核只能由当前主 POS 执行"
        }
    }

    /**
     * Reads this detail's goods and package lines, falling back to the persisted continuation
     * snapshot (which must exist and belong to the shop) when both are empty. Builds lock requests
     * and reads all available counts in one batch, then requires each count to be negative
     * (unlimited) or at least the requested amount. Example: available 3 for request 5 fails with
     * INSUFFICIENT, while available -1 passes.
     */
    private fun requireInventory(
        db: CoreRoomDatabase,
        command: OrderApprovalCommand,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit,
    ) {
        validateExecution()
        var items = db.orderGoodsItemDao().getByOrderId(command.orderId, token.shopId)
            .filter { it.detailId == command.detailId }
        var packages = db.orderPackageItemDao().getByOrderId(command.orderId, token.shopId)
            .filter { it.detailId == command.detailId }
        val persisted = db.orderApprovalContinuationDao()
            .getByDetailId(command.detailId, token.shopId)
        val snapshot = if (items.isEmpty() && packages.isEmpty()) {
            requireNotNull(persisted).contextJson
                .let(OrderApprovalContinuationPolicy::decodeAndRequireSnapshot)
                .also {
                    OrderApprovalContinuationPolicy.requireSnapshotShop(
                        it,
                        token.shopId,
                    )
                }
        } else {
            null
        }
        // A snapshot replaces each list only where its own list is non-null.
        items = snapshot?.items ?: items
        packages = snapshot?.packageItems ?: packages
        val requests = LocalTableOrderRepository(
            databaseProvider = { db },
        ).buildInventoryLockRequestsByDetail(
            itemsByDetailId = mapOf(command.detailId to items),
            packageItemsByDetailId = mapOf(command.detailId to packages),
        )[command.detailId].orEmpty()
        val available = GoodsInventoryManager.readAvailableCounts(
            db,
            token,
            requests.map { it.targetType to it.targetId },
        )
        requests.forEach { request ->
            validateExecution()
            check(request.targetId > 0L && request.count > BigDecimal.ZERO) {
                "ORDER_APPROVAL_INVENTORY_UNVERIFIED"
            }
            // A target absent from the batch result throws rather than passing as zero.
            val current = requireNotNull(available[request.targetType to request.targetId])
            // 负数库存表示不限量。
            val unlimited = current.compareTo(BigDecimal.ZERO) < 0
            check(unlimited || current >= request.count) {
                "ORDER_APPROVAL_INVENTORY_INSUFFICIENT"
            }
        }
        // The final check confirms the job, source and shop scope are still current once all reads
        // are done.
        validateExecution()
        ShopDataScope.requireUnchanged(token)
    }
}
