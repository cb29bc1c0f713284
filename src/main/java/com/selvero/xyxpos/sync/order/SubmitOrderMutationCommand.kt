/*
 * Submits one order mutation command and returns Committed or Rejected. It validates the execution
 * and shop scope, then checks that the current leader fence token fits the resolved authority
 * mode. It then reconciles the request against this device's outbox entries for the same order. A
 * single pending entry is reused and retargeted, a single matching committed entry returns its
 * stored receipt, and otherwise a new frozen envelope is built and enqueued. Once the persisted
 * outbox row is confirmed to match the payload about to be sent, a plan is prepared and either
 * sent to a remote leader or executed locally.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderCommandPresentationCapture
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderMutationConcurrencyPolicy
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationSubmitResult
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * The validation callbacks are used twice: once at entry, and again as the lambda handed to the
 * send or execute step. This repeats the same execution and shop-scope checks while the command is
 * in flight.
 */
internal suspend fun submitOrderMutationCommand(
    submittedRequest: OrderMutationRequest,
    expectedShopToken: ShopDataScopeToken,
    manager: MasterSlaveSyncManager,
    database: CoreRoomDatabase,
    execution: CoroutineContext,
    validateExecution: () -> Unit,
    origin: () -> Unit
): OrderMutationSubmitResult {
    submitOrderMutationCommandValidate(
        execution,
        validateExecution,
        origin,
        expectedShopToken
    )
    // Declared as var because a single pending outbox entry can replace it further down with the
    // request restored from that entry.
    var request = OrderMutationCodec.normalizeDisplayFields(submittedRequest)
    CoreFlowTrace.current()?.event(
        "client.sync_io_enter",
        "orderId=${request.orderId}"
    )
    ShopDataScope.requireUnchanged(expectedShopToken)
    val mode = OrderSyncTaskService.resolveOrderMutationAuthority(expectedShopToken)
    // Any authority mode other than these two ends the submit before the ledger is touched.
    if (mode !in setOf(
            OrderMutationAuthorityMode.LOCAL_AUTHORITY,
            OrderMutationAuthorityMode.REMOTE_AUTHORITY
        )
    ) return OrderMutationSubmitResult.Rejected(
        errorCode = "ORDER_MUTATION_AUTHORITY_UNAVAILABLE"
    )
    val config = OrderSyncTaskService.localConfig
        ?: return OrderMutationSubmitResult.Rejected(
            errorCode = "ORDER_MUTATION_LOCAL_CONFIG_MISSING"
        )
    val token = manager.currentLeaderFenceToken()
        ?: return OrderMutationSubmitResult.Rejected(
            errorCode = "ORDER_MUTATION_LEASE_MISSING"
        )
    val leaderSn = token.leaderSn
    // LOCAL_AUTHORITY requires this device to be the leader, while REMOTE_AUTHORITY requires a
    // different leader that is a known peer. For example, with config.sn "A" and leaderSn "A" in
    // REMOTE_AUTHORITY, the submit is rejected.
    if (leaderSn.isBlank() ||
        (mode == OrderMutationAuthorityMode.LOCAL_AUTHORITY && leaderSn != config.sn) ||
        (
            mode == OrderMutationAuthorityMode.REMOTE_AUTHORITY &&
                (leaderSn == config.sn || !manager.hasPeer(leaderSn))
            )
    ) {
        return OrderMutationSubmitResult.Rejected(
            errorCode = "ORDER_MUTATION_LEADER_UNAVAILABLE"
        )
    }
    // Only requests whose type does not carry new items get a fingerprint. When it is null, the
    // later identity checks rely on request equality alone.
    var semanticFingerprint = if (request.type.carriesNewItems) {
        null
    } else {
        OrderMutationCodec.fingerprint(request)
    }
    val requestedCommandId = request.paymentCommitInput?.commandId
    var needsReview = false
    // Keeps only this device's mutation entries for the order. A decodable entry is paired with
    // its envelope when its eventId is the requested commandId, or when restorePendingRequest
    // leaves the pending request unchanged (the same intent).
    val matchingPendingEntries = SyncEventLedger.outgoingByAggregate(
        database = database,
        expectedShopToken = expectedShopToken,
        shopId = expectedShopToken.shopId,
        eventType = "ORDER_SYNC_TASK_OUTBOX",
        aggregateId = request.orderId.toString()
    ).mapNotNull { entry ->
        if (entry.sourceSn != config.sn ||
            !OrderMutationCodec.isMutationPayload(entry.payloadJson)
        ) {
            return@mapNotNull null
        }
        // Cancellation must propagate; any other decode failure marks the entry corrupt
        val decoded = try {
            Result.success(OrderMutationCodec.decode(entry.payloadJson))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Result.failure(error)
        }
        // A corrupt entry is always marked for review and dropped. The submit is rejected only
        // when that corrupt entry carries the requested commandId.
        decoded.fold(
            onSuccess = { envelope ->
                val sameIntent = OrderMutationConcurrencyPolicy.restorePendingRequest(
                    pending = envelope.request,
                    submitted = request
                ) == envelope.request
                val sameCommand = entry.eventId == requestedCommandId
                if (sameCommand || sameIntent) entry to envelope else null
            },
            onFailure = { error ->
                needsReview = needsReview || entry.eventId == requestedCommandId
                CoreLogger.e(
                    "OrderSyncTaskService",
                    "订单命令损坏 eventId=${entry.eventId} shopId=${entry.shopId} payload=${entry.payloadJson}",
                    error
                )
                SyncEventLedger.markOutgoingNeedsReview(
                    database = database,
                    expectedShopToken = expectedShopToken,
                    eventId = entry.eventId,
                    shopId = expectedShopToken.shopId,
                    errorCode = "ORDER_MUTATION_OUTBOX_CORRUPT",
                    error = error.message.orEmpty()
                )
                null
            }
        )
    }
    if (needsReview) return OrderMutationSubmitResult.Rejected(
        errorCode = "ORDER_MUTATION_NEEDS_REVIEW"
    )
    // Commands already committed, either by ledger state or by a local receipt
    val completedEventIds = matchingPendingEntries
        .filter { (entry, _) ->
            entry.state in setOf(
                "COMPLETED",
                "REPLICATED"
            ) || OrderMutationReceiptResolution.hasCommittedResult(
                database,
                entry,
                expectedShopToken,
                config.sn
            )
        }
        .mapTo(linkedSetOf()) { (entry, _) -> entry.eventId }
    // Active entries are pending commands that still count: not committed, matching the requested
    // commandId when one is given, and not a finished non-financial rejection.
    val activeEntries = matchingPendingEntries.filterNot { (entry, envelope) ->
        entry.eventId in completedEventIds ||
            (requestedCommandId != null && envelope.commandId != requestedCommandId) ||
            OrderMutationReceiptResolution.isFinishedNonFinancialRejection(
                entry,
                envelope,
                expectedShopToken,
                config.sn
            )
    }
    // Two or more live commands for one intent cannot be told apart, so every one of them is
    // flagged for review and nothing is sent.
    if (activeEntries.size > 1) {
        activeEntries.forEach { (entry, _) ->
            SyncEventLedger.markOutgoingNeedsReview(
                database = database,
                expectedShopToken = expectedShopToken,
                eventId = entry.eventId,
                shopId = expectedShopToken.shopId,
                errorCode = "ORDER_MUTATION_DUPLICATE_PENDING_COMMAND",
                error = "同一业务意图存在多个未决 commandId"
            )
        }
        return OrderMutationSubmitResult.Rejected(
            errorCode = "ORDER_MUTATION_DUPLICATE_PENDING_COMMAND"
        )
    }
    // With exactly one pending entry, its stored request is merged back into the submitted one.
    // The fingerprint is recomputed only if one was being tracked.
    activeEntries.singleOrNull()?.let { (_, envelope) ->
        request = OrderMutationConcurrencyPolicy.restorePendingRequest(
            pending = envelope.request,
            submitted = request
        )
        semanticFingerprint = semanticFingerprint?.let {
            OrderMutationCodec.fingerprint(request)
        }
    }
    // After the merge, the pending envelope must match the request exactly, and also by
    // fingerprint when one exists; otherwise the submit is rejected under that entry's commandId.
    if (activeEntries.singleOrNull()?.let { (_, envelope) ->
            envelope.request != request ||
                (
                    semanticFingerprint != null &&
                        OrderMutationCodec.fingerprint(envelope.request) != semanticFingerprint
                    )
        } == true
    ) {
        return OrderMutationSubmitResult.Rejected(
            commandId = activeEntries.single().second.commandId,
            errorCode = "ORDER_MUTATION_OUTBOX_IDENTITY_MISMATCH"
        )
    }
    // An active entry already in NEEDS_REVIEW is never re-sent from here.
    if (activeEntries.singleOrNull()?.first?.state == "NEEDS_REVIEW") {
        return OrderMutationSubmitResult.Rejected(
            commandId = activeEntries.single().second.commandId,
            errorCode = "ORDER_MUTATION_NEEDS_REVIEW"
        )
    }
    // A single active entry is reused. Otherwise the block below looks for a committed match, or
    // builds a new envelope.
    val reusable = activeEntries.singleOrNull()?.second
        ?: run {
        val completedEntries = matchingPendingEntries
            .filter { (entry, envelope) ->
                entry.eventId in completedEventIds &&
                    OrderMutationConcurrencyPolicy.matchesCompletedRequest(
                        envelope.request,
                        request
                    )
            }
        // More than one committed command matching this request is ambiguous, so all of them are
        // flagged for review.
        if (completedEntries.size > 1) {
            completedEntries.forEach { (entry, _) ->
                SyncEventLedger.markOutgoingNeedsReview(
                    database = database,
                    expectedShopToken = expectedShopToken,
                    eventId = entry.eventId,
                    shopId = expectedShopToken.shopId,
                    errorCode = "ORDER_MUTATION_DUPLICATE_COMMITTED_COMMAND",
                    error = "同一业务意图存在多个已提交 commandId"
                )
            }
            return OrderMutationSubmitResult.Rejected(
                errorCode = "ORDER_MUTATION_DUPLICATE_COMMITTED_COMMAND"
            )
        }
        // A single committed match returns its local receipt straight out of this function. A
        // committed command without a receipt is marked corrupt and rejected for review.
        completedEntries.singleOrNull()?.let { (entry, completedEnvelope) ->
            OrderSyncTaskService.loadLocalOrderMutationReceipt(
                database,
                expectedShopToken,
                completedEnvelope,
                "completed_command"
            )?.let { receipt ->
                return OrderMutationSubmitResult.Committed(receipt)
            }
            SyncEventLedger.markOutgoingNeedsReview(
                database = database,
                expectedShopToken = expectedShopToken,
                eventId = entry.eventId,
                shopId = expectedShopToken.shopId,
                errorCode = "ORDER_MUTATION_RECEIPT_CORRUPT",
                error = "来源端已完成命令缺少权威收据"
            )
            return OrderMutationSubmitResult.Rejected(
                commandId = completedEnvelope.commandId,
                errorCode = "ORDER_MUTATION_NEEDS_REVIEW"
            )
        }
        // Taking the commandId from the payment commit input keeps it stable across retries; only
        // requests without one get a fresh UUID.
        val commandId = request.paymentCommitInput?.commandId ?: UUID.randomUUID().toString()
        val contentVersion = MasterDataVersionStore.requestVersion(
            database,
            expectedShopToken
        )
        OrderMutationCodec.buildFrozen(
            commandId = commandId,
            shopId = expectedShopToken.shopId,
            sourceSn = config.sn,
            request = request,
            masterDataVersion = contentVersion
        )
    }
    // Throws IllegalArgumentException when the envelope being reused no longer carries the same
    // business content as the request.
    require(
        reusable.request == request &&
            (
                semanticFingerprint == null ||
                    OrderMutationCodec.fingerprint(reusable.request) == semanticFingerprint
                )
    ) {
        "订单命令重试业务内容发生变化"
    }
    // For item-carrying requests with a pending entry, the stored payload text is reused verbatim
    // rather than re-encoded. This lets the persisted-row comparison below match byte for byte.
    val exactPayloadJson = if (reusable.request.type.carriesNewItems && activeEntries.isNotEmpty()) {
        activeEntries.single().first.payloadJson
    } else {
        OrderMutationCodec.encode(reusable)
    }
    // A new command is enqueued with the current leader as its only target and no backend
    // requirement. An existing one is retargeted, and check throws IllegalStateException if the
    // ledger refuses because the command has reached a terminal state.
    if (activeEntries.isEmpty()) {
        SyncEventLedger.enqueueOutgoing(
            database = database,
            eventId = reusable.commandId,
            shopId = expectedShopToken.shopId,
            sourceSn = config.sn,
            eventType = "ORDER_SYNC_TASK_OUTBOX",
            aggregateId = request.orderId.toString(),
            payloadJson = exactPayloadJson,
            targetSns = setOf(leaderSn),
            backendRequired = false,
            expectedShopToken = expectedShopToken
        )
    } else {
        check(
            SyncEventLedger.retargetPendingCommand(
                database = database,
                expectedShopToken = expectedShopToken,
                eventId = reusable.commandId,
                shopId = expectedShopToken.shopId,
                targetSn = leaderSn
            )
        ) {
            "订单命令已有终态，禁止通过换主重新执行"
        }
    }
    // Reads the row back so that what was persisted can be compared with what will be sent.
    val queuedEntry = SyncEventLedger.outgoing(
        database = database,
        expectedShopToken = expectedShopToken,
        eventId = reusable.commandId,
        shopId = expectedShopToken.shopId
    )
    // If the stored targets cannot be parsed, they become an empty set, which fails the comparison
    // below and sends the row to review instead of throwing; cancellation is still rethrown.
    val queuedTargets = try {
        Result.success(OrderSyncTaskService.toSnSet(queuedEntry?.targetSnsJson.orEmpty()))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        Result.failure(error)
    }.getOrDefault(emptySet())
    // The persisted outbox row must match exactly what is about to be sent
    if (queuedEntry == null ||
        queuedEntry.sourceSn != config.sn ||
        queuedEntry.eventType != "ORDER_SYNC_TASK_OUTBOX" ||
        queuedEntry.aggregateId != request.orderId.toString() ||
        queuedEntry.payloadJson != exactPayloadJson ||
        queuedEntry.backendRequired ||
        queuedTargets != setOf(leaderSn)
    ) {
        SyncEventLedger.markOutgoingNeedsReview(
            database = database,
            expectedShopToken = expectedShopToken,
            eventId = reusable.commandId,
            shopId = expectedShopToken.shopId,
            errorCode = "ORDER_MUTATION_OUTBOX_IDENTITY_MISMATCH",
            error = "持久订单命令与待发送业务身份不一致"
        )
        return OrderMutationSubmitResult.Rejected(
            commandId = reusable.commandId,
            errorCode = "ORDER_MUTATION_NEEDS_REVIEW"
        )
    }
    // The plan is prepared with the same fence token that was checked against the authority mode
    // above.
    val prepared = OrderSyncTaskService.prepareOrderMutationPlan(reusable, token)
    CoreFlowTrace.current()?.event(
        "client.command_prepared",
        "commandId=${reusable.commandId} orderId=${reusable.request.orderId} " +
            "taskId=${prepared.plan.meta.taskId} bytes=${prepared.plan.meta.totalBytes} " +
            "authority=$mode"
    )
    // At this point any non-local mode is REMOTE_AUTHORITY, so the plan goes to leaderSn and the
    // result is the remote commit outcome.
    if (mode != OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
        return OrderSyncTaskService.sendOrderMutationPlanAndAwaitCommit(
            database,
            manager,
            leaderSn,
            prepared,
            expectedShopToken
        ) { submitOrderMutationCommandValidate(execution, validateExecution, origin, expectedShopToken) }
    }
    // The presentation capture is optional and comes from the caller's coroutine context; without
    // it, local execution runs with nothing registered.
    val paymentCapture = coroutineContext[
        OrderCommandPresentationCapture.Key
    ]
    // The capture registration is keyed by commandId and is closed in finally, so it ends even
    // when local execution throws.
    val captureScope = paymentCapture?.register(reusable.commandId)
    return try {
        OrderSyncTaskService.executeLocalOrderMutationCommand(
            database,
            manager,
            prepared,
            expectedShopToken
        ) { submitOrderMutationCommandValidate(execution, validateExecution, origin, expectedShopToken) }
    } finally {
        captureScope?.close()
    }
}
