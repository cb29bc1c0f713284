/*
 * Runs background checks of unsettled orders against the backend for the serving master account,
 * on a supervised IO scope. A request passes through `requestServingRecovery`, which checks the
 * shop scope and local mutation authority and captures a recovery source. It then starts three
 * things against one host database: a pending-desk scan, missed-push recovery, and the open-order
 * replay. The replay calls `recoverOnce`, which fetches the backend's in-progress list, keeps the
 * valid non-terminal ids for this shop, and checks each one. Tasks share `recoveryTasks` and the
 * `recoveredStartupSource` marker, and both are cleared when the serving role is lost.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.IndependentRecoveryTasks
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.network.awaitNetworkText
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive

/** 由主账号作用域负责未结算订单的后台状态补查。 */
object BackendOpenOrderRecoveryCoordinator {
    private const val TAG = "BackendOrderRecovery"
    /**
     * SupervisorJob keeps one failed recovery task from cancelling its siblings, and uncaught
     * failures reach the named handler instead of crashing.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("BackendOpenOrderRecoveryCoordinator")
    )
    private val recoveryTasks = IndependentRecoveryTasks(scope)
    /**
     * Holds the (database, identity) pair whose startup replay finished completely; it is compared
     * by equality, so a new database or a new identity both count as not yet recovered.
     */
    private val recoveredStartupSource = AtomicReference<Pair<CoreRoomDatabase, BackendOrderRecoveryIdentity>?>()

    /** 入口只发起协程，主线程不承受网络或数据库恢复成本。 */
    fun requestServingRecovery(reason: String, expectedScope: ShopDataScopeToken) {
        // A caller holding a stale scope token is ignored silently, and nothing is captured or
        // launched.
        if (ShopDataScope.captureTokenOrNull() != expectedScope) return
        if (
            OrderSyncBridge.resolveOrderMutationAuthority(expectedScope) !=
            OrderMutationAuthorityMode.LOCAL_AUTHORITY
        ) {
            return
        }
        val source = try {
            OrderSyncBridge.captureBackendOrderRecoverySource(expectedScope).also {
                // Runs before any of the launches below, with the freshly captured identity and
                // its `requireCurrent` check.
                recoveryTasks.cancelObsolete(it.identity, it::requireCurrent)
            }
        } catch (failure: CancellationException) {
            logSyncFailure(
                TAG,
                "未结订单原来源已经失效",
                "scope=$expectedScope reason=$reason",
                failure
            )
            return
        } catch (failure: Exception) {
            CoreLogger.e(TAG, "未结订单原来源不可用 scope=$expectedScope reason=$reason", failure)
            return
        }
        // The database is fetched once, so the desk scan, the missed-push recovery and the replay
        // all write to the same instance.
        val hostDatabase = CoreDatabaseManager.getDatabase()
        requestPendingDeskSettlements(hostDatabase, source)
        BackendMissedPushRecovery.request(hostDatabase, source = source, reason = reason)
        // The task name pairs the database with a fixed label, while the per-order and per-record
        // tasks use names that carry their ids.
        recoveryTasks.launch(
            name = hostDatabase to "backendOrders",
            identity = source.identity,
            validate = source::requireCurrent,
            failed = { _, failure ->
                CoreLogger.e(
                    TAG,
                    "未结订单独立恢复失败 source=${source.identity} reason=$reason",
                    failure
                )
            }
        ) {
            recoverForServingMaster(hostDatabase, reason, source)
        }
    }

    /** 主账号角色失效会停止所有同作用域恢复任务。 */
    fun onServingRoleChanged(serving: Boolean) {
        // Gaining the role starts nothing here; only losing it stops the work.
        if (serving) return
        recoveryTasks.cancelAll()
        BackendMissedPushRecovery.cancel()
        H5AutomaticApprovalCoordinator.cancelAll()
        H5ApprovedOrderRecovery.cancel()
        H5RejectedOrderRefundRecovery.cancel()
        // Clearing the marker means the next serving request replays again, even for the same
        // database and identity.
        recoveredStartupSource.set(null)
    }

