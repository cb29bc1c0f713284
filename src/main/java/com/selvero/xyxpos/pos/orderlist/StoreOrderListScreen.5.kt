package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.OrderUtil
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

private fun submitStoreOrderOperation(
    coroutineScope: CoroutineScope,
    target: StoreOrderOperationTarget,
    operationCoordinator: StoreOrderOperationCoordinator,
    expectedRefundShopToken: ShopDataScopeToken?,
    cancelReason: String,
    cancelPrintKitchenTicket: Boolean,
    returnInventory: Boolean,
    refundReason: String,
    refundReturnInventory: Boolean,
    refundPrintGuestTicket: Boolean,
    refundPrintKitchenTicket: Boolean,
    onResult: (StoreOrderOperationTarget, Boolean) -> Unit,
    onGateReleased: () -> Unit,
): Boolean {
    // Returns false without launching when the coordinator refuses this target; true only means
    // the work was started.
    if (!operationCoordinator.tryStart(target)) return false
    val task = coroutineScope.launchIsolated {
        try {
            // Both operation types need the token, so a null or changed shop scope throws here,
            // outside the inner try: onResult is skipped, the gate is released below, and the
            // error is rethrown.
            val refundToken = requireNotNull(expectedRefundShopToken)
            ShopDataScope.requireUnchanged(refundToken)
            // Cancellation is rethrown; any other failure is reported as an unsuccessful result.
            val finalSuccess = try {
                val hasPayment = when (target.operationType) {
                    // A refund is taken to have a completed payment without looking it up.
                    StoreOrderOperationType.REFUND -> true
                    StoreOrderOperationType.CANCEL -> OrderUtil.loadCompletedPaymentLines(target.orderId).isNotEmpty()
                }
                val executionType = resolveStoreOrderOperationExecution(
                    operationType = target.operationType,
                    hasCompletedPayment = hasPayment,
                )
                CoreLogger.i(
                    "StoreOrderList",
                    "店内订单操作开始 orderId=${target.orderId} type=${target.operationType} " +
                        "execution=$executionType hasCompletedPayment=$hasPayment",
                )
                Result.success(
                    when (executionType) {
                        StoreOrderOperationExecution.CANCEL -> OrderUtil.cancelOrder(
                            orderId = target.orderId,
                            cancelReason = cancelReason,
                            restoreStock = returnInventory,
                            notifyKitchen = true,
                            printKitchenTicket = cancelPrintKitchenTicket,
                        )
                        StoreOrderOperationExecution.REFUND -> {
                            // Checked again right before refunding, so a shop change during the
                            // payment lookup stops the refund; a throw here is logged and reported
                            // as false.
                            ShopDataScope.requireUnchanged(requireNotNull(expectedRefundShopToken))
                            OrderUtil.refundCompletedOrder(
                                orderId = target.orderId,
                                refundReason = refundReason,
                                restoreStock = refundReturnInventory,
                                printCustomerTicket = refundPrintGuestTicket,
                                printKitchenTicket = refundPrintKitchenTicket,
                            )
                        }
                        // Reported as unsuccessful without touching the order.
                        StoreOrderOperationExecution.PAYMENT_REQUIRES_HANDLING -> false
                    }
                )
            } catch (throwable: Throwable) {
                if (throwable is CancellationException) throw throwable
                Result.failure(throwable)
            }.getOrElse { throwable ->
                CoreLogger.e("StoreOrderList", "店内订单操作异常 orderId=${target.orderId} type=${target.operationType}", throwable)
                false
            }
            // An exception thrown by onResult also reaches the outer catch.
            onResult(target, finalSuccess)
        } catch (throwable: Throwable) {
            if (operationCoordinator.finishFailure(target)) {
                onGateReleased()
            }
            throw throwable
        }
    }
    // Also runs on cancellation or failure that the body's catch did not see; the gate is released
    // only when finishFailure returns true.
    task.invokeOnCompletion { throwable ->
        if (throwable != null && operationCoordinator.finishFailure(target)) {
            onGateReleased()
        }
    }
    return true
}
