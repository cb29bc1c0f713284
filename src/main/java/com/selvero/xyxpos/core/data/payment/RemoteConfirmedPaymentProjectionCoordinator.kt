/*
 * Turns a remotely confirmed payment into local state: it first publishes the payment line to the
 * settlement cache synchronously with the status forced to PAID, and only then schedules a
 * background projection that completes the order locally. Projections run on one shared supervisor
 * scope on the IO dispatcher. They are deduplicated by shop scope token, order and payment id
 * through a concurrent key set, and they retry on a fixed delay schedule until they succeed, are
 * cancelled or run out of attempts. A guard coroutine cancels a projection when the shop binding
 * generation changes. onOrderImported separately closes pending QRIS sessions after an import by
 * publishing their terminal result once their local lines exist.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.OrderUtil
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 后台确认后的唯一结算出口。
 *
 * 支付服务返回成功只表示远端事实成立；必须先写入成功结算缓存，再调用收银域完成主单闭合。
 * 该类集中处理此顺序与重试，避免首页、桌台、恢复链路各自追加投影逻辑。
 */
object RemoteConfirmedPaymentProjectionCoordinator {
    /** 订单导入后在后台发布待确认会话的终态结果；指定订单时再收尾后台确认的支付会话。 */
    fun onOrderImported(orderId: Long?) {
        // The token is captured synchronously so the launched work can check that the shop scope
        // has not changed. With no current shop there is nothing to finish.
        val token = try {
            if (ShopDataScope.currentShopIdOrNull() == null) return
            ShopDataScope.captureToken()
        } catch (e: CancellationException) {
            // Cancellation is rethrown here because the broader Exception catch below would
            // otherwise swallow it.
            throw e
        } catch (e: Exception) {
            // Logging is wrapped in runCatching so a logging failure cannot escape this entry
            // point.
            runCatching {
                CoreLogger.e(TAG, "后台订单支付通知作用域不可用 orderId=$orderId", e)
            }
            return
        }
        // The database is fetched before launching, so an unavailable database is logged and the
        // call returns synchronously without scheduling work.
        val database = try {
            CoreDatabaseManager.getDatabase()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            runCatching {
                CoreLogger.e(TAG, "后台订单支付通知数据库不可用 orderId=$orderId token=$token", e)
            }
            return
        }
        scope.launch {
            try {
                // If this check throws, the outer catch logs the failure and no session is
                // processed.
                ShopDataScope.requireUnchanged(token)
                // A null orderId processes every stored session. Otherwise only that order's
                // session under the token's shop is processed, and the list is empty if none is
                // stored.
                val sessions = if (orderId == null) {
                    QrisPendingSessionStore.loadAll()
                } else {
                    listOfNotNull(QrisPendingSessionStore.load(token.shopId, orderId))
                }
                for (session in sessions) {
                    // 单个会话收尾失败只记录日志，继续处理其余会话。
                    try {
                        // Returns false and does nothing while the local lines are still
                        // incomplete, so such a session stays pending for a later call.
                        publishCommittedSessionResult(session)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        CoreLogger.e(
                            TAG,
                            "订单终态收尾失败 shopId=${token.shopId} orderId=${session.orderId} " +
                                "paymentId=${session.remotePayment.id}",
                            e
                        )
                    }
                }
                // The backend-confirmed session is finished only for a specific order, and only
                // after its session results have been published.
                if (orderId != null) {
                    OrderUtil.finishBackendConfirmedPaymentSession(database, orderId, token, null)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                CoreLogger.e(TAG, "后台订单支付等待收尾失败 shopId=${token.shopId} orderId=$orderId", e)
            }
        }
    }

    /** 本地支付行已完成时发布会话的终态结果并返回 true；尚未完成时返回 false。 */
    internal suspend fun publishCommittedSessionResult(session: QrisPendingSession): Boolean {
        // A null from the loader means the local payment lines are not complete yet, so the method
        // returns false without publishing.
        val completedLines = QrisPaymentLocalCompletionCoordinator
            .loadLocallyCompletedPaymentLines(session)
            ?: return false
        // A missing payment id or a missing payment row throws here. The caller's per-session
        // catch logs it.
        val paymentId = requireNotNull(session.remotePayment.id)
        val payment = requireNotNull(
            CoreDatabaseManager.getDatabase()
                .orderPaymentDao()
                .getById(paymentId, session.shopId)
        )
        // CANCEL takes priority. A REFUND status or a recorded reversal gives REFUNDED, and any
        // other status gives PAID. For example, a PAID row with a recorded reversal yields
        // REFUNDED.
        val result = when {
            PayStatus.fromValue(payment.payStatus) == PayStatus.CANCEL -> QrisPaymentTerminalResult.CANCELLED
            PayStatus.fromValue(payment.payStatus) == PayStatus.REFUND ||
                QrisPaymentLocalCompletionCoordinator.hasRecordedReversal(
                    session.shopId,
                    session.orderId,
                    paymentId
                ) -> QrisPaymentTerminalResult.REFUNDED
            else -> QrisPaymentTerminalResult.PAID
        }
        CoreLogger.i(
            TAG,
            "后台订单支付终态结束本地等待 shopId=${session.shopId} orderId=${session.orderId} " +
                "paymentId=$paymentId result=$result receivedRows=${completedLines.size}"
        )
        QrisPaymentResultBridge.publish(
            shopId = session.shopId,
            orderId = session.orderId,
            paymentId = paymentId,
            transactionId = session.remotePayment.transactionId,
            source = session.source,
            result = result
        )
        return true
    }

    /** 同步发布已确认的支付事实（状态固定为已支付），返回当前支付行。 */
    fun publishConfirmedPaymentFact(
        orderId: Long,
        remotePayment: RemotePaymentResult,
        fallbackLabel: String,
        fallbackAmount: BigDecimal
    ): List<OrderSettlementPaymentLine> {
        // The copy forces PAID, so the fact is published as paid whatever status the incoming
        // result carried.
        return publishConfirmedPaymentLine(
            orderId = orderId,
            remotePayment = remotePayment.copy(payStatus = PayStatus.PAID),
            fallbackLabel = fallbackLabel,
            fallbackAmount = fallbackAmount
        )
    }

    /**
     * 先同步发布已确认的支付事实，再调度本地订单支付投影。
     *
     * 渠道快照复制失败时不调度投影，只返回已发布的支付行。
     */
    fun publishAndEnqueueOrderPayment(
        orderId: Long,
        deskId: Long?,
        paymentMethod: ShopPayChannelEntity,
        payChannelMap: Map<Long, PayChannelEntity>,
        amount: BigDecimal,
        changeAmount: BigDecimal,
        paymentSource: PaymentRequestSource,
        remotePayment: RemotePaymentResult,
        finalizeSettlement: Boolean = false,
        requireTableClear: Boolean = false,
        beforeProjection: suspend () -> Unit = {}
    ): List<OrderSettlementPaymentLine> {
        val paidRemotePayment = remotePayment.copy(payStatus = PayStatus.PAID)
        // Uses the method's own name if it is not blank, otherwise the name of its mapped channel,
        // otherwise an empty label.
        val fallbackLabel = paymentMethod.name?.takeIf(String::isNotBlank)
            ?: paymentMethod.channelId?.let { payChannelMap[it]?.name }.orEmpty()
        val paymentLines = publishConfirmedPaymentFact(
            orderId = orderId,
            remotePayment = paidRemotePayment,
            fallbackLabel = fallbackLabel,
            fallbackAmount = amount
        )

        // 在同步阶段复制渠道映射快照，供后台投影使用。
        val channelSnapshot = runCatching { payChannelMap.toMap() }.getOrElse { throwable ->
            CoreLogger.e(
                TAG,
                "后台支付已成功但渠道快照复制失败，等待后台同步 orderId=$orderId paymentId=${paidRemotePayment.id}",
                throwable
            )
            // Returns before enqueueing, so no projection is scheduled, but the caller still gets
            // the lines already published.
            return paymentLines
        }
        // The lambda can run once per retry attempt, so beforeProjection and completeOrderPayment
        // may each execute several times for one payment.
        enqueueBestEffort(orderId, paidRemotePayment) {
            beforeProjection()
            OrderUtil.completeOrderPayment(
                orderId = orderId,
                deskId = deskId,
                paymentMethod = paymentMethod,
                payChannelMap = channelSnapshot,
                amount = amount,
                changeAmount = changeAmount,
                paymentSource = paymentSource,
                finalizeSettlement = finalizeSettlement,
                requireTableClear = requireTableClear,
                remotePayment = paidRemotePayment
            )
        }
        return paymentLines
    }

    /** 在线 QRIS 支付入口：同步发布确认后的支付行，再调度本地投影。 */
    fun publishAndEnqueueScanPayment(session: QrisPendingSession): List<OrderSettlementPaymentLine> {
        // Normalising first sets the remote payment's orderId to the session's and its status to
        // PAID, which lets the order check in enqueue pass.
        val confirmedSession = asConfirmedSession(session)
        val paymentLines = publishScanPayment(confirmedSession)
        enqueueBestEffort(confirmedSession.orderId, confirmedSession.remotePayment) {
            // This projection may also be retried. A failure inside complete leaves the session
            // stored for the next attempt.
            completeScanPaymentProjection(confirmedSession)
        }
        return paymentLines
    }

    /** 同步发布在线支付的确认事实并返回支付行。 */
    fun publishScanPayment(session: QrisPendingSession): List<OrderSettlementPaymentLine> {
        val confirmedSession = asConfirmedSession(session)
        return publishConfirmedPaymentFact(
            orderId = confirmedSession.orderId,
            remotePayment = confirmedSession.remotePayment,
            fallbackLabel = confirmedSession.channelSnapshot.label,
            fallbackAmount = confirmedSession.amount
        )
    }

    /** 完成在线支付的本地投影后清理待确认会话。 */
    suspend fun completeScanPaymentProjection(session: QrisPendingSession) {
        val confirmedSession = asConfirmedSession(session)
        // Completion must succeed before the session is removed. If it throws, removal is skipped
        // and the exception reaches the retry loop.
        QrisPaymentLocalCompletionCoordinator.complete(confirmedSession)
        // 会话清理失败只记录日志。
        runCatching {
            // A null payment id also throws inside runCatching and ends up in the onFailure log.
            QrisPendingSessionStore.remove(
                shopId = confirmedSession.shopId,
                orderId = confirmedSession.orderId,
                paymentId = requireNotNull(confirmedSession.remotePayment.id)
            )
        }.onFailure { throwable ->
            CoreLogger.e(
                TAG,
                "在线支付已完成本地投影但会话清理失败 orderId=${confirmedSession.orderId} paymentId=${confirmedSession.remotePayment.id}",
                throwable
            )
        }
    }

    private fun publishConfirmedPaymentLine(
        orderId: Long,
        remotePayment: RemotePaymentResult,
        fallbackLabel: String,
        fallbackAmount: BigDecimal
    ): List<OrderSettlementPaymentLine> {
        // If publishing throws, the error is logged and whatever lines are already cached for the
        // order are returned, so the caller still sees success.
        return runCatching {
            OrderUtil.publishRemoteConfirmedPaymentLine(
                orderId = orderId,
                remotePayment = remotePayment,
                fallbackLabel = fallbackLabel,
                fallbackAmount = fallbackAmount
            )
        }.getOrElse { throwable ->
            CoreLogger.e(
                TAG,
                "后台支付已成功但内存收款缓存未发布，保持成功结果 orderId=$orderId paymentId=${remotePayment.id}",
                throwable
            )
            // Falls back to the lines already held in the cache for this order.
            OrderUtil.peekCompletedPaymentLines(orderId)
        }
    }

    /** 调度失败只记录日志，不影响已确认的支付结果。 */
    private fun enqueueBestEffort(
        orderId: Long,
        remotePayment: RemotePaymentResult,
        projection: suspend () -> Unit
    ) {
        // Anything enqueue throws, such as a failure while capturing the scope token, is logged
        // and dropped.
        runCatching {
            enqueue(
                orderId = orderId,
                remotePayment = remotePayment,
                projection = projection
            )
        }.onFailure { throwable ->
            CoreLogger.e(
                TAG,
                "后台支付已成功但本地投影调度失败，等待后台同步 orderId=$orderId paymentId=${remotePayment.id}",
                throwable
            )
        }
    }

    /**
     * Builds a nested copy so the session's remote payment carries the session's orderId and the
     * PAID status.
     */
    private fun asConfirmedSession(session: QrisPendingSession): QrisPendingSession {
        return session.copy(
            remotePayment = session.remotePayment.copy(
                orderId = session.orderId,
                payStatus = PayStatus.PAID
            )
        )
    }

    private fun enqueue(
        orderId: Long,
        remotePayment: RemotePaymentResult,
        projection: suspend () -> Unit
    ) {
        // A null id, or an id of zero or less, cannot key a projection, so nothing is scheduled.
        val paymentId = remotePayment.id?.takeIf { it > 0L } ?: run {
            // 缺少有效 paymentId 时不调度本地投影。
            CoreLogger.e(
                TAG,
                "后台支付成功但缺少 paymentId，等待后台同步补偿 orderId=$orderId"
            )
            return
        }
        val shopScope = ShopDataScope.captureToken()
        // A null orderId on the remote payment is accepted, and only a mismatch is rejected. For
        // example, a remote orderId of 12 against an orderId of 15 is refused.
        if (remotePayment.shopId != shopScope.shopId ||
            remotePayment.orderId?.let { it != orderId } == true
        ) {
            // 远端事实的店铺和订单必须与当前作用域一致，避免跨店或错订单写盘。
            CoreLogger.e(
                TAG,
                "后台支付已成功但本地投影作用域不匹配，等待后台同步 " +
                    "orderId=$orderId paymentId=$paymentId shopId=${remotePayment.shopId}"
            )
            return
        }
        val projectionKey = ProjectionKey(shopScope, orderId, paymentId)
        // add returns false while an identical key is active, so a duplicate request is dropped
        // rather than run twice.
        if (!activeProjectionKeys.add(projectionKey)) return
        scope.launch {
            // 店铺绑定代际变化时取消本次投影协程。
            val projectionJob = checkNotNull(coroutineContext[Job])
            val tenantGuard = launch {
                // Suspends until the binding generation differs from the one captured in the
                // token.
                ShopDataScope.bindingGenerationState.first { generation ->
                    generation != shopScope.generation
                }
                projectionJob.cancel(
                    CancellationException(
                        "支付投影绑定已失效 shopId=${shopScope.shopId} " +
                            "generation=${shopScope.generation} orderId=$orderId paymentId=$paymentId"
                    )
                )
            }
            try {
                // Five attempts: one immediately, then waits of 1, 5, 15 and 60 seconds before
                // each later attempt, about 81 seconds of waiting in all.
                for ((attempt, delayMillis) in PROJECTION_RETRY_DELAYS_MILLIS.withIndex()) {
                    if (delayMillis > 0L) delay(delayMillis)
                    // runCatching also catches CancellationException, which is why it is rethrown
                    // explicitly below.
                    val result = runCatching {
                        ShopDataScope.requireUnchanged(shopScope)
                        projection()
                    }
                    if (result.isSuccess) {
                        CoreLogger.i(
                            TAG,
                            "后台成功支付已完成本地投影 orderId=$orderId paymentId=$paymentId attempt=${attempt + 1}"
                        )
                        // Returning here skips the exhaustion log, and the finally block still
                        // stops the guard.
                        return@launch
                    }
                    val throwable = result.exceptionOrNull()
                    when (throwable) {
                        is CancellationException -> throw throwable
                        else -> {
                            CoreLogger.e(
                                TAG,
                                "后台成功支付本地投影失败，保持成功缓存并等待重试 " +
                                    "orderId=$orderId paymentId=$paymentId attempt=${attempt + 1}",
                                throwable
                            )
                        }
                    }
                }
                // Reached only when every attempt has failed.
                CoreLogger.e(
                    TAG,
                    "后台成功支付本地投影重试未完成，保留成功缓存并等待后台同步 orderId=$orderId paymentId=$paymentId"
                )
            } finally {
                // Stops the guard so it no longer collects generation state once the projection
                // has ended.
                tenantGuard.cancel()
            }
        }.invokeOnCompletion {
            // Runs on success, failure or cancellation alike, freeing the key so a later call can
            // schedule the same projection again.
            activeProjectionKeys.remove(projectionKey)
        }
    }

    /**
     * Equality includes the scope token, so the same order and payment under a different token
     * counts as a distinct key.
     */
    private data class ProjectionKey(
        val shopScope: ShopDataScopeToken,
        val orderId: Long,
        val paymentId: Long
    )

    private const val TAG = "mPayment"

    // SupervisorJob 使单个投影失败不影响其他投影。
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.IO +
            CoreCoroutineFailures.handler("RemoteConfirmedPaymentProjectionCoordinator")
    )
    /**
     * A concurrent set is used because keys are added by callers and removed in completion
     * handlers that run on other threads.
     */
    private val activeProjectionKeys = ConcurrentHashMap.newKeySet<ProjectionKey>()
    /**
     * The zero first entry makes the first attempt run without delay. The index plus one is the
     * attempt number shown in the logs.
     */
    private val PROJECTION_RETRY_DELAYS_MILLIS = longArrayOf(0L, 1_000L, 5_000L, 15_000L, 60_000L)
}
