/*
 * Reports dirty inventory rows of the bound shop to the backend and sends per-owner inventory lock
 * snapshots, all from coroutines on the IO dispatcher under a supervisor job, so one failing
 * launch does not cancel the others. A target report goes through reportTargetWithClaim, which
 * holds a claim from the shared registry and runs up to three passes in runTargetReport. Offline
 * passes fall back to a LAN INVENTORY_CHANGED message, and online passes go through
 * reportInventoryTarget and GoodsInventoryReportRepository.batchReport. Lock snapshots are frozen,
 * put on one unlimited channel and sent in enqueue order by the consumer started in init. Most
 * steps recheck the captured ShopDataScopeToken, so work begun for one shop stops once the bound
 * shop changes.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.goods.clearOwnerLocksAndDispatchAsync as clearOwnerLocksAndDispatch
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.canRetryBackendProjectionFailure
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncBackendAcknowledgementBatch
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreOnlineCapability
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds a new list from each request's copy(), so the task queued by
 * dispatchInventoryLockSnapshotAsync does not hold the caller's list; an empty input gives an
 * empty list.
 */
internal fun freezeInventoryLockSnapshot(locks: List<GoodsInventoryLockRequest>): List<GoodsInventoryLockRequest> {
    return locks.map { it.copy() }
}

/**
 * True only for a usable backend and a positive shop id; null, 0 and negative ids all give false,
 * so (true, 0L) is false.
 */
internal fun canRecoverDirtyInventory(backendAvailable: Boolean, shopId: Long?): Boolean {
    return backendAvailable && shopId != null && shopId > 0L
}

/**
 * 上报 dirty 库存快照并派发库存锁定快照的后台管理器。
 */
object GoodsInventoryReportManager {

    private const val TAG = "GoodsInv"
    /**
     * The same version is passed to requireValidBatch and written into the INVENTORY_CHANGED
     * payload, so both always agree.
     */
    private const val INVENTORY_SYNC_SCHEMA_VERSION = 4
    /**
     * Base of the backoff in inventoryReportRetryDelayMillis: failures 1, 2 and 3 wait 500, 1000
     * and 2000 ms.
     */
    private const val REPORT_RETRY_BASE_DELAY_MILLIS = 500L
    /**
     * Cap on any single backoff; from the third consecutive failure on, every wait is 2000 ms.
     */
    private const val REPORT_RETRY_MAX_DELAY_MILLIS = 2_000L
    /**
     * Limits runTargetReport to three passes per call, counting both RETRY passes and CONFIRMED
     * passes that left new dirty rows.
     */
    private const val MAX_REPORT_PASSES_PER_TARGET = 3

    /**
     * Returned by dispatchInventoryChangedSnapshot only when the message got a non-blank
     * messageId; reportInventoryTarget's finish step uses that messageId to mark the LAN message
     * as backend-acknowledged.
     */
    internal data class InventoryLanOutboxReceipt(
        val messageId: String,
        val businessKey: String
    )

    /**
     * SupervisorJob keeps a failing report or replay from cancelling sibling launches or the lock
     * consumer; uncaught failures go to the named CoreCoroutineFailures handler.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("GoodsInventoryReportManager"))
    /**
     * Flipped once by compareAndSet, so goodsInventoryReportInitialize is launched at most once
     * per process.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Shared by every reportTargetWithClaim call; a null claim makes the caller return WAITING,
     * and release may hand back a trigger that is replayed.
     */
    private val reportClaims = InventoryReportClaimRegistry()

    /**
     * UNLIMITED capacity means trySend never fails for lack of room; it can fail only when the
     * channel is closed.
     */
    private val inventoryLockDispatchQueue = Channel<InventoryLockDispatchTask>(Channel.UNLIMITED)

