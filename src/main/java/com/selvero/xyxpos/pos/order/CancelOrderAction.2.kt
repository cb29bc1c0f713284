package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
        // Any exception from the scope check lands in the generic handler below and shows the
        // cancel-failed notice.
        ShopDataScope.requireUnchanged(orderActionToken)
        val paymentLines = OrderUtil.loadCompletedPaymentLines(cancelOrderId)
        // Orders with a completed payment are refused. The early return keeps the dialog open, and
        // finally still clears the submitting flag.
        if (paymentLines.isNotEmpty()) {
            CoreProminentNoticeManager.showError(context.getString(R.string.pos_action_cancel_has_payment))
            return
        }
        val cancelSucceeded = withContext(Dispatchers.IO) {
            cancelOrderInBackground(
                orderId = cancelOrderId,
                cancelReason = reason,
                returnInventory = returnInventory,
                printGuestTicket = printGuestTicket,
                printKitchenTicket = cancelPrintKitchen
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
            // The next unfinished order is looked up only after a successful cancel, so the
            // coordinator sees the updated order state.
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
        // These two are not reset when an exception is thrown, so the dialog stays open after that
        // path.
        pendingCancelReasonOrderId.value = null
    } catch (exception: CancellationException) {
        // Rethrown so coroutine cancellation is not logged or shown as a failed cancel.
        throw exception
    } catch (exception: Exception) {
        CoreLogger.e(
            "OrderCancel",
            "撤单失败 orderId=$cancelOrderId reason=$reason returnInventory=$returnInventory",
            exception
        )
        CoreProminentNoticeManager.showError(context.getString(R.string.pos_quick_order_cancel_failed))
    } finally {
        // Runs on every path, including the early return and cancellation, so submitting never
        // stays stuck on.
        cancelOrderSubmitting.value = false
    }
}
