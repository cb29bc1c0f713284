package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.diagnosticOrNull
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.TransientSyncRetryWindow
import com.selvero.xyxpos.sync.metrics.SyncDistributionMetricSample
import com.selvero.xyxpos.sync.metrics.SyncDistributionMetrics
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.recovery.ReplicaSnapshotDelivery
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class BusinessMessageManager(
    private val syncManagerProvider: () -> MasterSlaveSyncManager?,
    private val localSnProvider: () -> String,
    private val localShopIdProvider: () -> Long?,
    private val localShopTokenProvider: () -> ShopDataScopeToken,
    private val minimumRequestVersionProvider: () -> Long,
    private val replicaDeliveryAllowed: (String, ShopDataScopeToken, String) -> Boolean
) {

    private val eventLedger = BusinessMessageEventLedger()
    private val replayInProgress = AtomicBoolean(false)
    private val replayRestartRequested = AtomicBoolean(false)
    private val retryWindow = TransientSyncRetryWindow()

    private var replayCursor: SyncOutboxEntity? = null
    private var replayCursorScope: Triple<ShopDataScopeToken, Long, String>? = null
    private var replayScanStartedAtMillis: Long = 0L

    // 重放一页待发送的业务 outbox 消息：逐条准备后按目标批量发送，再结算每个事件。
    internal fun replayPendingMessagesWithResult(limit: Int): BusinessOutboxReplayResult {
        // Only one replay runs at a time. An overlapping call returns an empty result at once
        // instead of waiting, and the cursor fields below are only touched while this flag is
        // held.
        if (!replayInProgress.compareAndSet(false, true)) {
            return BusinessOutboxReplayResult()
        }
        return try {
            val shopToken = localShopTokenProvider()
            val database = CoreDatabaseManager.getDatabase()
            // getAndSet consumes the restart request, so one request resets the cursor exactly
            // once.
            if (replayRestartRequested.getAndSet(false)) replayCursor = null
            val currentVersion = minimumRequestVersionProvider()
            val currentScope = Triple(shopToken, currentVersion, localSnProvider())
            // The scope is the shop token, the minimum request version and the local SN. If any of
            // them differs from the last call, the scan and the retry window both reset.
            if (replayCursorScope != currentScope) {
                // 店铺、版本或本机 SN 变化后，重试窗口与扫描游标从头开始。
                retryWindow.restart()
                replayCursorScope = currentScope
                replayCursor = null
            }
            // Values are clamped to 1..1000. For example, 0 becomes 1 and 5000 becomes 1000.
            val requestedLimit = limit.coerceIn(1, 1000)
            // The timestamp is taken only when a new scan begins. Every later page of the same
            // scan passes the same bound, which keeps the page boundaries of one scan consistent.
            if (replayCursor == null) replayScanStartedAtMillis = System.currentTimeMillis()
            val pageStart = runCatching {
                eventLedger.pendingOutgoing(
                    database = database,
                    expectedShopToken = shopToken,
                    limit = requestedLimit,
                    afterCursor = replayCursor,
                    lastReplayAtLimit = replayScanStartedAtMillis
                )
            }.onFailure { error ->
                if (error is CancellationException) throw error
                CoreLogger.e("BusinessMessageManager", "load pending business messages failed", error)
            }.getOrNull() ?: return BusinessOutboxReplayResult()
            // A full page means more rows may follow, so the last row becomes the next page's
            // starting point. A short page ends the scan, and the next call starts again from the
            // top with a fresh scan timestamp.
            replayCursor = if (pageStart.size == requestedLimit) pageStart.last() else null
            val syncManager = syncManagerProvider()
            if (
                syncManager != null &&
                pageStart.any { it.eventType == "MASTER_DATA_SYNC_REQUEST" }
            ) {
                // Peer discovery runs only when this page holds a master data request. A failure
                // here is logged and the replay continues.
                runCatching { syncManager.discoverPeersForRecovery() }
                    .onFailure { error ->
                        if (error is CancellationException) throw error
                        CoreLogger.e(
                            "BusinessMessageManager",
                            "refresh master data request replay topology failed",
                            error
                        )
                    }
            }
            val staged = mutableListOf<PendingBusinessReplay>()
            for (pending in pageStart) {
                // This records whether retryWindow.tryBegin already counted this attempt. The
                // catch block counts an attempt only when it is still false, so an event is never
                // counted twice in one pass.
                var attemptStarted = false
                // Exhausted events are skipped without being marked failed.
                if (!retryWindow.isExhausted(pending.eventId)) try {
                    val message = BusinessMessageCodec.decode(pending.payloadJson, pending.shopId)
                    val roleDecision = syncManager?.latestRoleDecision
                    if (
                        roleDecision?.localProfile?.isHost == false &&
                        message.type in ReplicaSnapshotDelivery.coveredTypes
                    ) {
                        // A non-host with no known leader skips covered types for now and leaves
                        // the row pending. It also skips them when the replica delivery check
                        // refuses the leader.
                        val leaderSn = roleDecision.selectedMasterPeer?.profile?.sn
                            ?: continue
                        if (!replicaDeliveryAllowed(
                                leaderSn,
                                localShopTokenProvider(),
                                message.messageId
                            )
                        ) continue
                    }
                    // The expected source is the local SN when this device is host, otherwise the
                    // selected master's SN. If there is no decision or no target SN, this check
                    // does not apply.
                    if (
                        message.type == BusinessMessageType.INVENTORY_CHANGED &&
                        syncManager?.latestRoleDecision?.let { decision ->
                            val targetSn = if (decision.localProfile.isHost == true) {
                                decision.localProfile.sn
                            } else {
                                decision.selectedMasterPeer?.profile?.sn
                            }
                            targetSn != null && message.sourceSn != targetSn
                        } == true
                    ) {
                        // 来源不是当前主机的库存变更不再由本机重放。
                        if (pending.backendRequired && !pending.backendAcknowledged) {
                            CoreLogger.w(
                                "BusinessMessageManager",
                                "non-master inventory delivery stopped with backend responsibility retained event=$pending"
                            )
                            continue
                        } else {
                            retireSupersededEvent(
                                database = database,
                                expectedShopToken = shopToken,
                                event = pending,
                                reason = "obsolete_non_master_inventory_projection"
                            )
                            continue
                        }
                    }
                    if (
                        shouldDeferInitialMasterDataRequestReplay(
                            type = message.type,
                            retryCount = pending.retryCount,
                            createdAt = pending.createdAt,
                            now = System.currentTimeMillis()
                        )
                    ) {
                        continue
                    }
                    // The threshold is read again from the provider here, while the retire reason
                    // records the value captured at the start of the pass.
                    if (
                        message.type.referencesBusinessDatabaseGeneration() &&
                        message.masterDataVersion < minimumRequestVersionProvider()
                    ) {
                        // 早于当前最低版本的业务消息直接退役。
                        runCatching {
                            retireSupersededEvent(
                                database = database,
                                expectedShopToken = shopToken,
                                event = pending,
                                reason = "before_reset_version current=$currentVersion"
                            )
                        }.onFailure { retireError ->
                            if (retireError is CancellationException) throw retireError
                            CoreLogger.e(
                                "BusinessMessageManager",
                                "retire obsolete business outbox failed eventId=${pending.eventId}",
                                retireError
                            )
                        }
                        continue
                    }
                    // Without a sync manager, every remaining event is marked failed and skipped,
                    // and any error from that marking is ignored.
                    if (syncManager == null) {
                        runCatching {
                            markDispatchFailed(database, message, "同步服务尚未初始化", shopToken)
                        }.onFailure { if (it is CancellationException) throw it }
                        continue
                    }
                    val coordinatorToken = syncManager.currentRoleCoordinatorToken()
                    val approvalMasterSn = coordinatorToken?.leaderSn
                    // 审核事件按当前 Coordinator 校验 source。
                    if (
                        message.type in setOf(
                            BusinessMessageType.ORDER_AUDIT_RESULT,
                            BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED
                        ) &&
                        (
                            JSONObject(message.body).optString("detailSnapshot").isBlank() ||
                                (approvalMasterSn != null && message.sourceSn != approvalMasterSn)
                            )
                    ) {
                        // Audit events are retired when the snapshot is blank, or when a
                        // coordinator leader is known and the source differs from it. With no
                        // leader known, only the blank-snapshot rule applies.
                        retireSupersededEvent(
                            database = database,
                            expectedShopToken = shopToken,
                            event = pending,
                            reason = "replaced_by_master_approval_snapshot"
                        )
                        continue
                    }
                    val payload = SyncPayload(SyncPayloadType.DATA, pending.payloadJson)
                    val latestDecision = syncManager.latestRoleDecision
                    val selectedMasterSn = latestDecision?.selectedMasterPeer?.profile?.sn
                    // 仅当本机不是主机且选定主机仍以主机身份在线时，才固定发往该主机。
                    val fixedMasterSn = if (
                        latestDecision != null &&
                        selectedMasterSn != null &&
                        latestDecision.localProfile.isHost != true &&
                        syncManager.businessPeers.any { peer ->
                            peer.profile.sn == selectedMasterSn && peer.profile.isHost == true
                        }
                    ) selectedMasterSn else null
                    val stalePendingReplyToCompletedMasterDataRequest =
                        message.completedMasterDataRequestReason(
                            expectedSourceSn = localSnProvider(),
                            expectedShopId = localShopIdProvider(),
                            currentMasterDataVersion = currentVersion,
                            isHost = latestDecision?.localProfile?.isHost,
                            fixedTargetSn = fixedMasterSn
                        ) { targetSn ->
                            eventLedger.hasPendingMessageAcknowledgement(
                                database = database,
                                expectedShopToken = shopToken,
                                eventId = pending.eventId,
                                targetSn = targetSn
                            )
                        }
                    // A non-null reason means the request was already answered, so the event is
                    // retired with that reason as the note.
                    if (stalePendingReplyToCompletedMasterDataRequest != null) {
                        retireSupersededEvent(
                            database = database,
                            expectedShopToken = shopToken,
                            event = pending,
                            reason = stalePendingReplyToCompletedMasterDataRequest
                        )
                        continue
                    }
                    // Rerouting is attempted only when the local shop id is known.
                    val rerouteMessage = localShopIdProvider()?.let { shopId ->
                        message.rerouteMasterDataRequest(
                            expectedSourceSn = localSnProvider(),
                            expectedShopId = shopId,
                            currentMasterDataVersion = currentVersion,
                            fixedTargetSn = fixedMasterSn
                        )
                    }
                    if (rerouteMessage != null) {
                        // 持久化改投后的新消息，并结算被替换的旧事件。
                        runCatching {
                            // The new message is persisted before the old event is retired. The
                            // version check inside the first step stops a reroute that is older
                            // than the latest cleanup boundary from being stored. On any failure
                            // this is only logged, and the old event remains.
                            persistMasterDataReroute(
                                {
                                    check(rerouteMessage.masterDataVersion >= minimumRequestVersionProvider()) {
                                        "主数据请求早于最新清理边界 messageId=${message.messageId}"
                                    }
                                    persistOutgoing(
                                        database = database,
                                        message = rerouteMessage,
                                        payloadJson = BusinessMessageCodec.encode(rerouteMessage),
                                        targetSns = rerouteMessage.targetSns,
                                        expectedShopToken = shopToken
                                    )
                                },
                                {
                                    retireSupersededEvent(
                                        database = database,
                                        expectedShopToken = shopToken,
                                        event = pending,
                                        reason = "master_data_request_rerouted newMessageId=${rerouteMessage.messageId}"
                                    )
                                }
                            )
                            CoreLogger.i(
                                "BusinessMessageManager",
                                "master data request rerouted oldMessageId=${message.messageId} " +
                                    "newMessageId=${rerouteMessage.messageId} " +
                                    "oldTargets=${message.targetSns} newTargets=${rerouteMessage.targetSns} " +
                                    "shopId=${message.shopId} masterDataVersion=${message.masterDataVersion} " +
                                    "body=${message.body}"
                            )
                        }.onFailure { updateError ->
                            if (updateError is CancellationException) throw updateError
                            CoreLogger.e(
                                "BusinessMessageManager",
                                "persist master data request reroute failed messageId=${message.messageId}",
                                updateError
                            )
                        }
                        continue
                    }
                    // Malformed target JSON throws here and is handled by the catch below, which
                    // marks the event failed.
                    val persistedTargets = JSONArray(pending.targetSnsJson)
                        .let { array ->
                            (0 until array.length()).map { array.getString(it) }.toSet()
                        }
                    val businessPeers = syncManager.businessPeers.associateBy { it.profile.sn }
                    // The local SN is never a target. Covered types go to a replica only when the
                    // replica delivery check allows it, or when the message is a queue-terminal
                    // delta for that peer.
                    val replayTargets = resolveBusinessReplayTargetSns(
                        message = message,
                        persistedTargetSns = persistedTargets,
                        businessPeers = businessPeers.values.toList(),
                        isHost = syncManager.latestRoleDecision?.localProfile?.isHost
                    ).filter { it != localSnProvider() }
                        .filterNot { targetSn ->
                            message.type in ReplicaSnapshotDelivery.coveredTypes &&
                                !message.isQueueTerminalDelta(businessPeers[targetSn]) &&
                                !replicaDeliveryAllowed(
                                    targetSn,
                                    localShopTokenProvider(),
                                    message.messageId
                                )
                        }
                    // With no targets left, the event is skipped without starting an attempt or
                    // marking a failure.
                    if (replayTargets.isEmpty()) continue
                    if (
                        latestDecision?.localProfile?.isHost == false &&
                        fixedMasterSn != null &&
                        message.type.name in transferableBusinessEventTypes &&
                        replayTargets.size == 1 &&
                        replayTargets.single() == fixedMasterSn
                    ) {
                        // 唯一目标是当前固定主机时，先把主机确认转交给它。
                        eventLedger.reopenMasterAcknowledgementForHandoff(
                            database = database,
                            expectedShopToken = shopToken,
                            eventId = pending.eventId,
                            shopId = pending.shopId,
                            localSn = localSnProvider(),
                            masterSn = fixedMasterSn,
                            eligibleTypes = transferableBusinessEventTypes
                        )
                    }
                    // If the retry window refuses to begin, the event is skipped and is not marked
                    // failed.
                    if (!retryWindow.tryBegin(pending.eventId, replayTargets.toSet())) continue
                    attemptStarted = true
                    // The aggregate id falls back from orderId to tableId to businessKey, and
                    // finally to an empty string.
                    val aggregateId = message.orderId?.toString()
                        ?: message.tableId?.toString()
                        ?: message.businessKey.orEmpty()
                    // A mismatch throws IllegalArgumentException, which the catch below turns into
                    // a dispatch failure.
                    require(
                        message.messageId == pending.eventId &&
                            message.shopId == pending.shopId &&
                            message.sourceSn == pending.sourceSn &&
                            message.type.name == pending.eventType &&
                            aggregateId == pending.aggregateId
                    ) {
                        "业务消息正文与发件身份不一致 event=$pending"
                    }
                    // False means the event was ended after the scan read it, so it is not staged
                    // again.
                    if (
                        eventLedger.revalidateOutgoing(
                            database = database,
                            expectedShopToken = shopToken,
                            event = pending
                        )
                    ) {
                        // If refreshing the stored targets fails, this is only logged and the
                        // replay goes on with the freshly resolved targets.
                        runCatching {
                            persistOutgoing(
                                database,
                                message,
                                payload.body,
                                replayTargets,
                                shopToken,
                                pending.backendRequired
                            )
                        }
                            .onFailure { updateError ->
                                if (updateError is CancellationException) throw updateError
                                CoreLogger.e(
                                    "BusinessMessageManager",
                                    "refresh pending business outbox targets failed eventId=${pending.eventId}",
                                    updateError
                                )
                            }
                        // Only targets that still have a pending acknowledgement are staged. A
                        // failed read keeps the target, so a resend is preferred over a lost
                        // message.
                        val replayAckTargets = replayTargets.filter { targetSn ->
                            runCatching {
                                eventLedger.hasPendingMessageAcknowledgement(
                                    database = database,
                                    expectedShopToken = shopToken,
                                    eventId = pending.eventId,
                                    targetSn = targetSn
                                )
                            }.onFailure { if (it is CancellationException) throw it }
                                .getOrDefault(true)
                        }
                        // This is only a warning; the pending row is kept for later rounds.
                        if (retryWindow.isLastAttempt(pending.eventId)) {
                            CoreLogger.w(
                                "BusinessMessageManager",
                                "last automatic replay in current connection round; pending data retained event=$pending"
                            )
                        }
                        staged += PendingBusinessReplay(
                            event = pending,
                            message = message,
                            payload = payload,
                            payloadBytes = payload.body.toByteArray(Charsets.UTF_8).size.toLong(),
                            targetSns = replayAckTargets
                        )
                    } else {
                        CoreLogger.i(
                            "BusinessMessageManager",
                            "业务消息扫描后已结束，不重复恢复 event=$pending"
                        )
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (!attemptStarted) {
                        val targetsBeforeFailure = runCatching {
                            JSONArray(pending.targetSnsJson).let { array ->
                                (0 until array.length()).map { array.getString(it) }.toSet()
                            }
                        }.onFailure { if (it is CancellationException) throw it }
                            .getOrDefault(emptySet())
                        // A failure before tryBegin still uses up one attempt, charged against the
                        // persisted targets. If that JSON cannot be read, the attempt is charged
                        // against an empty target set.
                        retryWindow.tryBegin(pending.eventId, targetsBeforeFailure)
                    }
                    CoreLogger.e("BusinessMessageManager", "prepare business replay failed event=$pending", error)
                    try {
                        // If recording the failure also fails, both errors are logged and the loop
                        // moves on to the next event.
                        eventLedger.markDispatchFailed(
                            database = database,
                            expectedShopToken = shopToken,
                            eventId = pending.eventId,
                            shopId = pending.shopId,
                            error = error.stackTraceToString()
                        )
                    } catch (updateError: CancellationException) {
                        throw updateError
                    } catch (updateError: Exception) {
                        CoreLogger.e(
                            "BusinessMessageManager",
                            "defer business replay failed event=$pending originalFailure=$error",
                            updateError
                        )
                    }
                }
            }

            var partiallyAcknowledgedCount = 0
            var completedCount = 0
            if (syncManager != null && staged.isNotEmpty()) {
                // 按目标 SN 分组，每个目标一次批量发送其全部待重放消息。
                val targetBatches = staged
                    .flatMap { replay ->
                        replay.targetSns.map { targetSn ->
                            ReplayTargetBatchKey(targetSn) to replay
                        }
                    }
                    .groupBy({ it.first }, { it.second })
                // A concurrent map with concurrent key sets lets the per-target callbacks record
                // sent targets even if they run concurrently.
                val acknowledgedTargets = ConcurrentHashMap<String, MutableSet<String>>()
                val targetGroups = targetBatches.entries
                    .groupBy { it.key.targetSn }
                dispatchBusinessMessageTargets(
                    targetSns = targetGroups.keys.toList(),
                    logStateProvider = { targetSn -> "replay=${targetGroups[targetSn]}" }
                ) { targetSn ->
                    var dispatchedAny = false
                    // Acknowledgements are read again just before sending, because they may have
                    // arrived after staging or while other targets were being sent.
                    targetGroups.getValue(targetSn).forEach { (_, replayBatch) ->
                        val pendingReplayBatch = replayBatch.filter { replay ->
                            // 读取确认状态失败时保留重发。
                            runCatching {
                                eventLedger.hasPendingMessageAcknowledgement(
                                    database = database,
                                    expectedShopToken = shopToken,
                                    eventId = replay.event.eventId,
                                    targetSn = targetSn
                                )
                            }.onFailure { if (it is CancellationException) throw it }
                                .getOrDefault(true)
                        }
                        // Nothing pending for this batch means no send, and the batch does not
                        // count as dispatched.
                        if (pendingReplayBatch.isEmpty()) return@forEach
                        val sendStartedAt = System.nanoTime()
                        val replaySent = runCatching {
                            syncManager.sendPayloadsToPeer(
                                targetSn,
                                pendingReplayBatch.map { it.payload }
                            )
                        }.getOrElse { error ->
                            if (error is CancellationException) throw error
                            CoreLogger.e(
                                "BusinessMessageManager",
                                "business outbox batch send failed target=$targetSn count=${pendingReplayBatch.size}",
                                error
                            )
                            // A thrown send is treated the same as a send that returned false.
                            false
                        }
                        // The batch's elapsed milliseconds are split evenly across its messages
                        // with integer division. For example, 95 ms for 3 messages gives 31 ms
                        // each. The divisor is clamped to at least 1.
                        val latencyPerMessage = ((System.nanoTime() - sendStartedAt) / 1_000_000L)
                            .coerceAtLeast(0L) / pendingReplayBatch.size.coerceAtLeast(1)
                        pendingReplayBatch.forEach { replay ->
                            diagnosticOrNull("business_replay_distribution message=${replay.message}") {
                                SyncDistributionMetrics.record(
                                    descriptor = replay.message.toDistributionMetricDescriptor(),
                                    sample = SyncDistributionMetricSample(
                                        messages = 1,
                                        queued = if (replaySent) 1 else 0,
                                        bytes = replay.payloadBytes,
                                        latencyMillis = latencyPerMessage
                                    )
                                )
                            }
                        }
                        // Here "sent" means sendPayloadsToPeer reported success for the batch. It
                        // does not mean the peer acknowledged it; that is checked separately in
                        // the settlement below.
                        if (replaySent) {
                            dispatchedAny = true
                            pendingReplayBatch.forEach { replay ->
                                acknowledgedTargets.computeIfAbsent(replay.event.eventId) {
                                    ConcurrentHashMap.newKeySet()
                                }.add(targetSn)
                            }
                        }
                    }
                    // The callback reports success for a target when at least one of its batches
                    // was sent.
                    dispatchedAny
                }
                staged.forEach { replay ->
                    val sentTargets = acknowledgedTargets[replay.event.eventId].orEmpty()
                    // This counts events that reached at least one target, even when other targets
                    // failed.
                    if (sentTargets.isNotEmpty()) partiallyAcknowledgedCount++
                    val undeliveredTargets = replay.targetSns.filterNot(sentTargets::contains)
                    // Any target left without a successful send marks the event as failed, and the
                    // message lists those targets.
                    if (replay.targetSns.isEmpty() || undeliveredTargets.isNotEmpty()) {
                        runCatching {
                            markDispatchFailed(
                                database,
                                replay.message,
                                if (replay.targetSns.isEmpty()) "局域网内没有可接收设备"
                                else "业务消息部分或全部发送失败: ${undeliveredTargets.joinToString()}",
                                shopToken
                            )
                        }.onFailure { if (it is CancellationException) throw it }
                    }
                    // An event completes only when every target already has its acknowledgement
                    // recorded in the ledger. A failed read counts as not acknowledged, and an
                    // event with no targets never completes. Events that do not complete keep
                    // their retry window entry.
                    val endToEndAcknowledged = replay.targetSns.isNotEmpty() &&
                        replay.targetSns.all { targetSn ->
                            runCatching {
                                !eventLedger.hasPendingMessageAcknowledgement(
                                    database = database,
                                    expectedShopToken = shopToken,
                                    eventId = replay.event.eventId,
                                    targetSn = targetSn
                                )
                            }.onFailure { if (it is CancellationException) throw it }
                                .getOrDefault(false)
                        }
                    if (endToEndAcknowledged) {
                        retryWindow.complete(replay.event.eventId)
                        completedCount++
                    }
                }
            }
            // remaining is true while a cursor is held, meaning the current scan has more pages.
            BusinessOutboxReplayResult(
                partiallyAcknowledged = partiallyAcknowledgedCount,
                completed = completedCount,
                remaining = replayCursor != null
            )
        } finally {
            // The flag is always released, including when a cancellation is rethrown.
            replayInProgress.set(false)
        }
    }
}