    /**
     * Runs when the object is first touched, so the consumer is live before any
     * dispatchInventoryLockSnapshotAsync call can enqueue.
     */
    init {
        backgroundScope.launch {
            // A single consumer sends lock snapshots strictly in enqueue order. Failures are
            // logged per task, and only cancellation of this consumer ends the loop.
            for (task in inventoryLockDispatchQueue) {
                try {
                    dispatchInventoryLockSnapshot(task)
                } catch (throwable: Throwable) {
                    // ensureActive rethrows only when this consumer itself was cancelled; a
                    // CancellationException raised inside one task is logged like any other
                    // failure and the next task is processed.
                    if (throwable is CancellationException) currentCoroutineContext().ensureActive()
                    CoreLogger.w(
                        TAG,
                        "inventory lock background dispatch failed trigger=${task.trigger} owner=${task.ownerId}: ${throwable.message}"
                    )
                }
            }
        }
    }

    /**
     * Calls after the first return at once; initialization runs in the background, so callers do
     * not wait for it.
     */
    fun initialize() {
        if (!initialized.compareAndSet(false, true)) return
        backgroundScope.launch {
            goodsInventoryReportInitialize()
        }
    }

    /** Reports the dirty inventory of the currently bound shop; without a bound shop, nothing. */
    internal fun triggerByToken(trigger: String) {
        val token = ShopDataScope.captureTokenOrNull() ?: return
        // Always reports against the shared database from CoreDatabaseManager rather than a
        // caller-supplied one.
        enqueueOriginalReport(CoreDatabaseManager.getDatabase(), token, trigger)
    }

    fun dispatchAndReportInventoryChangedAsync(
        database: CoreRoomDatabase,
        trigger: String,
        expectedShopToken: ShopDataScopeToken? = null
    ) {
        // An explicit token takes precedence over the bound shop; with neither, the call does
        // nothing.
        val token = expectedShopToken ?: ShopDataScope.captureTokenOrNull() ?: return
        enqueueOriginalReport(database, token, trigger)
    }

    fun clearOwnerLocksAndDispatchAsync(
        trigger: String,
        ownerId: String,
        expectedShopToken: ShopDataScopeToken? = null
    ) {
        // 清理人员锁定并派发锁快照都放到后台执行。
        backgroundScope.launch {
            // This name is the import alias of the package-level clearOwnerLocksAndDispatchAsync,
            // which takes the token first; it is not a recursive call to this member.
            clearOwnerLocksAndDispatch(expectedShopToken, ownerId, trigger)
        }
    }

    // --------------------------
    // 后台上报
    // --------------------------
    /**
     * 在后台上报指定店铺的原库存变化，仅主机端执行。
     */
    internal fun enqueueOriginalReport(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        trigger: String
    ) {
        // Proceeds only when the host provider exists and returns true; a missing provider or
        // false skips the report without a trace.
        if (OrderSyncBridge.isHostProvider?.invoke() != true) return
        // Reuses the caller's trace when there is one, so the async report is recorded under the
        // same flow.
        val trace = CoreFlowTrace.current()
            ?: CoreFlowTrace.start("inventory.async_sync", "trigger=$trigger")
        trace.event("inventory.async_sync.queued", "trigger=$trigger token=$token")
        // The trace context element carries the trace into the background coroutine, where
        // CoreFlowTrace.current() can see it.
        backgroundScope.launch(trace.contextElement()) {
            CoreLogger.i(
                "CoreFlow",
                "inventory.async_sync.start trigger=$trigger token=$token feature=${trace.feature} status=SUCCESS"
            )
            val outcome = reportDirtySnapshots(database, trigger, token)
            // RETRY and WAITING both finish as a WARNING with INV_SYNC_QUEUED because the dirty
            // rows remain for a later run; only FAILED goes through trace.fail.
            when (outcome) {
                InventoryReportOutcome.CONFIRMED -> trace.finish(
                    "inventory.async_sync.finish",
                    "feature=INVENTORY action=report component=InventoryReportManager trigger=$trigger token=$token status=SUCCESS reason=原真实来源上报成功"
                )
                InventoryReportOutcome.RETRY,
                InventoryReportOutcome.WAITING -> trace.finish(
                    "inventory.async_sync.finish",
                    "feature=INVENTORY action=report statusOverride=WARNING component=InventoryReportManager trigger=$trigger token=$token status=$outcome code=INV_SYNC_QUEUED reason=等待原真实来源重试 nextStep=后续同步继续推进"
                )
                InventoryReportOutcome.FAILED -> trace.fail(
                    "inventory.async_sync.finish",
                    "feature=INVENTORY action=report component=InventoryReportManager trigger=$trigger token=$token status=FAILED code=CORE_FALLBACK reason=原真实来源上报失败 nextStep=检查 Server/WS"
                )
            }
        }
    }

