package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.LocalTableOrderSnapshot
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.payment.OrderPaymentCommitRecoveryPolicy
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalCommitFact
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionRegistry
import com.selvero.xyxpos.core.data.payment.OrderPaymentMinorUnitPolicy
import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationBarrierStore
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentCoordinator
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearReason
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearance
import com.selvero.xyxpos.core.data.payment.releaseLocalPaymentSession
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

object OrderUtil {

    @Volatile
    private var cachedShopId: Long? = null

    @Volatile
    private var tableSnapshotCacheInitialized = false

    private val cacheLock = Any()

    private val paymentLocalSessionRegistry = OrderPaymentLocalSessionRegistry()

    @Volatile
    private var cachedSnapshot: LocalTableOrderSnapshot = LocalTableOrderSnapshot()

    internal suspend fun finishBackendConfirmedPaymentSession(
        paymentDatabase: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken,
        confirmedPaymentId: Long?
    ) {
        // The shop scope is checked before and after the suspending reads, so a shop switch during
        // a read aborts the run before anything is committed for the wrong shop.
        ShopDataScope.requireUnchanged(token)
        val localSnapshot = paymentLocalSessionRegistry.snapshot(
            paymentDb = paymentDatabase,
            expectedShopToken = token,
            shopId = token.shopId,
            orderId = orderId
        )
        val durableProjection = OrderPaymentMutationBarrierStore.load(paymentDatabase, token, orderId)
        // The payment id comes from the backend confirmation first, then the local session's
        // commit, then the durable barrier's risk payment. If none is present, there is nothing to
        // finish.
        val paymentId = confirmedPaymentId
            ?: localSnapshot?.commitPaymentId
            ?: durableProjection?.riskRemotePaymentId
            ?: return
        val localPayment = paymentDatabase.orderPaymentDao().getById(paymentId, token.shopId)
        ShopDataScope.requireUnchanged(token)
        if (localPayment == null) return
        val localCommitFact = OrderPaymentCommitRecoveryPolicy.localCommitFact(
            expectedShopId = token.shopId,
            expectedOrderId = orderId,
            expectedPaymentId = paymentId,
            payment = localPayment
        )
        // Continue only when the local payment row is committed and matches this shop, order and
        // payment id.
        if (localCommitFact != OrderPaymentLocalCommitFact.MATCHING_PAYMENT_COMMITTED) return
        // A failed require throws, so a mismatch between the committed amount and the amount
        // frozen when payment started stops everything below, including session release.
        if (localSnapshot?.commitPaymentId == paymentId) {
            require(
                OrderPaymentMinorUnitPolicy.amountsMatch(
                    requireNotNull(localPayment.totalAmount),
                    localSnapshot.paymentRequest
                )
            ) { "后台终态金额与等待支付的冻结金额不一致" }
        }
        if (durableProjection?.riskRemotePaymentId == paymentId) {
            val totalAmount = localPayment.totalAmount
            val requestedAmount = durableProjection.requestedAmount?.toBigDecimalOrNull()
            // compareTo ignores scale, so 10.0 and 10.00 count as equal where BigDecimal.equals
            // would not.
            require(
                totalAmount != null && requestedAmount != null && totalAmount.compareTo(requestedAmount) == 0
            ) { "后台终态金额与原支付锁的冻结金额不一致" }
        }
        // A failed intent update is only logged so that the risk hold and sessions below are still
        // released. Cancellation is rethrown so the coroutine still stops.
        runCatching {
            PaymentCreationIntentCoordinator.markSucceeded(
                shopId = token.shopId,
                paymentId = paymentId,
                expectedShopToken = token,
                paymentDb = paymentDatabase
            )
        }.onFailure { error ->
            if (error is CancellationException) throw error
            CoreLogger.e(
                "OrderUtil",
                "后台支付已确认但创建意图收尾失败 orderId=$orderId paymentId=$paymentId",
                error
            )
        }
        // The risk hold is cleared only when the durable barrier recorded this same payment
        // together with its client request id.
        if (
            durableProjection != null &&
            durableProjection.riskRemotePaymentId == paymentId &&
            durableProjection.riskClientRequestId != null
        ) {
            OrderSyncBridge.clearPaymentCreationRiskHold(
                orderId = orderId,
                clearance = PaymentCreationRiskHoldClearance(
                    clientPaymentId = durableProjection.riskClientRequestId,
                    reason = PaymentCreationRiskHoldClearReason.LOCAL_PAYMENT_COMMITTED,
                    remotePaymentId = paymentId
                ),
                expectedShopToken = token
            )
            durableProjection.sessionId?.let { sessionId ->
                OrderSyncBridge.releasePaymentSession(
                    orderId = orderId,
                    sessionId = sessionId,
                    expectedShopToken = token
                )
            }
        }
        // The session id is passed only when the local snapshot committed this payment. Otherwise
        // it is null.
        releasePaymentSessionIfOwned(
            paymentDatabase = paymentDatabase,
            orderId = orderId,
            expectedShopToken = token,
            expectedPaymentId = paymentId,
            expectedSessionId = localSnapshot?.takeIf { it.commitPaymentId == paymentId }?.sessionId
        )
    }

