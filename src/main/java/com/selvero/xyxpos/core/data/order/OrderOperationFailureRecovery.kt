/*
 * Runs a background check after an order operation fails and shows a warning when the order's
 * latest terminal status has already been saved locally. capture checks the shop binding and
 * obtains a refresh source up front, then returns a callback. Calling that callback with the
 * failure launches a task on a shared IO scope. The task re-checks the binding and the source
 * before and after the remote call, and again on the main thread. Task failures go to logFailure
 * along with the original error.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.IndependentRecoveryTasks
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive

/**
 * 订单操作失败后，在后台补查订单的最新终态；终态已刷新时提醒用户，补查失败时只记录日志。
 */
internal object OrderOperationFailureRecovery {
    /**
     * SupervisorJob stops one failed recovery task from cancelling the scope or its sibling tasks.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler(TAG),
    )
    private val tasks = IndependentRecoveryTasks(scope)

    /**
     * 在调用时捕获补查通道，返回的回调在操作失败时发起后台补查。
     */
    fun capture(
        database: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken,
        operation: String,
        paymentId: Long? = null,
    ): (Throwable) -> Unit {
        // Binding or channel errors are kept in a Result instead of being thrown, so capture
        // itself does not fail here; they resurface at getOrThrow inside the task.
        val captured = runCatching {
            ShopDataScope.requirePublishedBinding(token)
            checkNotNull(OrderRecoveryCommands.captureTerminalRefresh) {
                "订单终态补查通道尚未初始化"
            }(database, token)
        }
        return { originalFailure ->
            request(database, orderId, token, operation, originalFailure, captured, paymentId)
        }
    }

    private fun request(
        database: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken,
        operation: String,
        originalFailure: Throwable,
        captured: Result<OrderTerminalRefreshSource>,
        paymentId: Long?,
    ) {
        // && binds tighter than ||, so this returns when there is no positive orderId and no
        // paymentId, or when the original failure was a cancellation.
        if (orderId <= 0L && paymentId == null || originalFailure is CancellationException) return
        val identity = Identity(database, token, orderId, paymentId)
        // Uses the captured source's identity when capture succeeded, otherwise the local
        // Identity.
        tasks.launch(
            name = identity,
            identity = captured.getOrNull()?.identity ?: identity,
            validate = { ShopDataScope.requirePublishedBinding(token) },
            failed = { _, failure ->
                logFailure(orderId, token, operation, originalFailure, failure, paymentId)
            },
        ) {
            try {
                withTimeout(RECOVERY_TIMEOUT_MS) {
                    ShopDataScope.requirePublishedBinding(token)
                    // A positive orderId is used as is. With orderId 0 and paymentId 7, the task
                    // uses payment 7's orderId unless its paySource is RECHARGE. A missing payment
                    // or order ends the task quietly.
                    val recoveryOrderId = orderId.takeIf { it > 0L } ?: paymentId?.let { id ->
                        database.orderPaymentDao().getById(id, token.shopId)
                            ?.takeIf { it.paySource != "RECHARGE" }
                            ?.orderId
                    } ?: return@withTimeout
                    val localOrder = database.orderInfoDao()
                        .getByIdForShop(recoveryOrderId, token.shopId)
                        ?: return@withTimeout
                    // 离线单没有云端订单可补查；已确认上报的订单才允许发请求恢复终态。
                    if (localOrder.orderMode == "OFFLINE" || !localOrder.reported) {
                        return@withTimeout
                    }
                    val previousStatus = localOrder.orderStatus
                    // Rethrows any capture error, but only once an online, reported order has been
                    // found.
                    val source = captured.getOrThrow()
                    source.requireCurrent()
                    // 只有补查前后仍是同一执行期才允许刷新展示。
                    val remoteStatus = source.refresh(recoveryOrderId) ?: return@withTimeout
                    coroutineContext.ensureActive()
                    ShopDataScope.requirePublishedBinding(token)
                    source.requireCurrent()
                    // Non-terminal results, and statuses unchanged since the first read, need no
                    // notice.
                    if (!remoteStatus.isTerminal() || remoteStatus.storageValue == previousStatus) {
                        return@withTimeout
                    }
                    val currentStatus = database.orderInfoDao()
                        .getByIdForShop(recoveryOrderId, token.shopId)
                        ?.orderStatus
                    // A VOID result also counts as saved when the order row is gone and
                    // OrderVoidStore reports it deleted.
                    val isAlreadyPublished =
                        currentStatus == remoteStatus.storageValue ||
                            remoteStatus == OrderLifecycleStatus.VOID &&
                            currentStatus == null &&
                            OrderVoidStore.isDeleted(database, token.shopId, recoveryOrderId)
                    // A mismatch throws IllegalStateException, so no notice is shown for an
                    // unsaved status.
                    check(isAlreadyPublished) {
                        "后台终态尚未保存 orderId=$recoveryOrderId expected=$remoteStatus actual=$currentStatus"
                    }
                    CoreLogger.i(
                        TAG,
                        "订单操作失败后终态已刷新 orderId=$recoveryOrderId token=$token " +
                            "operation=$operation before=$previousStatus after=$remoteStatus",
                    )
                    withContext(Dispatchers.Main) {
                        // 发布前再次确认原始设备执行期仍有效。
                        ShopDataScope.requirePublishedBinding(token)
                        source.requireCurrent()
                        CoreProminentNoticeManager.showWarning(
                            CoreDatabaseManager.applicationContext
                                .getString(R.string.core_order_terminal_state_refreshed),
                        )
                    }
                }
            } catch (timeout: TimeoutCancellationException) {
                // 协程已被取消时直接抛出取消，不把它当作补查超时。
                coroutineContext.ensureActive()
                throw IOException(
                    "订单终态补查超时 orderId=$orderId paymentId=$paymentId token=$token " +
                        "operation=$operation",
                    timeout,
                )
            }
        }
    }

    private fun logFailure(
        orderId: Long,
        token: ShopDataScopeToken,
        operation: String,
        originalFailure: Throwable,
        failure: Exception,
        paymentId: Long?,
    ) {
        CoreLogger.e(
            TAG,
            "订单操作失败后补查未完成 orderId=$orderId paymentId=$paymentId token=$token operation=$operation",
            IllegalStateException("最新订单终态补查失败", failure).apply {
                // Attaches the operation's own failure so one log entry carries both errors.
                addSuppressed(originalFailure)
            },
        )
    }

    private data class Identity(
        val database: CoreRoomDatabase,
        val token: ShopDataScopeToken,
        val orderId: Long,
        val paymentId: Long?,
    )

    /**
     * The five seconds cover the lookup, the remote refresh and the notice.
     */
    private const val RECOVERY_TIMEOUT_MS = 5_000L
    private const val TAG = "OrderFailureRecovery"
}