    internal suspend fun reportDirtySnapshots(
        database: CoreRoomDatabase,
        trigger: String,
        token: ShopDataScopeToken
    ): InventoryReportOutcome = withContext(Dispatchers.IO) {
        // 按目标分组并发上报，合并各目标的结果；没有脏库存时为 CONFIRMED。
        goodsInventoryReportDirtySnapshots(token, database, trigger)
    }

    /**
     * Target is the (targetType, targetId) pair; without a claim the report is skipped as WAITING
     * and the registry decides whether a replay follows.
     */
    internal suspend fun reportTargetWithClaim(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        target: Pair<String, Long>,
        trigger: String
    ): InventoryReportOutcome {
        val claim = reportClaims.claim(
            database = database,
            token = token,
            target = target,
            trigger = trigger
        ) ?: return InventoryReportOutcome.WAITING
        return try {
            runTargetReport(database, token, target, trigger)
        } catch (throwable: CancellationException) {
            // If this coroutine was cancelled, ensureActive rethrows so cancellation propagates; a
            // CancellationException thrown from inside the report while still active is turned
            // into RETRY.
            currentCoroutineContext().ensureActive()
            CoreLogger.e(
                TAG,
                "库存目标单轮取消，保留责任 token=$token target=$target",
                throwable
            )
            InventoryReportOutcome.RETRY
        } catch (exception: Exception) {
            CoreLogger.e(
                TAG,
                "库存目标原来源失败，保留责任 token=$token target=$target",
                exception
            )
            // Any other exception, including a token mismatch from requireUnchanged, ends as
            // FAILED with the dirty rows left in place.
            InventoryReportOutcome.FAILED
        } finally {
            // Release runs on every exit path, including a WAITING return and cancellation, so a
            // claim is never left held.
            val replayTrigger = reportClaims.release(claim)
            // Replays only when this coroutine is still active and the same shop is still bound;
            // the replay claims again through this same method.
            if (replayTrigger != null && currentCoroutineContext().isActive && ShopDataScope.captureTokenOrNull() == token) {
                // finally 中 launch 后即使当前协程随后取消，后台补跑也已经游离出父生命周期。
                backgroundScope.launch {
                    reportTargetWithClaim(database, token, target, replayTrigger)
                }
            }
        }
    }

