/*
 * Submits a dish return and applies its outcome to the order detail screen's state. The return
 * call runs on the IO dispatcher and is wrapped in a Result, so a failure does not escape as an
 * exception. A failure is logged with the order, item, quantity, reason and options. Any outcome
 * other than a true result shows an error notice. On success, the order-changed callback fires and
 * the dialog, edit mode and every selected-item state holder are reset. The submitting flag is
 * cleared on every exit, including cancellation.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.bean.order.OrderDishUiState
import com.selvero.xyxpos.pos.dialog.DishReturnOptions

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun submitRefundDish(
    context: Context,
    params: OrderDetailPageParams,
    orderActionToken: ShopDataScopeToken?,
    currentOrderId: Long?,
    refundDishSubmitting: MutableState<Boolean>,
    showRefundDishDialog: MutableState<Boolean>,
    selectedRefundDish: MutableState<OrderDishUiState?>,
    selectedRefundItemName: MutableState<String?>,
    selectedRefundItemQuantity: MutableState<Int?>,
    selectedRefundItemId: MutableState<Long?>,
    selectedRefundPackageItemId: MutableState<Long?>,
    selectedDishId: MutableState<String?>,
    selectedAddedLineId: MutableState<Long?>,
    editMode: MutableState<OrderActionEditMode>,
    editModeSelectedId: MutableState<Long?>,
    refundItemId: Long?,
    refundPackageItemId: Long?,
    quantity: Int,
    reason: String,
    returnOptions: DishReturnOptions
) {
    // The finally block resets the submitting flag even when cancellation is rethrown, so the
    // submit control cannot stay locked.
    try {
        // Cancellation is rethrown; any other failure is kept in the result
        val result = try {
            Result.success(
                withContext(Dispatchers.IO) {
                    // A null token makes requireNotNull throw IllegalArgumentException, which is
                    // caught below and reported as a failed return rather than crashing.
                    cancelDishReturn(
                        orderActionToken = requireNotNull(orderActionToken),
                        refundPackageItemId = refundPackageItemId,
                        quantity = quantity,
                        reason = reason,
                        returnOptions = returnOptions,
                        refundItemId = refundItemId
                    )
                }
            )
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Result.failure(e)
        }
        // These values are copied into locals so the log message reports exactly the identifiers
        // this submission used.
        val orderId = currentOrderId
        val itemId = refundItemId
        val packageItemId = refundPackageItemId
        result.onFailure {
            CoreLogger.e(
                "ReturnDish",
                "退菜保存异常 orderId=$orderId itemId=$itemId packageItemId=$packageItemId quantity=$quantity reason=$reason returnOptions=$returnOptions",
                it
            )
        }
        // Success needs the call to return exactly true; a false result goes to the error branch
        // with a null exception, as does a failure, which passes its exception.
        if (result.getOrNull() != true) {
            CoreProminentNoticeManager.showError(returnDishFailureMessage(result.exceptionOrNull()).resolve(context))
        } else {
            // The callback gets the page state's order id, not currentOrderId, and is skipped when
            // that id is null.
            params.pageState.orderId?.let { params.onOrderChanged?.invoke(it) }
            // Every selection holder is nulled so the next return starts without leftovers from
            // this one.
            showRefundDishDialog.value = false
            editModeSelectedId.value = null
            editMode.value = OrderActionEditMode.NONE
            selectedRefundDish.value = null
            selectedRefundItemName.value = null
            selectedRefundItemQuantity.value = null
            selectedRefundItemId.value = null
            selectedRefundPackageItemId.value = null
            selectedDishId.value = null
            selectedAddedLineId.value = null
        }
    } finally {
        refundDishSubmitting.value = false
    }
}