    /** 执行可能多次触发的事件补查；成功后才确认首轮启动恢复。 */
    internal suspend fun recoverForServingMaster(
        hostDatabase: CoreRoomDatabase,
        reason: String,
        originalSource: BackendOrderRecoverySource
    ) {
        // A queued old generation must not consume the new generation's
        // startup-once marker or publish backend facts into the new database.
        val currentSource = sourceForCurrentRecovery(originalSource)
        currentSource.requireCurrent()
        // For example, a reason of "boot" is a startup replay, while "socket:network_reconnected"
        // forces a replay even after a completed startup.
        val networkRecovered = reason.endsWith(":network_reconnected")
        val sourceKey = hostDatabase to currentSource.identity
        // A repeated startup request for an already recovered (database, identity) pair returns
        // before any network call.
        if (!networkRecovered && recoveredStartupSource.get() == sourceKey) return
        // A reconnect clears the startup marker so the replay runs again.
        val previousKey = recoveredStartupSource.get()
        // This is only reached on reconnect when the keys match, because a matching startup
        // request has already returned. `compareAndSet` leaves alone a marker that another run
        // changed in the meantime.
        if (previousKey == sourceKey) {
            recoveredStartupSource.compareAndSet(previousKey, null)
        }
        // `recoverOnce` returns false when any order was incomplete or failed; the marker then
        // stays unset, so a later startup request retries.
        val recovered = try {
            recoverOnce(
                hostDatabase = hostDatabase,
                source = currentSource,
                reason = reason
            )
        } catch (failure: CancellationException) {
            logSyncFailure(
                TAG,
                "未结订单原恢复退出",
                "source=${currentSource.identity} reason=$reason",
                failure
            )
            // Rethrown so that cancellation still reaches the task runner after logging.
            throw failure
        } catch (failure: Exception) {
            CoreLogger.e(TAG, "事件触发订单补查失败 source=${currentSource.identity} reason=$reason", failure)
            // An ordinary failure, such as a network error or a missing `data` field, is logged
            // and leaves the marker unset.
            return
        }
        // Keep the entire startup marker under the source generation. If the
        // host scope advances meanwhile, no old generation may mark
        // "this boot" as recovered.
        try {
            if (recovered) {
                coroutineContext.ensureActive()
                // The marker write runs inside `withUnchanged` for the source's token, and
                // `requireCurrent` is checked again inside it.
                ShopDataScope.withUnchanged(currentSource.identity.token) {
                    currentSource.requireCurrent()
                    recoveredStartupSource.set(sourceKey)
                }
            }
        } catch (failure: CancellationException) {
            logSyncFailure(
                TAG,
                "未结订单原恢复退出",
                "source=${currentSource.identity} reason=$reason",
                failure
            )
            throw failure
        } catch (failure: Exception) {
            CoreLogger.e(TAG, "事件触发订单补查失败 source=${currentSource.identity} reason=$reason", failure)
        }
    }