    private suspend fun runTargetReport(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        target: Pair<String, Long>,
        trigger: String
    ): InventoryReportOutcome {
        // Stays WAITING only if the loop never sets it; every early exit returns its own value.
        var outcome = InventoryReportOutcome.WAITING
        repeat(MAX_REPORT_PASSES_PER_TARGET) { attempt ->
            ShopDataScope.requireUnchanged(token)
            if (OrderSyncBridge.isHostProvider?.invoke() != true) {
                return InventoryReportOutcome.WAITING
            }
            // Sorting by specId makes the later equality check against remainingEntities
            // independent of load order.
            val snapshotEntities = GoodsInventoryManager.loadDirtyEntities(
                database = database,
                token = token,
                target = target
            ).sortedBy { it.specId }
            // No dirty rows for the target means nothing is left to report, so CONFIRMED is
            // returned even on a later pass.
            if (snapshotEntities.isEmpty()) return InventoryReportOutcome.CONFIRMED

            if (!CoreOnlineCapability.canUseBackend()) {
                // Offline, the rows go out as a LAN INVENTORY_CHANGED message and the target stays
                // WAITING, keeping its dirty rows for a later backend report.
                dispatchInventoryChangedSnapshot(
                    database = database,
                    trigger = trigger,
                    targetShopId = token.shopId,
                    expectedShopToken = token,
                    dirtyEntities = snapshotEntities
                )
                return InventoryReportOutcome.WAITING
            }
            outcome = try {
                reportInventoryTarget(
                    database = database,
                    trigger = trigger,
                    expectedShopToken = token,
                    reportedEntities = snapshotEntities
                )
            } catch (throwable: CancellationException) {
                // Same rule as reportTargetWithClaim: real cancellation rethrows, an inner
                // CancellationException becomes RETRY.
                currentCoroutineContext().ensureActive()
                CoreLogger.e(
                    TAG,
                    "库存目标操作取消 token=$token target=$target entities=$snapshotEntities",
                    throwable
                )
                InventoryReportOutcome.RETRY
            } catch (exception: Exception) {
                // Rechecked first so a shop switch is thrown instead of being counted as an
                // ordinary report failure.
                ShopDataScope.requireUnchanged(token)
                CoreLogger.e(
                    TAG,
                    "库存目标上报失败 token=$token target=$target entities=$snapshotEntities",
                    exception
                )
                if (canRetryBackendProjectionFailure(exception)) {
                    InventoryReportOutcome.RETRY
                } else {
                    InventoryReportOutcome.FAILED
                }
            }
            ShopDataScope.requireUnchanged(token)
            if (outcome == InventoryReportOutcome.RETRY) {
                // On the third RETRY the pass limit is reached and RETRY is returned without a
                // further delay.
                if (attempt + 1 >= MAX_REPORT_PASSES_PER_TARGET) {
                    CoreLogger.w(
                        TAG,
                        "库存目标达到单轮上限，保留原责任 token=$token target=$target entities=$snapshotEntities passes=$MAX_REPORT_PASSES_PER_TARGET"
                    )
                    return outcome
                }
                // attempt 0 waits inventoryReportRetryDelayMillis(1) = 500 ms, attempt 1 waits
                // 1000 ms.
                val delayMillis = inventoryReportRetryDelayMillis(attempt + 1)
                CoreLogger.w(
                    TAG,
                    "库存目标独立退避 token=$token target=$target entities=$snapshotEntities delayMs=$delayMillis"
                )
                delay(delayMillis)
                // Skips the rest of this pass and starts the next one with a fresh load of dirty
                // rows.
                return@repeat
            }
            // WAITING and FAILED end the call immediately; only CONFIRMED goes on to check what is
            // still dirty.
            if (outcome != InventoryReportOutcome.CONFIRMED) return outcome
            // Reloads after success to see whether newer dirty versions appeared while the report
            // was running.
            val remainingEntities = GoodsInventoryManager.loadDirtyEntities(
                database = database,
                token = token,
                target = target
            ).sortedBy { it.specId }
            if (remainingEntities.isEmpty()) return outcome
            if (remainingEntities == snapshotEntities) {
                // 上报成功不代表脏标刚好消失；没有进展时保留责任，等待下一次真实库存变化触发。
                CoreLogger.w(
                    TAG,
                    "库存目标没有新进展，保留责任 token=$token target=$target entities=$snapshotEntities"
                )
                return InventoryReportOutcome.WAITING
            }
        }
        // Reached only after a CONFIRMED pass that still left different dirty rows, so the
        // returned outcome is CONFIRMED even though rows remain.
        CoreLogger.w(
            TAG,
            "库存目标新版本达到单轮上限，等待下次真实触发 token=$token target=$target"
        )
        return outcome
    }

