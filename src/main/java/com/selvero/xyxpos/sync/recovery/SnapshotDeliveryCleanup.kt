/*
 * Hands a snapshot's captured events to a background task that, for each event, reloads its
 * outgoing ledger record and marks snapshot delivery complete for each target peer. The nested
 * validate closure checks the shop binding, then the origin, then the authority. It is passed to
 * the launcher, run before each event, passed into each completion call, and run again after a
 * logged failure. A failing event is logged and skipped, while cancellation is rethrown.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.IndependentRecoveryTasks
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import com.selvero.xyxpos.core.log.CoreLogger

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive

/**
 * 快照覆盖投递的收尾任务：在后台逐条完成已捕获事件对各目标的投递记录。
 */
internal object SnapshotDeliveryCleanup {
    /**
     * 独立恢复任务，运行在 SupervisorJob + IO 上，未捕获异常交给统一处理器。
     */
    private val tasks = IndependentRecoveryTasks(
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("SnapshotDeliveryCleanup")),
    )

    /**
     * 把已应用快照对本地事件的覆盖投递收尾交给后台任务。
     *
     * 每条事件处理前、每次完成投递时以及失败记录后，都会重新校验 shop 绑定、[validateOrigin] 与当前 [authority]。
     */
    fun schedule(
        database: CoreRoomDatabase,
        peer: String,
        token: ShopDataScopeToken,
        captured: List<SnapshotCoveredEvent>,
        session: String,
        authority: String?,
        validateOrigin: () -> Unit,
        targets: (SnapshotCoveredEvent) -> List<String>,
    ) {
        // An empty list launches no task.
        if (captured.isEmpty()) return
        // toList copies the list, so the background loop walks a fixed set of events even if the
        // caller changes its list later.
        val events = captured.toList()
        val identity = Identity(database, token, peer, session, authority)

        fun validate() {
            ShopDataScope.requirePublishedBinding(token)
            validateOrigin()
            check(ReplicaSnapshotDelivery.isCurrentAuthority(authority)) {
                "快照收尾权威已变化 identity=$identity events=$events"
            }
        }

        tasks.launch(
            "snapshotCleanup:$peer",
            identity,
            ::validate,
            { step, cause ->
                CoreLogger.e(
                    "ReplicaSnapshot",
                    "快照收尾退出 step=$step identity=$identity events=$events，保留未完成责任",
                    cause,
                )
            },
        ) {
            // The launched coroutine's context is captured so the nested check can test
            // cancellation even when completeSnapshotPeerDelivery invokes it.
            val launchContext = coroutineContext

            fun validateExecution() {
                launchContext.ensureActive()
                validate()
            }

            // This loop variable shadows the captured parameter.
            for (captured in events) {
                validateExecution()
                var event: SyncOutboxEntity? = null
                try {
                    event = SyncEventLedger.outgoing(database, token, captured.eventId, token.shopId)
                    // A missing record or one that no longer matches is skipped without logging.
                    if (event != null && captured.matches(event)) {
                        for (target in targets(captured)) {
                            SyncEventLedger.completeSnapshotPeerDelivery(
                                database,
                                event,
                                target,
                                token,
                                ::validateExecution,
                            )
                        }
                    }
                } catch (cause: CancellationException) {
                    // Cancellation is rethrown so it is not logged as a failure and the loop
                    // stops.
                    throw cause
                } catch (cause: Exception) {
                    CoreLogger.e(
                        "ReplicaSnapshot",
                        "全库覆盖投递收尾失败 identity=$identity captured=$captured event=$event，保留原责任",
                        cause,
                    )
                    // If the task is cancelled or validation fails here, the exception escapes the
                    // catch, and the remaining events are not processed.
                    validateExecution()
                }
            }
        }
    }

    /**
     * As a data class, its generated toString puts all five values into the log and check
     * messages.
     */
    private data class Identity(
        val database: CoreRoomDatabase,
        val token: ShopDataScopeToken,
        val peer: String,
        val session: String,
        val authority: String?,
    )
}