    /** 并发回填必须限定在主账号端授予的原同门店来源内。 */
    fun request(
        hostDatabase: CoreRoomDatabase,
        orderId: Long,
        source: BackendOrderRecoverySource
    ) {
        // Each order runs under its own task key.
        try {
            // If the source is no longer valid, nothing is launched for this order.
            recoveryTasks.cancelObsolete(source.identity, source::requireCurrent)
        } catch (failure: Exception) {
            logSyncFailure(
                TAG,
                "订单冲突原补查来源失效",
                "orderId=$orderId source=${source.identity}",
                failure
            )
            return
        }
        // Including the order id in the name gives each order its own task.
        recoveryTasks.launch(
            name = hostDatabase to ("backendClosedOrder" to orderId),
            identity = source.identity,
            validate = source::requireCurrent,
            failed = { _, failure ->
                logSyncFailure(
                    TAG,
                    "订单冲突后补查失败",
                    "orderId=$orderId source=${source.identity}",
                    failure
                )
            }
        ) {
            val currentSource = sourceForCurrentRecovery(source)
            try {
                // Waits for the startup destination frame before any backend call, then rechecks
                // that the source is still current.
                CoreFirstFrameGate.awaitStartupDestinationFrame()
                currentSource.requireCurrent()
                val result = OrderApproveQueueManager.refreshClosedOrderFromBackend(
                    hostDatabase,
                    orderId,
                    currentSource,
                    knownBackendOrder = true
                )
                CoreLogger.i(
                    TAG,
                    "订单冲突后补查结束 orderId=$orderId source=${source.identity} result=$result"
                )
            } catch (failure: CancellationException) {
                logSyncFailure(
                    TAG,
                    "订单冲突原补查退出",
                    "orderId=$orderId source=${source.identity}",
                    failure
                )
                // Only cancellation is caught here; any other failure goes to the launch's
                // `failed` callback.
                throw failure
            }
        }
    }

    /** 待清台或已结束台位上仍未结算的线上订单，逐单登记后台补查。 */
    fun requestPendingDeskSettlements(
        hostDatabase: CoreRoomDatabase,
        source: BackendOrderRecoverySource,
        recordId: Long? = null
    ) {
        // A null `recordId` means a full scan, and that full scan has its own task name.
        recoveryTasks.launch(
            name = hostDatabase to ("pendingDeskSettlements" to recordId),
            identity = source.identity,
            validate = source::requireCurrent,
            failed = { _, failure ->
                logSyncFailure(
                    TAG,
                    "待清台订单独立补查失败",
                    "recordId=$recordId source=${source.identity}",
                    failure
                )
            }
        ) {
            val currentSource = sourceForCurrentRecovery(source)
            currentSource.requireCurrent()
            // The shop id comes from the source token and filters both the desk rows and the order
            // rows.
            val deptId = source.identity.token.shopId
            val records = if (recordId != null) {
                listOfNotNull(hostDatabase.deskRecordDao().getById(recordId, deptId))
            } else {
                // This selects distinct desk records that still have ONLINE orders in INIT or PAY,
                // where the desk is waiting to be cleaned or has status 0.
                hostDatabase.query(
                    "SELECT DISTINCT r.id FROM desk_record r JOIN order_info o ON o.desk_record_id=r.id " +
                        "WHERE r.deptId=? AND o.dept_id=? AND o.order_status IN ('INIT','PAY') " +
                        "AND o.order_mode='ONLINE' AND (r.deskFlowStatus='TO_BE_CLEANED' OR r.status=0)",
                    arrayOf(deptId, deptId)
                ).use { cursor ->
                    buildList {
                        // Each id is reloaded through the DAO, and rows that return null are
                        // skipped.
                        while (cursor.moveToNext()) {
                            hostDatabase.deskRecordDao()
                                .getById(cursor.getLong(0), deptId)
                                ?.let(::add)
                        }
                    }
                }
            }
            records.forEach { record ->
                currentSource.requireCurrent()
                // The single-record path is not filtered by the query, so the desk state is
                // checked here: a record that is neither TO_BE_CLEANED nor `status == false` is
                // skipped.
                if (record.deskFlowStatus != "TO_BE_CLEANED" && record.status != false) return@forEach
                try {
                    // Each matching order goes through `request`, which checks the source again
                    // and runs its own per-order task. The original source is passed, not the
                    // execution-bound one.
                    hostDatabase.orderInfoDao().getByDeskRecordId(requireNotNull(record.id), deptId)
                        .filter {
                            it.orderMode != "OFFLINE" &&
                                it.orderStatus in setOf("INIT", "PAY")
                        }
                        .forEach { local -> request(hostDatabase, requireNotNull(local.id), source) }
                } catch (failure: CancellationException) {
                    // Other failures are logged for this record only, and the loop goes on to the
                    // next record.
                    throw failure
                } catch (failure: Exception) {
                    logSyncFailure(
                        TAG,
                        "开台订单补查登记失败",
                        "record=$record source=${source.identity}",
                        failure
                    )
                }
            }
        }
    }

