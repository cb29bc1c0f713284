package com.selvero.xyxpos.core.util

import androidx.room.withTransaction
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CoroutineScope
import java.math.BigDecimal
import java.util.concurrent.CancellationException

/**
 * Stores a successful payment for one order and, when finalizeSettlement is set, completes the
 * order. Persistence errors are thrown. A returned failure means only the cache refresh failed
 * after the payment was saved.
 */
private suspend fun CoroutineScope.completeOrderPayment(
    shopToken: ShopDataScopeToken,
    orderId: Long,
    remotePayment: RemotePaymentResult?,
    db: CoreRoomDatabase,
    payAmount: BigDecimal,
    paymentSource: PaymentRequestSource,
    payWay: ShopPayChannelEntity,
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

        // finalizeSettlement is passed as false so order completion happens only in the block
        // below, under the same gate.
        if (remotePayment != null) {
            // getOrThrow rethrows a failed remote finalization. The order is then neither
            // completed nor cleared from the payment session.
            OrderPaymentUtil.finalizeRemotePayment(
                result = remotePayment,
                orderId = orderId,
                payWay = payWay,
                payChannelMap = payChannelMap,
                paymentSnapshot = paymentChannelSnapshot,
                amount = payAmount,
                db = db,
                sourceType = paymentSource,
                shopToken = shopToken,
                incrementPaidTimes = false,
                finalizeSettlement = false
            ).getOrThrow()
        } else {
            val stableChannel = OrderPaymentChannelUtil.normalizeSettleChannel(payWay.channelCode)
            // paidAt is read once so the payment row and the cashier record carry the same
            // timestamp.
            val paidAt = BizTimeUtil.currentTimeMillis()

            db.withTransaction {
                val payment = OrderPaymentEntity(
                    shopId = shopToken.shopId,
                    orderId = orderId,
                    amount = payAmount,
                    status = PaymentStatus.PAID,
                    channel = stableChannel,
                    channelType = payWay.channelType,
                    sourceType = paymentSource,
                    latestRemoteTradeNo = remotePayment?.tradeNo?.ifBlank { null },
                    latestRemoteMethod = stableChannel,
                    latestRemoteResultDesc = remotePayment?.resultDesc?.ifBlank { null },
                    latestNotifyPayload = remotePayment?.payloadJson?.ifBlank { null },
                    paidAt = paidAt
                )
                db.orderPaymentDao().upsert(payment)
            }

            // This runs after the transaction commits, so a failure here leaves the payment row
            // already stored.
            PayMentOtherCreateRecordUtil.record4CashierDevice(
                orderId = orderId,
                amount = payAmount,
                changeAmount = changeAmount,
                shopId = shopToken.shopId,
                channelType = payWay.channelType,
                channelCode = payWay.channelCode,
                channelName = payWay.channelName,
                payChannel = payWay.channelCode,
                authCode = "",
                paidAt = paidAt,
                paymentType = "immediate",
                shopToken = shopToken
            )
        }

        val shouldCompleteOrder = finalizeSettlement
        if (shouldCompleteOrder) {
            if (deskIdForRevoke != null) {
                ShoppingCartUtil.consumeAfterSettlementSuccess(
                    orderId = orderId,
                    deskId = deskIdForRevoke,
                    shopToken = shopToken,
                    shouldDeleteDesk = requireTableClear
                )
            }

            // The desk is dropped from the cache only when it is known and must be cleared.
            // Otherwise only the call flag tied to this order is reset.
            if (deskIdForRevoke != null && requireTableClear) {
                DeskInfoUtil.removeDeskFromCacheIfExists(deskIdForRevoke)
            } else {
                DeskInfoUtil.updateDeskIsCallCache(
                    deskId = null,
                    isCall = false,
                    orderId = orderId
                )
            }

            // Cashier and manual retry payments close the order. Other sources mark it served and
            // paid.
            when (paymentSource) {
                PaymentRequestSource.CASHIER,
                PaymentRequestSource.MANUAL_RETRY -> {
                    db.orderDao().updateOrderStatus(orderId, OrderStatus.COMPLETED)
                }

                PaymentRequestSource.KIOSK,
                PaymentRequestSource.H5,
                PaymentRequestSource.SYSTEM,
                PaymentRequestSource.REPLY -> {
                    db.orderDao().updateOrderStatus(orderId, OrderStatus.SERVED_AND_PAID)
                }
            }
        }

        // The active session is cleared even when settlement is not finalized.
        OrderPaymentUtil.clearActivePaymentSession(db, orderId, shopToken)
    }

    // The refresh runs outside the gate, so other completions are not held up by it.
    val result = try {
        OrderUtil.refreshCompletedPaymentLineCacheFromDatabase(orderId)
        DeskInfoUtil.refreshDeskQueryCacheBlocking()
        OrderUtil.refreshSnapshotCache()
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