    private suspend fun releasePaymentSessionIfOwned(
        paymentDatabase: CoreRoomDatabase,
        orderId: Long,
        expectedShopToken: ShopDataScopeToken,
        expectedPaymentId: Long? = null,
        onlyAcquired: Boolean = false,
        expectedSessionId: String? = null
    ): Boolean =
        releaseLocalPaymentSession(
            paymentDb = paymentDatabase,
            expectedShopToken = expectedShopToken,
            registry = paymentLocalSessionRegistry,
            shopId = expectedShopToken.shopId,
            orderId = orderId,
            expectedPaymentId = expectedPaymentId,
            onlyAcquired = onlyAcquired,
            expectedSessionId = expectedSessionId,
            releaseSession = { sessionId ->
                OrderSyncBridge.releasePaymentSession(
                    orderId,
                    sessionId,
                    expectedShopToken
                )
            },
            releaseFailure = { failure ->
                CoreLogger.e(
                    "OrderUtil",
                    "支付会话收尾失败 shopId=${expectedShopToken.shopId} orderId=$orderId paymentId=$expectedPaymentId",
                    failure
                )
            }
        )

    fun refreshTableSnapshotCache() {
        refreshSnapshotCache()
    }

    internal fun invalidateCommittedTableSnapshot(token: ShopDataScopeToken) {
        synchronized(cacheLock) {
            ShopDataScope.withPublishedBinding(token) {
                // Only the cache belonging to the token's shop is dropped. Clearing the
                // initialized flag makes the next read reload it.
                if (cachedShopId == token.shopId) {
                    cachedSnapshot = LocalTableOrderSnapshot()
                    tableSnapshotCacheInitialized = false
                }
            }
        }
    }

    // host 直接返回 true；非 host 向其他设备发送总表状态同步请求，有设备成功接收即返回 true。
    suspend fun requestLatestDeskStatusSnapshot(
        expectedShopToken: ShopDataScopeToken? = null
    ): Boolean {
        if (OrderSyncBridge.isHostProvider?.invoke() == true) return true
        val localSn = OrderSyncBridge.currentLocalSn()
        // Without a local serial number no request is sent and the result is false.
        if (localSn.isBlank()) return false
        val token = expectedShopToken ?: ShopDataScope.captureToken()
        val payload = com.alibaba.fastjson.JSONObject()
            .fluentPut("requesterSn", localSn)
            .toJSONString()
        val dispatchResult = OrderSyncBridge.dispatchBusinessMessage(
            messageType = BusinessMessageType.TABLE_STATUS_SYNC_REQUEST,
            payload = payload,
            traceId = "desk_status_request_${localSn}_${System.currentTimeMillis()}",
            shopId = token.shopId,
            expectedShopToken = token
        )
        return dispatchResult.successSns.isNotEmpty()
    }

}