    private suspend fun reportInventoryTarget(
        database: CoreRoomDatabase,
        trigger: String,
        expectedShopToken: ShopDataScopeToken,
        reportedEntities: List<GoodsInventoryEntity>
    ): InventoryReportOutcome {
        ShopDataScope.requireUnchanged(expectedShopToken)
        // Built once from the snapshot, so the backend request and the rows cleared on success
        // describe the same entities.
        val request = GoodsInventoryReportRequestFactory.create(expectedShopToken.shopId, trigger, reportedEntities)
        // 先经 LAN 投递原来源，失败时继续 HTTP 批量上报。
        // The LAN receipt is paired with the backend acknowledgement batch captured for it; null
        // while the LAN snapshot is not recorded.
        val success = suspend {
            goodsInventoryReportTargetSuccess(
                database = database,
                trigger = trigger,
                expectedShopToken = expectedShopToken,
                reportedEntities = reportedEntities,
                acknowledgementDatabase = database
            )
        }
        // finish receives the LAN receipt paired with its acknowledgement batch and marks both
        // acknowledged before clearing dirty flags for the snapshot rows, not for a fresh load.
        val outcome = publishInventoryTarget(
            enqueueLan = success,
            reportBackend = {
                ShopDataScope.requireUnchanged(expectedShopToken)
                GoodsInventoryReportRepository.batchReport(
                    database = database,
                    expectedShopToken = expectedShopToken,
                    report = request
                )
            },
            finish = { (receipt: InventoryLanOutboxReceipt, batch: SyncBackendAcknowledgementBatch) ->
                ShopDataScope.requireUnchanged(expectedShopToken)
                SyncEventLedger.markBackendAcknowledged(database, expectedShopToken, receipt.messageId, expectedShopToken.shopId)
                SyncEventLedger.markCapturedBackendAcknowledged(batch)
                GoodsInventoryManager.clearReportedDirtyEntities(database, expectedShopToken, reportedEntities)
            },
            onLanFailure = { exception ->
                CoreLogger.e(
                    TAG,
                    "库存 LAN 入账失败，继续 HTTP trigger=$trigger shopId=${expectedShopToken.shopId} entities=$reportedEntities",
                    exception
                )
            }
        )
        CoreLogger.i(
            TAG,
            "inventory report finish trigger=$trigger entities=${reportedEntities.size} success=$outcome"
        )
        return outcome
    }

    internal suspend fun dispatchInventoryChangedSnapshot(
        database: CoreRoomDatabase,
        trigger: String,
        targetShopId: Long,
        expectedShopToken: ShopDataScopeToken?,
        dirtyEntities: List<GoodsInventoryEntity>
    ): InventoryLanOutboxReceipt? {
        // Unlike enqueueOriginalReport, only an explicit false from the host provider stops here;
        // a missing provider lets the dispatch go ahead.
        if (OrderSyncBridge.isHostProvider?.invoke() == false) return null
        // The target shop must be the bound shop; otherwise null is returned without dispatching.
        if (ShopDataScope.currentShopIdOrNull() != targetShopId) return null
        expectedShopToken?.let { ShopDataScope.requireUnchanged(it) }
        // An empty list returns null before notifyInventoryChanged, so no notification goes out
        // without items.
        if (dirtyEntities.isEmpty()) return null
        OrderSyncBridge.notifyInventoryChanged()
        val changedItems = dirtyEntities.map { entity -> entity.toChangedItem() }
        GoodsInventoryRemoteSnapshotPolicy.requireValidBatch(
            items = changedItems,
            schemaVersion = INVENTORY_SYNC_SCHEMA_VERSION
        )
        val payloadJson = JSON.toJSONString(
            GoodsInventoryChangedSyncPayload(
                shopId = targetShopId,
                trigger = trigger,
                schemaVersion = INVENTORY_SYNC_SCHEMA_VERSION,
                items = changedItems
            )
        )
        val reportRequest = GoodsInventoryReportRequestFactory.create(targetShopId, trigger, dirtyEntities)
        // The key comes from the report request's idempotency key for these same entities,
        // prefixed so it is distinct from other message types.
        val businessKey = "inventory_changed_${reportRequest.idempotencyKey}"
        val result = OrderSyncBridge.dispatchBusinessMessage(
            type = BusinessMessageType.INVENTORY_CHANGED,
            body = payloadJson,
            businessKey = businessKey,
            expectedShopId = targetShopId,
            expectedShopToken = expectedShopToken,
            database = database
        )
        // A blank messageId means the message was not stored in the outbox, so no receipt is
        // returned.
        val persisted = result.messageId.isNotBlank()
        CoreLogger.i(
            TAG,
            "inventory changed message queued trigger=$trigger persisted=$persisted success=${result.successSns.size} failed=${result.failedSns.size}"
        )
        // 未持久化到 outbox 时没有回执。
        return if (persisted) InventoryLanOutboxReceipt(messageId = result.messageId, businessKey = businessKey) else null
    }

