/*
 * Cancels a whole order through OrderUtil. The first overload only forwards the flags; the two UI
 * overloads wrap it with a token check, a refusal when completed payment lines exist, the cancel
 * on Dispatchers.IO, and then either OrderGroupCompletionCoordinator moving on or an error notice.
 * Both UI overloads clear the submitting flag in finally, so callers set it before calling.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.util.OrderUtil
import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.selvero.xyxpos.core.data.order.pendingLocalMutationOrNull

/**
 * 取消整单业务原子动作。
 */
internal suspend fun cancelOrderAction(
    orderId: Long,
    reason: String,
    returnInventory: Boolean,
    printGuestTicket: Boolean,
    cancelPrintKitchen: Boolean,
): Boolean {
    // Returns OrderUtil's result as is, with cancelPrintKitchen passed as printKitchenTicket; any
    // exception reaches the caller.
    return OrderUtil.cancelOrder(
        orderId = orderId,
        reason = reason,
        returnInventory = returnInventory,
        printGuestTicket = printGuestTicket,
        printKitchenTicket = cancelPrintKitchen,
    )
}

/**
 * Reports failures and exceptions by notice rather than throwing, except coroutine cancellation.
 */
internal suspend fun cancelOrderAction(
    cancelOrderId: Long,
    orderActionToken: ShopDataScopeToken,
    context: Context,
    onSplitOrderSelected: (Long) -> Unit,
    reason: String,
    returnInventory: Boolean,
    printGuestTicket: Boolean,
    cancelPrintKitchen: Boolean,
    showCancelOrderDialog: MutableState<Boolean>,
    pendingCancelReasonOrderId: MutableState<Long?>,
    cancelOrderSubmitting: MutableState<Boolean>
) {
    try {
        // Runs before any order data is read; if it throws, the generic catch below shows the
        // cancel-failed notice.
        ShopDataScope.requireUnchanged(orderActionToken)
        val paymentLines = OrderUtil.loadCompletedPaymentLines(cancelOrderId)
        // An order with any completed payment is not cancelled. Returning here leaves the dialog
        // open and the pending reason id set, while finally still clears the submitting flag.
        if (paymentLines.isNotEmpty()) {
            CoreProminentNoticeManager.showError(context.getString(R.string.pos_action_cancel_has_payment))
            return
        }
        val cancelSucceeded = withContext(Dispatchers.IO) {
            cancelOrderAction(
                orderId = cancelOrderId,
                reason = reason,
                returnInventory = returnInventory,
                printGuestTicket = printGuestTicket,
                cancelPrintKitchen = cancelPrintKitchen
            )
        }
        if (!cancelSucceeded) {
            CoreProminentNoticeManager.showError(
                context.getString(
                    R.string.pos_void_failed_reason,
                    context.getString(R.string.pos_status_update_failed_local_status_unchanged)
                )
            )
        } else {
            // Loaded only after a successful cancel, then passed with the cancelled id and
            // onSplitOrderSelected to continueOrFinish.
            val nextOrderIdAfterCancel = OrderGroupCompletionCoordinator.loadNextUnfinishedOrderId(cancelOrderId)
            OrderGroupCompletionCoordinator.continueOrFinish(
                context,
                cancelOrderId,
                nextOrderIdAfterCancel,
                onSplitOrderSelected
            )
        }
        // 撤单失败提示后同样关闭撤单弹窗
        showCancelOrderDialog.value = false
        pendingCancelReasonOrderId.value = null
    } catch (exception: CancellationException) {
        // Rethrown untouched so that a cancelled job does not show a failure notice.
        throw exception
    } catch (exception: Exception) {
        // Any other exception, from the token check, the payment lookup or the cancel, is logged
        // with the id, reason and inventory flag, and the dialog stays open.
        CoreLogger.e(
            "OrderCancel",
            "撤单失败 orderId=$cancelOrderId reason=$reason returnInventory=$returnInventory",
            exception
        )
        CoreProminentNoticeManager.showError(context.getString(R.string.pos_quick_order_cancel_failed))
    } finally {
        cancelOrderSubmitting.value = false
    }
}

/**
 * Unlike the overload above, this one adds a success notice and maps only exceptions from the
 * cancel to a notice. Exceptions from the token check or the payment lookup propagate after
 * finally runs.
 */
internal suspend fun cancelOrderAction(
    cancelOrderId: Long,
    orderActionToken: ShopDataScopeToken,
    context: Context,
    params: OrderDetailPageParams,
    reason: String,
    returnInventory: Boolean,
    printGuestTicket: Boolean,
    cancelPrintKitchen: Boolean,
    showCancelOrderDialog: MutableState<Boolean>,
    pendingCancelReasonOrderId: MutableState<Long?>,
    cancelOrderSubmitting: MutableState<Boolean>
) {
    try {
        ShopDataScope.requireUnchanged(orderActionToken)
        val details = OrderUtil.loadCompletedPaymentLines(cancelOrderId)
        if (details.isNotEmpty()) {
            CoreProminentNoticeManager.showError(context.getString(R.string.pos_action_cancel_has_payment))
        } else {
            // Cancellation is never turned into a failed result; it always propagates.
            val cancelled = try {
                // Wrapping the cancel in Result lets its exception be logged and shown below
                // instead of escaping.
                Result.success(
                    withContext(Dispatchers.IO) {
                        cancelOrderAction(cancelOrderId, reason, returnInventory, printGuestTicket, cancelPrintKitchen)
                    }
                )
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Result.failure(e)
            }
            val error = cancelled.exceptionOrNull()
            if (error == null) {
                // getOrThrow cannot throw here because error is null.
                if (cancelled.getOrThrow()) {
                    val nextOrderId = OrderGroupCompletionCoordinator.loadNextUnfinishedOrderId(cancelOrderId)
                    val cancelNotice = context.getString(R.string.pos_current_order_cancelled_notice)
                    CoreProminentNoticeManager.showSuccess(cancelNotice)
                    OrderGroupCompletionCoordinator.continueOrFinish(
                        context,
                        cancelOrderId,
                        nextOrderId,
                        params.onSplitOrderSelected
                    )
                } else {
                    val message = context.getString(
                        R.string.pos_void_failed_reason,
                        context.getString(R.string.pos_status_update_failed_local_status_unchanged)
                    )
                    CoreProminentNoticeManager.showError(message)
                }
            } else {
                if (error is CancellationException) throw error
                CoreLogger.e(
                    "OrderCancel",
                    "撤单未完成 orderId=$cancelOrderId reason=$reason returnInventory=$returnInventory",
                    error
                )
                // Uses the pending local mutation's message resource when the error carries one;
                // otherwise the generic cancel-failed text is shown.
                val publicError = error.pendingLocalMutationOrNull()
                val message = context.getString(publicError?.messageResId ?: R.string.pos_quick_order_cancel_failed)
                CoreProminentNoticeManager.showError(message)
            }
            // Success and both failure paths close the dialog; the payment refusal does not.
            showCancelOrderDialog.value = false
            pendingCancelReasonOrderId.value = null
        }
    } finally {
        cancelOrderSubmitting.value = false
        // Reports false for this order on every exit, including thrown exceptions.
        params.onLocalCancellationChanged?.invoke(cancelOrderId, false)
    }
}
