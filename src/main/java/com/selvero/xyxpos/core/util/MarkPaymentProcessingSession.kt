package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationBarrierStore
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest
import com.selvero.xyxpos.core.data.payment.requireGrantedOrThrow
import com.selvero.xyxpos.core.data.payment.OrderPaymentRequestAmountMode
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionHandle
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger

import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

// Opens a payment session under the per-order payment gate, then refreshes the page caches.
internal suspend fun markPaymentProcessingSession(
    scope: CoroutineScope,
    shopToken: ShopDataScopeToken,
    orderId: Long,
    validateOrigin: () -> Unit,
    paymentDatabase: CoreRoomDatabase,
    selectedEraseConfigId: Long?,
    requestedAmount: BigDecimal,
    amountMode: OrderPaymentRequestAmountMode
): OrderPaymentSessionHandle {
    // The key pairs shop id with order id, so the same order id in two shops never shares a gate,
    // while calls for one order in one shop run one at a time.
    val sessionKey = OrderUtil.PaymentSessionKey(shopToken.shopId, orderId)
    val handle = OrderUtil.paymentStateGate.runExclusive(sessionKey) {
        // Interrupted commits and abandoned sessions of this order are settled before a new lease
        // is asked for.
        OrderUtil.reconcileLocalPaymentSessionBeforeAcquire(paymentDatabase, orderId, shopToken)
        // The stored settlement is brought up to date first, so the frozen remaining amount is the
        // current one. The selected erase config takes part in that calculation.
        OrderUtil.prepareCurrentSettlementForPayment(
            database = paymentDatabase,
            token = shopToken,
            orderId = orderId,
            selectedEraseConfigId = selectedEraseConfigId,
            validateExecution = validateOrigin
        )
        validateOrigin()
        val order = requireNotNull(paymentDatabase.orderInfoDao().getByIdForShop(orderId, shopToken.shopId)) {
            "支付订单不存在 orderId=$orderId"
        }
        val money = OrderMoneyCalculationContext.fromOrder(order)
        val frozenOrder = OrderPaymentMutationBarrierStore.captureOrderSnapshot(paymentDatabase, shopToken, orderId)
        // The amount is rounded to the order's minor unit once, and both the decimal text and the
        // minor units of the request come from that value.
        val requestedMinorUnit = money.toMinorUnit(requestedAmount)
        val paymentRequest = OrderPaymentSessionRequest(
            frozenOrder = frozenOrder,
            requestedAmount = BigDecimal.valueOf(requestedMinorUnit, money.decimalPlaces)
                .stripTrailingZeros()
                .toPlainString(),
            amountMode = amountMode,
            currencyScale = money.decimalPlaces,
            currencyCalculation = money.calculation,
            requestedMinorUnit = requestedMinorUnit,
            remainingMinorUnit = money.toMinorUnit(BigDecimal(frozenOrder.canonicalRemainingAmount))
        )
        val registry = OrderUtil.paymentLocalSessionRegistry
        val reservation = registry.reserveOrReuse(
            paymentDatabase,
            shopToken,
            shopToken.shopId,
            orderId,
            UUID.randomUUID().toString(),
            paymentRequest
        )
        try {
            acquireSessionForRequest(orderId, shopToken, reservation.sessionId, paymentRequest)
                .requireGrantedOrThrow()
        } catch (error: Throwable) {
            // Only a reservation this call created is dropped again.
            if (reservation.created) {
                registry.remove(paymentDatabase, shopToken, shopToken.shopId, orderId, reservation.sessionId)
            }
            throw error
        }
        OrderPaymentSessionHandle(
            shopId = shopToken.shopId,
            orderId = orderId,
            sessionId = reservation.sessionId
        )
    }
    // 支付会话已经取得后，页面缓存刷新失败只记录日志，仍返回 handle。
    val refreshError = try {
        // The refresh runs after the gate is released, so a slow or failing refresh never holds
        // other payments for this order.
        DeskInfoUtil.refreshDeskQueryCacheBlocking()
        OrderUtil.refreshSnapshotCache()
        null
    } catch (cancellationException: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops instead of being logged as a
        // refresh failure.
        throw cancellationException
    } catch (error: Throwable) {
        error
    }
    if (refreshError != null) {
        CoreLogger.e(
            tag = "OrderUtil",
            message = "支付会话已取得但页面缓存刷新失败 orderId=$orderId sessionId=${handle.sessionId}",
            throwable = refreshError
        )
    }
    // The handle is returned even when the refresh failed.
    return handle
}