    // --------------------------
    // 库存锁定同步
    // --------------------------
    /**
     * 入队动作只冻结当前锁列表并投递到单通道队列，由后台协程顺序发送。
     */
    fun dispatchInventoryLockSnapshotAsync(
        trigger: String,
        ownerId: String,
        locks: List<GoodsInventoryLockRequest>,
        expectedShopToken: ShopDataScopeToken
    ) {
        // A blank owner would produce the business key inventory_lock_ with no owner, so the task
        // is dropped with a warning.
        if (ownerId.isBlank()) {
            CoreLogger.w(TAG, "inventory lock dispatch skipped trigger=$trigger reason=owner_blank")
            return
        }
        val task = InventoryLockDispatchTask(
            trigger = trigger,
            ownerId = ownerId,
            locks = freezeInventoryLockSnapshot(locks),
            expectedShopToken = expectedShopToken
        )
        // A failed enqueue is only logged; the caller is not told that the snapshot was not
        // queued.
        if (inventoryLockDispatchQueue.trySend(task).isFailure) {
            CoreLogger.w(
                TAG,
                "inventory lock dispatch enqueue failed trigger=$trigger owner=$ownerId",
            )
        }
    }

    suspend fun dispatchInventoryLockChanged(
        trigger: String,
        ownerId: String,
        expectedShopToken: ShopDataScopeToken? = null
    ): Result<Unit> {
        return withContext(Dispatchers.IO) {
            runCatching {
                // requireNotNull throws when there is neither an explicit nor a bound token, which
                // runCatching turns into a failed Result.
                val shopToken = requireNotNull(expectedShopToken ?: ShopDataScope.captureTokenOrNull())
                val locks = GoodsInventoryManager.loadOwnerLocks(ownerId, shopToken)
                // A successful Result means the snapshot was queued, not that the message was
                // sent.
                dispatchInventoryLockSnapshotAsync(trigger, ownerId, locks, shopToken)
            }
        }
    }

    /**
     * 按人员维度发送当前全量锁快照。
     */
    internal suspend fun dispatchInventoryLockSnapshot(task: InventoryLockDispatchTask) {
        // A token mismatch throws here, and the queue consumer logs it and moves on to the next
        // task.
        ShopDataScope.requireUnchanged(task.expectedShopToken)
        val payloadJson = JSON.toJSONString(
            GoodsInventoryLockSyncPayload(
                shopId = task.expectedShopToken.shopId,
                trigger = task.trigger,
                ownerId = task.ownerId,
                locks = task.locks
            )
        )
        val result = OrderSyncBridge.dispatchBusinessMessage(
            type = BusinessMessageType.INVENTORY_LOCK,
            body = payloadJson,
            businessKey = "inventory_lock_${task.ownerId}",
            expectedShopId = task.expectedShopToken.shopId,
            expectedShopToken = task.expectedShopToken
        )
        CoreLogger.i(
            TAG,
            "inventory lock message queued trigger=${task.trigger} owner=${task.ownerId} success=${result.successSns.size} failed=${result.failedSns.size}"
        )
    }

    /**
     * 按连续失败次数指数退避，封顶 [REPORT_RETRY_MAX_DELAY_MILLIS]。
     */
    internal fun inventoryReportRetryDelayMillis(consecutiveFailureCount: Int): Long {
        // Zero or negative counts throw IllegalArgumentException.
        require(consecutiveFailureCount > 0) { "连续失败次数必须大于 0" }
        // The shift is capped at 10 so large counts cannot overflow: 1 gives 500, 2 gives 1000, 3
        // gives 2000, and 4 gives 4000, capped to 2000.
        return ((1L shl (consecutiveFailureCount - 1).coerceAtMost(10)) * REPORT_RETRY_BASE_DELAY_MILLIS)
            .coerceAtMost(REPORT_RETRY_MAX_DELAY_MILLIS)
    }

    /**
     * Holds the frozen lock list and the token checked right before the snapshot is sent.
     */
    internal data class InventoryLockDispatchTask(
        val trigger: String,
        val ownerId: String,
        val locks: List<GoodsInventoryLockRequest>,
        val expectedShopToken: ShopDataScopeToken
    )

}
