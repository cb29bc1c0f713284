/*
 * Applies an order mutation command that another node sent to this master, and returns the
 * committed result together with a snapshot of what was committed. The flow checks that execution
 * is still valid, decodes the envelope, and then runs inside
 * MasterDataVersionStore.withIncomingVersion. In that block it checks shop, source and order
 * consistency and the leader fence, builds the commit context, and then reuses an existing receipt
 * or performs the commit. After the block it projects the result back to the sending node, unless
 * that node is the leader itself. One ensureExecutionValid closure is shared by every phase, the
 * version guard and the commit context, so any of them can stop the work midway.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderPaymentCommitInput
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitAuthorityConsumer
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.order.OrderCommittedSnapshotCapture
import com.selvero.xyxpos.core.data.order.OrderMutationCommitContext
import com.selvero.xyxpos.core.data.order.OrderMutationReceiptStore
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.SyncLeaderFenceRejectedException
import com.selvero.xyxpos.sync.core.SyncLeaderFenceRejection
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncMessage
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun applyOrderMutationCommandBody(
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    expectedShopToken: ShopDataScopeToken,
    content: String,
    commandTrace: CoreFlowTrace,
    sourceMessage: SyncMessage,
    execution: CoroutineContext,
    validateExecution: () -> Unit,
    syncInboxEventId: String,
    syncInboxLeaseReceivedAtMillis: Long
): OrderSyncTaskService.AppliedTaskResult {
    // Throws if the coroutine is cancelled, if the caller's validation fails, or if the shop data
    // scope no longer matches expectedShopToken, so each later step runs only while all three
    // still hold.
    fun ensureExecutionValid() {
        execution.ensureActive()
        validateExecution()
        ShopDataScope.requireUnchanged(expectedShopToken)
    }

    ensureExecutionValid()
    val controlContext = OrderSyncTaskService.requireControlRequestContext(manager, expectedShopToken)
    // requireNotNull throws if no role decision has been made yet, so a command is never applied
    // without a known role.
    val mutationRole = requireNotNull(manager.latestRoleDecision)
    val publicationSource = CommittedMutationPublicationSource(database, controlContext, mutationRole)
    ensureExecutionValid()
    val envelope = OrderMutationCodec.decode(content)
    val leaderSn = publicationSource.originalRole.localProfile.sn
    commandTrace.event(
        "master.command_decoded",
        "commandId=${envelope.commandId} orderId=${envelope.request.orderId} type=${envelope.request.type}"
    )
    val capture = OrderCommittedSnapshotCapture(database, expectedShopToken)
    // The lower of the two versions is used, so neither the message nor the envelope can raise it:
    // a message at 12 with an envelope at 10 executes at 10.
    val effectiveExecutionVersion = minOf(sourceMessage.masterDataVersion, envelope.masterDataVersion)
    val processingLeaseGuard: () -> Unit = { ensureExecutionValid() }
    return MasterDataVersionStore.withIncomingVersion(
        database,
        expectedShopToken,
        effectiveExecutionVersion,
        processingLeaseGuard
    ) {
        // Checked again on entry to the versioned block, because cancellation or a shop change can
        // happen between the outer check and here.
        ensureExecutionValid()
        ShopDataScope.requireUnchanged(expectedShopToken)
        // The shop must match in all three places: the envelope, the transport message and the
        // expected token.
        if (envelope.shopId != sourceMessage.shopId || envelope.shopId != expectedShopToken.shopId) throw IllegalArgumentException("订单命令店铺不一致")
        if (envelope.sourceSn != sourceMessage.fromSn) throw IllegalArgumentException("订单命令来源节点不一致")
        // Zero and negative order IDs are rejected before any fence or receipt work.
        if (envelope.request.orderId <= 0L) throw IllegalArgumentException("订单命令缺少有效订单 ID")
        // Items with a null deptId are accepted, and any other deptId must equal the current shop.
        require(envelope.request.items.all { it.deptId == null || it.deptId == expectedShopToken.shopId }) {
            "订单菜品不属于当前店铺"
        }
        require(envelope.request.packageItems.all { it.deptId == null || it.deptId == expectedShopToken.shopId }) {
            "订单套餐不属于当前店铺"
        }
        // Built from the leader the sender expected when it created the command, so a command
        // issued under an older leader or lease can be rejected.
        val leaseFence = SyncLeaderFenceToken(
            envelope.shopId,
            envelope.expectedLeaderSn,
            envelope.expectedLeaderEpoch,
            envelope.expectedLeaderLeaseId
        )
        commandTrace.event("master.authority_check.begin", "commandId=${envelope.commandId}")
        val validatedFence = manager.requireValidatedTransactionFenceAuthority(
            leaseFence,
            sourceMessage.fromSn
        )
        // Even with a valid fence, this node must still hold leader authority for its own serial
        // number.
        if (!OrderSyncTaskService.hasCurrentLocalLeaderAuthority(manager, expectedShopToken, leaderSn)) {
            throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.SOURCE_NOT_LEADER_EDGE)
        }
        val currentFence = GoodsInventoryWriteAuthorityRegistry.currentAuthority(expectedShopToken.shopId)
        val transportFence = manager.currentLocalTransactionFenceAuthority()
            ?: throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.MASTER_UNAVAILABLE)
        // The fence validated for the command must be the one currently registered and served locally.
        require(
            validatedFence == currentFence &&
                validatedFence == transportFence &&
                validatedFence.leaderSn == leaderSn
        ) {
            "订单命令事务 fence 与运输 fence 不一致"
        }
        commandTrace.event("master.authority_check.end", "commandId=${envelope.commandId}")
        // The guard and the encoded envelope travel with the context, so the commit can recheck
        // validity and keep the original command.
        val commitContext = OrderMutationCommitContext(
            envelope.commandId,
            envelope.sourceSn,
            envelope.requestFingerprint,
            envelope.request.type,
            envelope.request.orderId,
            envelope.request.deskId,
            envelope.request.baseOrderRevision,
            envelope.request.expectedDeskRecordId,
            validatedFence,
            syncInboxEventId,
            syncInboxLeaseReceivedAtMillis,
            { ensureExecutionValid() },
            envelope.request.processOperatorId,
            envelope.request.processOperatorName,
            OrderMutationCodec.encode(envelope)
        )
        // A non-null result means this command already has a receipt, and that receipt is returned
        // instead of committing again.
        val existingReceipt = CoreFlowTrace.sync("master.receipt.lookup", "commandId=${envelope.commandId}") {
            OrderMutationReceiptStore.markReplicatedReceiptProcessedAtomically(
                database,
                expectedShopToken,
                expectedShopToken.shopId,
                commitContext
            )
        }
        // The commit runs inside capture.run, so capture.snapshot reflects what this commit wrote.
        // It stays unset when the receipt path is taken.
        val commitResult = existingReceipt ?: capture.run {
            OrderUtil.commitAuthoritativeOrderMutation(
                database,
                envelope.request,
                commitContext,
                expectedShopToken,
                // Only payment commits consume the payment session lease inside the commit transaction.
                when (envelope.request.type) {
                    // The lease is consumed in the same transaction as the order write, so the
                    // payment and the lease consumption either both commit or both roll back.
                    OrderMutationType.PAYMENT_COMMIT -> object : OrderPaymentCommitAuthorityConsumer {
                        override fun consumeInCurrentTransaction(
                            shopId: Long,
                            sourceSn: String,
                            input: OrderPaymentCommitInput
                        ): Boolean =
                            OrderSyncTaskService.paymentSessionLeaseRegistry.consumePaymentCommitInCurrentTransaction(
                                database,
                                expectedShopToken,
                                shopId,
                                sourceSn,
                                input
                            )
                    }

                    else -> null
                }
            )
        }
        // notifyNewApproval is true only for a fresh commit, so a replayed command does not
        // announce a second approval.
        OrderSyncTaskService.AppliedTaskResult(
            mutationCommit = commitResult,
            notifyNewApproval = existingReceipt == null,
            committedSnapshot = capture.snapshot
        )
    }.also { result ->
        commandTrace.event("master.formal_result_ready", "receipt=${result.mutationCommit}")
        commandTrace.event("master.source_projection.begin")
        // When the leader itself sent the command, no projection back to the source is needed.
        // Otherwise mutationCommit must be non-null, or requireNotNull throws.
        if (sourceMessage.fromSn != leaderSn) {
            OrderSyncTaskService.compensateCommittedOrderMutation(
                publicationSource,
                sourceMessage.fromSn,
                envelope,
                requireNotNull(result.mutationCommit),
                result.notifyNewApproval,
                result.committedSnapshot
            )
        }
        commandTrace.event("master.source_projection.end")
    }
}
