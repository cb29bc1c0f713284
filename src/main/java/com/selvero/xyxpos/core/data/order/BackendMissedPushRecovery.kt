/*
 * Catches up on order facts for a shop in the background, in case backend pushes were missed.
 * request cancels obsolete tasks, then launches a named task that waits for the startup
 * destination frame, runs recoverKnownOrders and records the (database, identity) pair as
 * completed. recoverKnownOrders collects three kinds of candidate order ids into one set and
 * refreshes each one from the backend. It counts per-order failures and throws at the end, so the
 * task fails and a later request retries. cancel stops all tasks and clears the completed marker.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.sync.IndependentRecoveryTasks
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

object BackendMissedPushRecovery {
    private const val TAG = "BackendMissedPushRecovery"

    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("BackendMissedPushRecovery")
    )
    private val tasks = IndependentRecoveryTasks(scope)
    /**
     * Holds the last (database, identity) pair whose recovery finished fully; null means the next
     * request always runs.
     */
    private val completed = AtomicReference<Pair<CoreRoomDatabase, BackendOrderRecoveryIdentity>?>(null)

    /**
     * 第一帧闸门和数据库操作都放在后台；调用点不等待。
     */
    fun request(database: CoreRoomDatabase, source: BackendOrderRecoverySource, reason: String) {
        // Runs before launching, so tasks tied to an obsolete identity are cancelled before new
        // work starts.
        tasks.cancelObsolete(source.identity, source::requireCurrent)
        val key = database to source.identity
        tasks.launch(
            name = database to "knownOrderFacts",
            identity = source.identity,
            validate = source::requireCurrent,
            failed = { _, failure ->
                CoreLogger.e(
                    TAG,
                    "补偿失败 source=${source.identity} reason=$reason，保留原数据，下次恢复重试",
                    failure,
                )
            },
        ) {
            val active = coroutineContext.let(source::forExecution)
            // A request with the same database and identity as the last completed run does
            // nothing, unless its reason ends with ":network_reconnected", which always forces a
            // rerun.
            if (reason.endsWith(":network_reconnected") || completed.get() != key) {
                // Clears the marker only if it still equals this key, so a rerun that fails leaves
                // no completion recorded.
                completed.get().let { if (it == key) completed.compareAndSet(it, null) }
                CoreFirstFrameGate.awaitStartupDestinationFrame()
                // Rechecked after the frame wait and after recovery, so a superseded source
                // neither recovers nor marks completion.
                active.requireCurrent()
                recoverKnownOrders(database, active)
                active.requireCurrent()
                completed.set(key)
            }
        }
    }

    fun cancel() {
        tasks.cancelAll()
        completed.set(null)
    }

    internal suspend fun recoverKnownOrders(
        database: CoreRoomDatabase,
        source: BackendOrderRecoverySource,
    ) = withContext(Dispatchers.IO) {
        source.requireCurrent()
        val shopId = source.identity.token.shopId
        // 待补查：已上报的未终态线上订单、被拒但会员支付已付的订单、缺少主单的扫码明细。
        val pendingIds = linkedSetOf<Long>()
        database.orderInfoDao().getByStatuses(listOf("INIT", "PAY"), shopId)
            .filter { it.orderMode != "OFFLINE" }
            .filter { it.reported }
            .mapNotNullTo(pendingIds) { it.id }
        database.query(
            "SELECT DISTINCT p.order_id FROM order_payment p JOIN order_info o ON o.id=p.order_id AND o.dept_id=p.dept_id WHERE p.dept_id=? AND o.order_status='REFUSE' AND p.pay_type='MEMBER_PAY' AND p.pay_status='PAID'",
            arrayOf(shopId),
        ).use { rows ->
            while (rows.moveToNext()) {
                val orderId = rows.getLong(0)
                // A rejected member-paid order becomes a candidate only while its refund still
                // needs recovery.
                if (H5RejectedOrderRefundRecovery.needsRecovery(database, orderId, shopId)) {
                    pendingIds += orderId
                }
            }
        }
        // Finds scan detail rows with a blank source_sn whose main order row is missing for this
        // shop.
        database.query(
            "SELECT DISTINCT d.order_id FROM order_info_detail d WHERE d.dept_id=? AND d.order_id>0 AND d.source='SCAN' AND (d.source_sn IS NULL OR TRIM(d.source_sn)='') AND NOT EXISTS (SELECT 1 FROM order_info p WHERE p.id=d.order_id AND p.dept_id=d.dept_id)",
            arrayOf(shopId),
        ).use { rows ->
            while (rows.moveToNext()) {
                pendingIds += rows.getLong(0)
            }
        }
        source.requireCurrent()
        var failureCount = 0
        pendingIds.forEach { orderId ->
            source.requireCurrent()
            try {
                val projection = when {
                    // Orders with no local main record are rebuilt from the backend. Rejected
                    // member-paid orders get refund reconciliation, reported as unchanged. All
                    // other orders are refreshed.
                    database.orderInfoDao().getByIdForShop(orderId, shopId) == null ->
                        OrderApproveQueueManager.recoverKnownBackendOrder(database, orderId, source)
                            .projection
                    H5RejectedOrderRefundRecovery.needsRecovery(database, orderId, shopId) -> {
                        H5RejectedOrderRefundRecovery.recover(database, orderId, source)
                        BackendOrderProjectionResult.unchanged("REJECTED_MEMBER_REFUND_RECONCILED")
                    }
                    else -> OrderApproveQueueManager.refreshKnownOrderFromBackend(database, orderId, source)
                }
                // Only APPLIED or UNCHANGED count as success; any other disposition throws and is
                // counted as a failure below.
                check(
                    projection.disposition == BackendOrderProjectionDisposition.APPLIED ||
                        projection.disposition == BackendOrderProjectionDisposition.UNCHANGED,
                ) {
                    "订单事实未补齐 orderId=$orderId result=$projection"
                }
                CoreLogger.i(TAG, "已知订单补查 orderId=$orderId source=${source.identity} result=$projection")
                // An order the backend still reports as open is handed to approved-order recovery.
                if (projection.code == "BACKEND_ORDER_STILL_OPEN") {
                    H5ApprovedOrderRecovery.request(
                        database,
                        orderId,
                        source.identity.token,
                        source,
                    )
                }
            } catch (failure: CancellationException) {
                // Rethrown so cancellation stops the loop instead of being counted as a per-order
                // failure.
                throw failure
            } catch (failure: Exception) {
                // 单笔失败只计数并继续，结束后整体失败以便下次重试。
                failureCount += 1
                CoreLogger.e(TAG, "单笔补查失败 orderId=$orderId source=${source.identity}，继续其它订单", failure)
            }
        }
        // Throwing here fails the task, so completed is never set and the failed callback logs it.
        if (failureCount != 0) {
            error("已知订单补查未全部完成 shopId=$shopId count=${pendingIds.size} failures=$failureCount")
        }
    }
}
