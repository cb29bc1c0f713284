/*
 * Runs a periodic sweep, only for shops whose order mutation authority is LOCAL_AUTHORITY, that
 * asks the backend to refresh closed state for reported, non-offline orders still in an unsettled
 * status. start captures the database and a backend recovery source, then launches one recovery
 * task that waits for the startup frame gate and runs runScheduled. runScheduled calls runOnce,
 * then sleeps the interval between passes. runOnce re-reads each candidate and calls
 * refreshClosedOrderFromBackend. source.requireCurrent is checked between steps so that work on a
 * stale source stops; stop cancels the launched tasks.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.IndependentRecoveryTasks
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreTimeManager

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal object OrderTerminalStateSweep {
    private const val TAG = "OrderTerminalSweep"
    /**
     * 8 × 60 × 60 × 1000 = 28,800,000 ms, eight hours between passes.
     */
    internal const val INTERVAL_MILLIS: Long = 8 * 60 * 60 * 1_000L
    /**
     * 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, the age limit applied only to take-out and
     * no-table orders.
     */
    private const val QUICK_ORDER_MAX_AGE_MILLIS: Long = 2 * 24 * 60 * 60 * 1_000L
    /**
     * SupervisorJob keeps one failed child from cancelling the other tasks in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler(TAG))
    private val tasks = IndependentRecoveryTasks(scope)

    fun start(token: ShopDataScopeToken) {
        try {
            if (OrderSyncBridge.resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) return
            val database = CoreDatabaseManager.getDatabase()
            val source = OrderSyncBridge.captureBackendOrderRecoverySource(token)
            // The task identity pairs the database with the source identity, and requireCurrent is
            // passed as its validator.
            tasks.launch(
                name = "terminalSweep",
                identity = database to source.identity,
                validate = source::requireCurrent,
                failed = { _, error ->
                    CoreLogger.e(
                        TAG,
                        "定时终态检查退出 source=${source.identity}",
                        error
                    )
                },
            ) {
                CoreFirstFrameGate.awaitStartupDestinationFrame()
                runScheduled(database = database, source = source)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            CoreLogger.e(
                TAG,
                "定时终态检查未启动 token=" + token,
                cause
            )
        }
    }

    fun stop() {
        tasks.cancelAll()
    }

    internal suspend fun runScheduled(
        database: CoreRoomDatabase,
        source: BackendOrderRecoverySource,
        waitForNext: suspend (Long) -> Unit = { delay(it) },
    ) {
        // The first pass runs at once, and the wait comes after it; a requireCurrent failure sits
        // outside the try and ends the loop.
        while (coroutineContext.isActive) {
            source.requireCurrent()
            try {
                runOnce(
                    database = database,
                    original = source,
                )
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                CoreLogger.e(
                    TAG,
                    "本轮终态检查失败 source=${source.identity}",
                    cause
                )
            }
            source.requireCurrent()
            // waitForNext is a parameter that defaults to delay, so the interval wait can be
            // replaced.
            waitForNext(INTERVAL_MILLIS)
        }
    }

    internal fun shouldCheck(order: OrderInfoEntity, nowMillis: Long): Boolean {
        // Unreported orders, OFFLINE orders and any status outside the unsettled set are never
        // checked.
        if (!order.reported || order.orderMode == "OFFLINE" || order.orderStatus !in OrderLifecycleStatus.unsettledStorageValues) return false
        if (order.orderType != OrderType.TAKE_OUT.apiValue && order.orderType != OrderType.NO_TABLE_IN.apiValue) return true
        // For a take-out order created three days ago, the age check fails and the order is
        // skipped. A createTime that fails to parse yields null, so the order is still checked.
        return CoreTimeManager.parseStorageDateTimeMillis(order.createTime)
            ?.let { it >= nowMillis - QUICK_ORDER_MAX_AGE_MILLIS }
            ?: true
    }

    internal suspend fun runOnce(
        database: CoreRoomDatabase,
        original: BackendOrderRecoverySource,
        nowMillis: Long = System.currentTimeMillis(),
    ) = withContext(Dispatchers.IO) {
        original.requireCurrent()
        val token = original.identity.token
        // The status and shop filter runs in the query, and the remaining shouldCheck rules run in
        // memory.
        val scopedOrders = database.orderInfoDao()
            .getByStatuses(
                orderStatuses = OrderLifecycleStatus.unsettledStorageValues,
                shopId = token.shopId,
            )
            .filter { shouldCheck(it, nowMillis) }
        val orderIds = scopedOrders.mapNotNull { it.id }

        original.requireCurrent()
        // With ten ids the batches are 4, 4 and 2. Each coroutineScope waits for its whole batch
        // before the next batch starts, so at most four refreshes run at once.
        orderIds.chunked(4).forEach { batch ->
            coroutineScope {
                val jobs = batch.map { orderId ->
                    async {
                        try {
                            withTimeout(5_000) {
                                val source = original.forExecution(coroutineContext)
                                source.requireCurrent()
                                // The order is re-read because it may have changed or vanished
                                // since the list query; a missing row or one that no longer
                                // qualifies is skipped.
                                val order = database.orderInfoDao()
                                    .getByIdForShop(orderId, token.shopId)
                                    ?: return@withTimeout
                                if (!shouldCheck(order, nowMillis)) return@withTimeout
                                val result =
                                    OrderApproveQueueManager.refreshClosedOrderFromBackend(
                                        database = database,
                                        orderId = orderId,
                                        recoverySource = source,
                                    )
                                CoreLogger.i(
                                    TAG,
                                    "终态检查结束 orderId=$orderId token=$token result=$result",
                                )
                            }
                        } catch (ce: TimeoutCancellationException) {
                            coroutineContext.ensureActive()
                            CoreLogger.e(
                                tag = TAG,
                                message = "终态检查超时 orderId=$orderId token=$token",
                                throwable = ce,
                            )
                        } catch (ce: CancellationException) {
                            throw ce
                        } catch (e: Exception) {
                            CoreLogger.e(
                                tag = TAG,
                                message = "终态检查失败 orderId=$orderId token=$token",
                                throwable = e,
                            )
                        }
                    }
                }
                // Every per-order failure is caught inside async, so one order cannot cancel its
                // batch mates.
                jobs.awaitAll()
            }
        }
        original.requireCurrent()

        // count is the number of candidates found, not the number refreshed successfully.
        CoreLogger.i(
            TAG,
            "本轮终态检查结束 token=$token count=${orderIds.size}"
        )
    }
}