    /** 网络重连和显式启动共用同一提交点；只有全部成功才返回 true。 */
    private suspend fun recoverOnce(
        hostDatabase: CoreRoomDatabase,
        source: BackendOrderRecoverySource,
        reason: String
    ): Boolean {
        val sourceScope = source.identity.token
        CoreFirstFrameGate.awaitStartupDestinationFrame()
        coroutineContext.ensureActive()
        source.requireCurrent()
        // The source is checked before and after the fetch, so a source that went stale during the
        // request never has its response parsed.
        val body = awaitNetworkText(
            CoreNetwork.createService(
                OrderDetailAuditApiService::class.java,
                CoreNetwork.currentBaseUrl()
            ).fetchInProgressOrders()
        )
        source.requireCurrent()
        // A missing `data` array throws. The exception reaches the catch in
        // `recoverForServingMaster`, which logs it and returns without setting the marker.
        val rows = CoreResponseBodyParser.requireSuccess(body).body.getJSONArray("data")
            ?: throw IllegalArgumentException("未结算订单列表缺少 data")
        // A linked set drops duplicate ids and keeps backend order; for example, rows with ids 5,
        // 7, 5 give {5, 7}.
        val orderIds = linkedSetOf<Long>()
        // Each row is validated on its own. A bad row is logged and skipped, and it does not mark
        // the run as incomplete.
        repeat(rows.size) { index ->
            try {
                val row = requireNotNull(rows.getJSONObject(index))
                // A row belonging to another shop fails this check and is skipped like any other
                // invalid row.
                require(row.getLong("deptId") == sourceScope.shopId) {
                    "未结算订单不属于当前店铺 row=$row"
                }
                val orderId = requireNotNull(row.getLong("id"))
                require(orderId > 0)
                // 终态订单不参与补查。
                if (!OrderLifecycleStatus.requireFromStorageValue(row.getString("orderStatus")).isTerminal()) {
                    orderIds.add(orderId)
                }
            } catch (failure: Exception) {
                CoreLogger.e(
                    TAG,
                    "未结算列表记录无效 shopId=${sourceScope.shopId} row=${rows.get(index)}",
                    failure
                )
            }
        }
        // Starts as true and becomes false on any incomplete result or per-order failure; this
        // value is what `recoverOnce` returns.
        var outcomesComplete = true
        recoverBackendOpenOrdersOnce(
            orderIds = orderIds,
            validate = { source.requireCurrent() },
            recover = { orderId ->
                source.requireCurrent()
                val result = OrderApproveQueueManager.recoverKnownBackendOrder(
                    database = hostDatabase,
                    orderId = orderId,
                    recoverySource = source
                )
                CoreLogger.i(
                    TAG,
                    "后台状态核对 shopId=${sourceScope.shopId} reason=$reason orderId=$orderId " +
                        "disposition=${result.projection.disposition} code=${result.projection.code} " +
                        "pendingApprovalsRecovered=${result.pendingApprovalsRecovered}"
                )
                if (!result.isComplete) {
                    outcomesComplete = false
                }
            },
            failed = { orderId, error ->
                outcomesComplete = false
                CoreLogger.e(
                    TAG,
                    "后台状态核对失败 shopId=${sourceScope.shopId} orderId=$orderId",
                    error
                )
            }
        )
        // A final check, so a source that went stale during the loop throws instead of returning
        // true.
        source.requireCurrent()
        CoreLogger.i(
            TAG,
            "事件触发订单补查结束 source=${source.identity} reason=$reason count=${orderIds.size} " +
                "completed=$outcomesComplete"
        )
        return outcomesComplete
    }

    /** 让同级恢复域只跟随主账号当前执行来源。 */
    internal suspend fun sourceForCurrentRecovery(
        original: BackendOrderRecoverySource
    ): BackendOrderRecoverySource = original.forExecution(coroutineContext)
}
