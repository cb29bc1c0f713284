/*
 * Copies the shop database directly from the master POS, rebuilds local caches from it and then
 * marks the master snapshot as ready. The steps run in a fixed order. First it skips the work if a
 * matching completed copy is already recorded. Next it announces credentials if an initial import
 * is pending, clears the completion fields, and sends pending or archived handoff snapshots to the
 * master. It then runs the bootstrap exchange with retries and refreshes stores before completing
 * the receipt. The completion fields under masterCommunicationLock are shared state: they are
 * cleared before the copy and set only at its end.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.InitialDataImportStore
import com.selvero.xyxpos.core.data.order.FormerMasterPendingRecovery
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoffIdentity
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.recovery.BootstrapCopyScope
import com.selvero.xyxpos.sync.recovery.BootstrapSourceAuthority
import com.selvero.xyxpos.sync.recovery.DatabaseBootstrapExchange

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun OrderSyncTaskService.copyAuthoritativeDatabaseFromMaster(
    manager: MasterSlaveSyncManager,
    source: SyncPeer,
    masterSn: String,
    originalDatabase: CoreRoomDatabase,
    token: ShopDataScopeToken,
    request: DeviceControlRequestContext,
    authority: BootstrapSourceAuthority,
    copyScope: BootstrapCopyScope,
    force: Boolean,
    joinRunning: Boolean,
    running: Boolean,
) {
    // This check runs before any state changes. It is repeated after each suspending call, because
    // the request or source authority may no longer match once the coroutine resumes.
    validateMaster(request, authority)
    // A forced copy bypasses the "already completed" shortcut unless it joins a copy that is already running.
    val forced = force && (!joinRunning || !running)
    // Example: force=true, joinRunning=true and running=true give forced=false, so a joined copy
    // can still return early when a matching copy has already completed.
    if (!forced) {
        synchronized(masterCommunicationLock) {
            // A copy counts as done only if it covered this scope for this master, and that master
            // is still connected with its snapshot ready; any mismatch falls through to a new
            // copy.
            val completed =
                completedAuthoritativeCopyScope == copyScope &&
                    currentMasterCommunicationSn == masterSn &&
                    currentMasterCommunicationConnected &&
                    currentMasterSnapshotReady
            if (completed) return
        }
    }
    // Throws if the service has no application context yet.
    val appContext = requireNotNull(applicationContext)
    // While initial data import is pending for this shop, the master must first confirm the
    // credential announcement; a false answer makes check throw and ends the copy.
    if (InitialDataImportStore.pending(appContext, token.shopId)) {
        val announced =
            manager.announceBootstrapCredentials(source)
        check(announced) {
            "主 POS 未确认本次通信凭据声明 token=$token master=$source"
        }
        coroutineContext.ensureActive()
        validateMaster(request, authority)
    }
    // Clearing these under the lock means a copy that fails later leaves no completed record for
    // the early-return check to match.
    synchronized(masterCommunicationLock) {
        request.requireCurrent()
        currentMasterSnapshotReady = false
        completedAuthoritativeCopyScope = null
        completedAuthoritativeCopySession = null
    }
    CoreLogger.i("OrderSyncTaskService", "开始主 POS 权威数据库直传 master=$masterSn shopId=${token.shopId}")
    val database = originalDatabase
    // These three reads run on the IO dispatcher and decide whether handoff snapshots must be sent
    // to the master before the bootstrap exchange.
    val priorExport: JSONObject? =
        withContext(Dispatchers.IO) {
            MasterBusinessHandoff.priorExport(database, token)
        }
    val hasCommittedHandoff: Boolean =
        withContext(Dispatchers.IO) {
            MasterBusinessHandoff.hasPending(database, token)
        }
    val archivedHandoffs: List<*> =
        withContext(Dispatchers.IO) {
            MasterBusinessHandoff.archived(database, token)
        }
    if (hasCommittedHandoff || priorExport != null || archivedHandoffs.isNotEmpty()) {
        validateMaster(request, authority)
        // The validation is passed in as a callback here and to the later handoff calls, so those
        // calls can recheck the master while they work.
        MasterBusinessHandoff.reserve {
            validateMaster(request, authority)
        }
        // A fresh export is made only for a committed pending handoff or an earlier export; if
        // only archived handoffs exist, this is null.
        val freshSnapshotBody =
            if (hasCommittedHandoff || priorExport != null) {
                // The earlier export's transaction id is reused only when that export named this
                // same master as candidate. A different candidate or a missing id gets a new
                // random UUID.
                val exportTransactionId =
                    if (priorExport != null && priorExport.getString("candidateSn") == masterSn) {
                        priorExport.getString("transactionId") ?: UUID.randomUUID().toString()
                    } else {
                        UUID.randomUUID().toString()
                    }
                val exportIdentity =
                    MasterBusinessHandoffIdentity(token, exportTransactionId, masterSn)
                MasterBusinessHandoff.exportPending(database, exportIdentity) {
                    validateMaster(request, authority)
                }
            } else {
                null
            }
        val pendingSnapshots =
            withContext(Dispatchers.IO) {
                // The fresh export body, if any, is combined with the archived snapshots;
                // distinct() below drops exact duplicate strings so no snapshot is sent twice.
                MasterBusinessHandoff.archivedSnapshots(database, token, freshSnapshotBody)
            }
        pendingSnapshots.distinct().forEach { snapshot ->
            try {
                validateMaster(request, authority)
                // Each snapshot is stamped with the current master as candidateSn before it is
                // sent; the unstamped original is also passed to acknowledge.
                val snapshotJson =
                    JSON.parseObject(snapshot)
                        .fluentPut("candidateSn", masterSn)
                val snapshotWithCandidate = snapshotJson.toJSONString()
                val snapshotIdentity =
                    MasterBusinessHandoffIdentity(
                        token,
                        snapshotJson.getString("transactionId"),
                        masterSn,
                    )
                // The master's reply to the recovery request is handed to acknowledge together
                // with the stamped and original snapshot texts.
                val recovery =
                    requestDeviceControl(
                        masterSn,
                        "RECOVER_MASTER_PENDING",
                        org.json.JSONObject().put("snapshot", snapshotWithCandidate),
                        request,
                    )
                validateMaster(request, authority)
                FormerMasterPendingRecovery.acknowledge(
                    database,
                    snapshotWithCandidate,
                    recovery,
                    snapshotIdentity,
                    snapshot,
                ) {
                    validateMaster(request, authority)
                }
                // A non-empty failed array is only logged and does not stop the loop.
                if (recovery.getJSONArray("failed").length() > 0) {
                    CoreLogger.e("OrderSyncTaskService",
                        "旧主部分责任与新主数据存在真实冲突，原责任及冻结正文保留 token=$token master=$masterSn " +
                            "snapshot=$snapshotWithCandidate response=$recovery",
                    )
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine stops; any other failure is logged and
                // the loop moves on to the next snapshot.
                throw error
            } catch (error: Exception) {
                // If this validation throws, the exception leaves the catch block and ends the
                // whole copy, unlike the snapshot failure being tolerated here.
                validateMaster(request, authority)
                CoreLogger.e("OrderSyncTaskService",
                    "旧主原责任本轮未完成，保留原文等待下次同步，不阻断其它责任及权威副本 token=" +
                        "$token master=$masterSn snapshot=$snapshot",
                    error,
                )
            }
        }
    }
    var receipt: DatabaseBootstrapExchange.Receipt? = null
    // Up to three attempts, backing off 500 ms per attempt on retryable conflicts.
    for (attempt in 1..3) {
        validateMaster(request, authority)
        try {
            // Each attempt uses a new random id. The callbacks send control bodies for the current
            // request, validate the master, record an inbound heartbeat and update communication
            // state, and list the peer's connection addresses.
            receipt =
                DatabaseBootstrapExchange.request(
                    UUID.randomUUID().toString(),
                    source,
                    token,
                    { targetSn, body ->
                        request.requireCurrent()
                        sendDatabaseBootstrapControl(request = request, targetSn = targetSn, body = body)
                    },
                    { validateMaster(request, authority) },
                    {
                        validateMaster(request, authority)
                        deviceHeartbeatTracker.recordInbound(masterSn)
                        updateMasterCommunicationState(
                            DeviceControlRequestContext(manager, token) {
                                validateMaster(request, authority)
                            },
                            masterSn,
                            true,
                        )
                    },
                    {
                        manager.peerConnectionLocations(source).map { it.address }
                    },
                )
            break
        } catch (error: DatabaseBootstrapExchange.RetryableSnapshotException) {
            CoreLogger.e("OrderSyncTaskService", "主 POS 数据库直传遇到可恢复冲突 attempt=$attempt master=$masterSn shopId=${token.shopId}", error)
            // The third retryable failure is wrapped in IllegalStateException; other exception
            // types are not caught here and leave at once.
            if (attempt == 3) {
                throw IllegalStateException(
                    "主 POS 数据库直传重试已耗尽 attempts=$attempt shopId=${token.shopId} " + "master=$masterSn reason=${error.message}",
                    error,
                )
            }
            // Backoff grows linearly: 500 ms after attempt 1 and 1000 ms after attempt 2.
            delay(attempt * 500L)
        }
    }
    validateMaster(request, authority)
    // Once the exchange returns, dependent stores are invalidated and reloaded, and the cache is
    // rewarmed from CoreDatabaseManager.database rather than originalDatabase; listeners are then
    // notified.
    ADManagerUtil.invalidateAfterDatabaseImport(token)
    ShopOrderFlowSettingsStore.reload()
    val appDatabase = CoreDatabaseManager.database
    CoreCacheWarmupCoordinator.warmLocalBusinessSnapshot(appDatabase, true)
    OrderSyncBridge.notifyMasterDataImported()
    OrderSyncBridge.notifyRemoteOrderImported(
        committedShopId = token.shopId,
    )
    OrderApproveQueueManager.refreshImportedLocalSnapshot(token)
    validateMaster(request, authority)
    // receipt is non-null here because the loop either broke after assigning it or threw. It is
    // completed only after the caches are rebuilt, with validation on both sides.
    checkNotNull(receipt).complete()
    validateMaster(request, authority)
    // The scope and session are recorded under the lock. Readiness is set only if the same master
    // is still current and connected; otherwise the early-return check fails, and the next call
    // copies again.
    synchronized(masterCommunicationLock) {
        request.requireCurrent()
        completedAuthoritativeCopyScope = copyScope
        completedAuthoritativeCopySession = checkNotNull(receipt).session
        if (currentMasterCommunicationSn == masterSn && currentMasterCommunicationConnected) {
            currentMasterSnapshotReady = true
        }
    }
    CoreLogger.i("OrderSyncTaskService", "主 POS 权威数据库直传与缓存重建完成 master=$masterSn shopId=${token.shopId}")
}
