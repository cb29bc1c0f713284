package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncOutboxIdentityConflictException
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.diagnosticOrNull
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.metrics.SyncDistributionMetricSample
import com.selvero.xyxpos.sync.metrics.SyncDistributionMetrics
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.recovery.ReplicaSnapshotDelivery
import java.util.concurrent.CancellationException

class BusinessMessageManager(
    private val syncManagerProvider: () -> MasterSlaveSyncManager?,
    private val localSnProvider: () -> String,
    private val localShopIdProvider: () -> Long?,
    private val localShopTokenProvider: () -> ShopDataScopeToken?,
    private val eventLedger: BusinessMessageEventLedger,
    private val minimumRequestVersionProvider: () -> Long,
    private val withUnchangedShopScope: (ShopDataScopeToken, () -> Unit) -> Unit,
    private val replicaDeliveryAllowed: (
        targetSn: String,
        token: ShopDataScopeToken?,
        messageId: String
    ) -> Boolean
) {
    private companion object

    /**
     * Checks the shop scope, persists the outgoing message when a ledger is required,
     * sends it to the resolved targets and records the distribution result.
     */
    private fun dispatchWithRealtimePriority(
        message: BusinessMessage,
        expectedShopToken: ShopDataScopeToken?,
        sourceRequest: DeviceControlRequestContext?,
        database: CoreRoomDatabase?
    ): BusinessMessageDispatchResult {
        // The request context is checked again before the manager lookup, around every per-target
        // send and after the sends, so a request that stops being current aborts the dispatch
        // between steps.
        sourceRequest?.requireCurrent()
        // A source request fixes the shop: its token must be the expected token and must name the
        // message's shop.
        require(sourceRequest == null || (
            expectedShopToken == sourceRequest.token &&
                message.shopId == sourceRequest.token.shopId
        ))
        expectedShopToken?.let { token ->
            require(token.shopId == message.shopId) {
                "业务消息与店铺代际令牌不一致"
            }
            // The block is empty, so only the callback's own checks on the token take effect here.
            withUnchangedShopScope(token) { }
        }
        val localShopId = localShopIdProvider()
        // A missing or different local shop returns a result with no targets at all, not a list of
        // failed targets.
        if (localShopId == null || message.shopId != localShopId) {
            CoreLogger.w(
                "BusinessMessageManager",
                "business message skipped because shop is invalid type=${message.type}, currentShopId=$localShopId, messageShopId=${message.shopId}"
            )
            return BusinessMessageDispatchResult(
                messageId = message.messageId,
                targetSns = emptyList(),
                sentSns = emptyList(),
                failedSns = emptyList()
            )
        }
        // Only ledger-backed messages carry a shop token; it falls back to the local shop's token.
        val dispatchToken = if (message.type.requiresPersistentLedger()) {
            expectedShopToken ?: localShopTokenProvider()
        } else {
            null
        }
        // Types that do not reference the business database generation use 0, so they never fail
        // the version check below.
        val minimumVersion = if (referencesBusinessDatabaseGeneration(message.type)) {
            minimumRequestVersionProvider()
        } else {
            0L
        }
        // A message with version 4 against a minimum of 5 is neither sent nor persisted. Every
        // target is reported as failed.
        if (
            referencesBusinessDatabaseGeneration(message.type) &&
            message.masterDataVersion < minimumVersion
        ) {
            CoreLogger.w(
                "BusinessMessageManager",
                "business message skipped because data version predates reset " +
                    "type=${message.type}, messageVersion=${message.masterDataVersion}, " +
                    "minimumVersion=$minimumVersion"
            )
            return BusinessMessageDispatchResult(
                messageId = message.messageId,
                targetSns = message.targetSns.toList(),
                sentSns = emptyList(),
                failedSns = message.targetSns.toList()
            )
        }
        sourceRequest?.requireCurrent()
        val manager = sourceRequest?.manager ?: syncManagerProvider()
        if (manager == null) {
            CoreLogger.w(
                "BusinessMessageManager",
                "business message skipped because sync manager is null"
            )
            // Without a sync manager, ledger-backed messages are still written to the outbox and
            // then marked failed. The local device is removed from the stored targets.
            if (message.type.requiresPersistentLedger()) {
                try {
                    val boundDatabase = checkNotNull(database)
                    val encodedPayload = BusinessMessageCodec.encode(message)
                    val targetSns = message.targetSns.filter { it != localSnProvider() }
                    val boundToken = checkNotNull(dispatchToken)
                    persistOutgoing(
                        boundDatabase,
                        message,
                        encodedPayload,
                        targetSns,
                        boundToken
                    )
                    markDispatchFailed(
                        boundDatabase,
                        message,
                        "同步服务尚未初始化",
                        boundToken
                    )
                } catch (error: CancellationException) {
                    // Cancellation is rethrown before the general catch so it is never logged or
                    // swallowed as a persist failure.
                    throw error
                } catch (error: Throwable) {
                    CoreLogger.e(
                        "BusinessMessageManager",
                        "business message offline persist failed type=${message.type}, messageId=${message.messageId}",
                        error
                    )
                    // Only synchronous-persistence types and identity conflicts propagate. Other
                    // persist errors are logged, and the caller still gets an all-failed result.
                    if (
                        requiresSynchronousOutboxPersistence(message.type) ||
                        error is SyncOutboxIdentityConflictException
                    ) {
                        throw error
                    }
                }
            }
            return BusinessMessageDispatchResult(
                messageId = message.messageId,
                targetSns = message.targetSns.toList(),
                sentSns = emptyList(),
                failedSns = message.targetSns.toList()
            )
        }

        val startedAtNs = System.nanoTime()
        // Targets come from the manager. This path persists them unchanged, without the
        // local-device filter used when no manager is available.
        val targetSns = resolveTargetSns(manager, message)
        val payload = SyncPayload(
            type = SyncPayloadType.DATA,
            body = BusinessMessageCodec.encode(message)
        )
        // Size is counted in UTF-8 bytes of the encoded body, so multi-byte characters count more
        // than once. The count is used for logs and metrics.
        val payloadBytes = payload.body.toByteArray(Charsets.UTF_8).size

        // 远程业务事件在网络发送前先持久化。
        if (message.type.requiresPersistentLedger()) {
            try {
                // If persisting fails here with a non-rethrown error, the message is still sent
                // over the network.
                persistOutgoing(
                    checkNotNull(database),
                    message,
                    payload.body,
                    targetSns,
                    checkNotNull(dispatchToken)
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                CoreLogger.e(
                    "BusinessMessageManager",
                    "business message outbox persist failed type=${message.type}, messageId=${message.messageId}",
                    error
                )
                if (
                    requiresSynchronousOutboxPersistence(message.type) ||
                    error is SyncOutboxIdentityConflictException
                ) {
                    throw error
                }
            }
        }

        // Heartbeats skip the start and finish logs but are still counted in distribution metrics.
        val isHeartbeat = message.type in setOf(
            BusinessMessageType.STAFF_SESSION_HEARTBEAT,
            BusinessMessageType.DEVICE_HEARTBEAT,
            BusinessMessageType.DEVICE_HEARTBEAT_ACK
        )
        if (!isHeartbeat) {
            CoreLogger.i(
                "BusinessMessageManager",
                "business message send start type=${message.type}, messageId=${message.messageId}, targets=${targetSns.size}, bytes=$payloadBytes"
            )
        }
        val businessPeersBySn = manager.businessPeers.associateBy { it.profile.sn }
        // Persistent-delivery types go only to targets that are current business peers. When the
        // local device is host and the type is covered by replica snapshots, a target is kept only
        // for a queue terminal delta or when replicaDeliveryAllowed agrees. Filtered-out targets
        // stay in targetSns but appear in neither sentSns nor failedSns.
        val deliveryTargetSns = targetSns.filter { targetSn ->
            (!requiresPersistentDelivery(message.type) || businessPeersBySn.containsKey(targetSn)) &&
                (
                    manager.latestRoleDecision
                        ?.localProfile
                        ?.isHost != true ||
                        message.type !in ReplicaSnapshotDelivery.coveredTypes ||
                        isQueueTerminalDelta(message, businessPeersBySn[targetSn]) ||
                        this.replicaDeliveryAllowed(
                            targetSn,
                            localShopTokenProvider(),
                            message.messageId
                        )
                )
        }
        val sendResults = dispatchBusinessMessageTargets(
            targetSns = deliveryTargetSns,
            messageLabel = { "message=$message" },
            send = { targetSn ->
                sourceRequest?.requireCurrent()
                // A target whose acknowledgement is no longer pending counts as delivered;
                // a failed ledger lookup falls through to sending.
                val shouldSend = if (message.type.requiresPersistentLedger()) {
                    try {
                        eventLedger.hasPendingMessageAcknowledgement(
                            database = checkNotNull(database),
                            sourceShopToken = checkNotNull(dispatchToken),
                            messageId = message.messageId,
                            targetSn = targetSn
                        )
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Throwable) {
                        true
                    }
                } else {
                    true
                }
                if (!shouldSend) {
                    true
                } else {
                    val sent = try {
                        // The callback lets the manager recheck the source request while the send
                        // is in progress.
                        manager.sendToPeer(targetSn, payload) { sourceRequest?.requireCurrent() }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Throwable) {
                        CoreLogger.e(
                            "BusinessMessageManager",
                            "business message send failed type=${message.type}, target=$targetSn",
                            error
                        )
                        false
                    }
                    // The send result is discarded if the request stopped being current during the
                    // send.
                    sourceRequest?.requireCurrent()
                    sent
                }
            }
        )
        sourceRequest?.requireCurrent()
        val sentSns = sendResults.filter { it.sent }.map { it.sn }
        val failedSns = sendResults.filterNot { it.sent }.map { it.sn }
        // Integer division truncates, so 2_500_000 ns gives 2 ms. A negative difference is clamped
        // to 0.
        val costMillis = ((System.nanoTime() - startedAtNs) / 1_000_000L).coerceAtLeast(0L)
        diagnosticOrNull("business_distribution message=$message") {
            // The sample counts all resolved targets, including those removed by the delivery
            // filter, against the number actually sent.
            SyncDistributionMetrics.record(
                message.toDistributionMetricDescriptor(),
                SyncDistributionMetricSample(
                    targetSns.size,
                    sentSns.size,
                    payloadBytes,
                    costMillis
                )
            )
        }
        if (!isHeartbeat) {
            CoreLogger.i(
                "BusinessMessageManager",
                "business message send finish type=${message.type}, messageId=${message.messageId}, targets=${targetSns.size}, success=${sentSns.size}, failed=${failedSns.size}, bytes=$payloadBytes, costMillis=$costMillis"
            )
        }
        // The failure mark is written only for ledger-backed messages with at least one failed
        // target.
        if (
            message.type.requiresPersistentLedger() &&
            failedSns.isNotEmpty()
        ) {
            try {
                markDispatchFailed(
                    database = checkNotNull(database),
                    message = message,
                    error = if (targetSns.isEmpty()) {
                        "局域网内没有可接收设备"
                    } else {
                        "业务消息部分或全部发送失败: ${failedSns.joinToString()}"
                    },
                    expectedShopToken = checkNotNull(dispatchToken)
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // The failure mark is best effort; the dispatch result still reports the failed targets.
            }
        }
        return BusinessMessageDispatchResult(
            messageId = message.messageId,
            targetSns = targetSns,
            sentSns = sentSns,
            failedSns = failedSns
        )
    }
}
