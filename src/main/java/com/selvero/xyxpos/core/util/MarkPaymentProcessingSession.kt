package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.OrderPaymentRequestAmountMode
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionHandle
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger

import java.math.BigDecimal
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
        try {
            // Loading the order, choosing the config and beginning the session all run with this
            // shop id and origin validator bound.
            val authorization =
                paymentDatabase.localOrderCommandTransactor().withAuthorizedShopIdAndOriginValidator(
                    authorizedShopId = shopToken.shopId,
                    validateOrigin = validateOrigin
                ) {
                    val repository = paymentDatabase.localPaymentRepository()
                    val latestOrderRecord =
                        repository.loadActiveOrderRecord(orderId, shopToken.shopId, validateOrigin)
                    val order = latestOrderRecord.order
                    // ONLINE_DELIVERY orders use the delivery machine config and every other
                    // source uses the cashier one. A missing config throws here, so no session is
                    // begun.
                    val paymentConfig =
                        if (order.orderSource == "ONLINE_DELIVERY") {
                            paymentDatabase.paymentConfigDao()
                                .getByMachine(PaymentMachineType.ONLINE_DELIVERY.name)
                        } else {
                            paymentDatabase.paymentConfigDao()
                                .getByMachine(PaymentMachineType.CASHIER.name)
                        } ?: error("未找到可用支付配置")
                    // The amount is rounded to two places once, and that value feeds the
                    // allocation, the requested cents and the event JSON alike.
                    val paymentAmount = requestedAmount.toDouble().roundTo2()
                    val normalizedOrder = OrderUtil.normalizePaymentOrderFinance(
                        order = order,
                        orderItems = latestOrderRecord.orderItems
                    )
                    val allocationTotal = OrderUtil.resolvePaymentAllocationTotal(
                            order = normalizedOrder,
                        requestedAmount = paymentAmount
                    )
                    val activeDiscount = repository.findApplicableActiveDiscount(orderId)
                    // The selected erase config id overrides the order's own. Absent prices and
                    // discount amounts are sent as zero.
                    val result = repository.beginPaymentProcessing(
                        shopId = order.shopId,
                        orderId = orderId,
                        priceCents = PaymentSessionFinanceService.decimalAmountToCents(
                            normalizedOrder.oughtPayPrice ?: 0.0
                        ),
                        quantity = OrderUtil.resolveOrderQuantity(latestOrderRecord.orderItems),
                        eraseCents = PaymentSessionFinanceService.decimalAmountToCents(
                            normalizedOrder.erasePrice ?: 0.0
                        ),
                        eraseSource = normalizedOrder.eraseSource,
                        eraseConfigId = selectedEraseConfigId ?: normalizedOrder.eraseConfigId,
                        paymentConfigId = paymentConfig.id,
                        activeDiscountId = activeDiscount?.id,
                        activeDiscountLabel = OrderUtil.activeDiscountLabel(activeDiscount),
                        activeDiscountSourceRate = activeDiscount?.rateLabel,
                        activeDiscountPercentText = activeDiscount?.percentText,
                        activeDiscountAmountCents = activeDiscount?.discountAmountCents ?: 0L,
                        allocationTotal = allocationTotal,
                        requestedAmountCents = PaymentSessionFinanceService.decimalAmountToCents(paymentAmount),
                        amountMode = amountMode,
                        shopName = order.shopName,
                        eventJson = OrderUtil.buildPaymentSessionEventJson(
                            orderId = orderId,
                            paymentConfig = paymentConfig,
                            allocationTotal = allocationTotal,
                            requestedAmount = paymentAmount
                        ),
                        maxEventId = repository.findMaxLocalEventId(),
                        commandSource = "app.local",
                        paymentBatchNo = OrderUtil.buildLocalPaymentBatchNo(),
                        validateOrigin = validateOrigin
                    )
                    // requestedAmount here is the caller's unrounded value, while the session rows
                    // were written from the rounded one.
                    LocalPaymentSessionHandle(
                        shopId = result.shopId,
                        orderId = result.orderId,
                        sessionId = result.sessionId,
                        payToken = result.payToken,
                        paymentBatchNo = result.paymentBatchNo,
                        paymentConfigName = result.paymentConfigName,
                        allocationTotal = allocationTotal.toDouble(),
                        requestedAmount = requestedAmount,
                        amountMode = amountMode
                    )
                }
            authorization.value
        } catch (error: Throwable) {
            throw error
        }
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
