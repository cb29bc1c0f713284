package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitFactOrigin
import com.selvero.xyxpos.core.data.order.OrderPaymentCreationRiskBinding
import com.selvero.xyxpos.core.data.order.OrderProcessOperatorResolver
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.PendingOrderPayment
import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentCoordinator
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CoroutineScope
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Stores a successful payment for one order through the host's PAYMENT_COMMIT path: the payment
 * session taken by markPaymentProcessing moves to committing with this payment fact, and the
 * commit is submitted. When finalizeSettlement is set, the same commit completes the order.
 * Persistence errors are thrown. A returned failure means only the cache refresh failed after the
 * payment was saved.
 */
internal suspend fun CoroutineScope.completeOrderPayment(
    shopToken: ShopDataScopeToken,
    orderId: Long,
    remotePayment: RemotePaymentResult?,
    db: CoreRoomDatabase,
    payAmount: BigDecimal,
    paymentSource: PaymentRequestSource,
    payWay: ShopPayChannelEntity?,
    payChannelMap: Map<Long, PayChannelEntity?>,
    paymentChannelSnapshot: OrderPaymentChannelSnapshot?,
    changeAmount: BigDecimal,
    deskIdForRevoke: Long?,
    finalizeSettlement: Boolean,
    requireTableClear: Boolean
): Result<Unit> {
    val sessionKey = OrderUtil.PaymentSessionKey(
        shopId = shopToken.shopId,
        orderId = orderId
    )
    // The gate is keyed by shop and order, so completions for the same order run one at a time.
    OrderUtil.paymentStateGate.runExclusive(sessionKey) {
        CoreLogger.d("OrderUtil", "开始落库支付成功，orderId=$orderId")
        // The channel is frozen from the caller's snapshot, else from the payment method and the
        // channel it names.
        val channel = paymentChannelSnapshot ?: requireNotNull(payWay) { "支付完成缺少支付方式或冻结渠道快照" }
            .let { method -> OrderPaymentChannelSnapshot.capture(method, method.channelId?.let { payChannelMap[it] }) }
        val registry = OrderUtil.paymentLocalSessionRegistry
        // A remote payment keeps its backend id; a local one uses the id planned on the session,
        // or a new one.
        val paymentId = remotePayment?.id
            ?: registry.plannedPaymentId(db, shopToken, shopToken.shopId, orderId)
            ?: CateringXPaymentIds.nextId()
        val commandId = UUID.randomUUID().toString()
        val staff = OrderProcessOperatorResolver.resolveStaffIdentity(db, shopToken)
        val authorization = registry.beginDurablyAuthorizedCommit(
            database = db,
            token = shopToken,
            shopId = shopToken.shopId,
            orderId = orderId,
            commandId = commandId,
            pendingPayment = PendingOrderPayment(
                createBy = remotePayment?.createBy ?: staff?.second,
                deskId = deskIdForRevoke,
                orderId = orderId,
                paymentId = paymentId,
                // Offline payments rely on the local payment number as their stable identity.
                paymentNo = remotePayment?.payNo?.takeIf { it.isNotBlank() } ?: CateringXPaymentIds.nextPayNo(),
                transactionRecordId = OrderUtil.stablePaymentTransactionRowId(
                    shopToken.shopId,
                    OrderSyncBridge.currentLocalSn(),
                    commandId
                ),
                transactionId = remotePayment?.transactionId?.takeIf { it.isNotBlank() }
                    ?: GenerateUtils.generateTransactionId(paymentId),
                paymentMethodId = channel.paymentMethodId,
                channelId = channel.channelId,
                label = channel.label,
                channelTypeCode = channel.channelTypeCode,
                channelType = channel.channelType,
                transactionChannelCode = channel.transactionChannelCode,
                scanPayment = channel.scanPayment,
                vipMemId = remotePayment?.vipMemId,
                amount = payAmount,
                changeAmount = changeAmount,
                qrCode = remotePayment?.qrCode,
                source = paymentSource,
                // Without a signed-in staff member the terminal source confirms the payment.
                confirmedBy = staff?.second?.takeIf { it.isNotBlank() }
                    ?: staff?.first?.toString()
                    ?: paymentSource.value,
                isAccountingPayment = channel.isAccountingPayment,
                createdAt = CoreTimeManager.currentStorageDateTime()
            ),
            factOrigin = if (remotePayment != null) {
                OrderPaymentCommitFactOrigin.REMOTE_CONFIRMED
            } else {
                OrderPaymentCommitFactOrigin.OFFLINE_CONFIRMED
            },
            creationRiskBinding = remotePayment?.let {
                PaymentCreationIntentCoordinator.requireRemoteBoundCommitContext(shopToken.shopId, orderId, paymentId, shopToken, db)
                    .let { context -> OrderPaymentCreationRiskBinding(context.clientRequestId, context.requestFingerprint) }
            },
            finalizeSettlement = finalizeSettlement,
            requireTableClear = requireTableClear,
            renewLease = { sessionId, request ->
                acquireSessionForRequest(orderId, shopToken, sessionId, request)
            }
        )
        // The submit also consumes and releases the local session once the host has committed.
        OrderUtil.submitRegisteredPaymentCommit(db, authorization, shopToken)
    }

    // The refresh runs outside the gate, so other completions are not held up by it.
    val result = try {
        OrderUtil.refreshCompletedPaymentLineCacheFromDatabase(orderId, expectedShopToken = shopToken)
        OrderUtil.refreshCommittedTableCaches("payment", shopToken, listOf(orderId))
        Result.success(Unit)
    } catch (e: Throwable) {
        // Cancellation propagates instead of being reported as a refresh failure.
        if (e is CancellationException) {
            throw e
        }
        Result.failure(e)
    }

    result.exceptionOrNull()?.let { throwable ->
        CoreLogger.e("OrderUtil", "支付已落库但页面缓存刷新失败 orderId=$orderId", throwable)
    }
    return result
}
