/*
 * Submits a dish return by running cancelDishReturn on Dispatchers.IO. The outcome becomes either
 * a refreshed order with reset edit state or an error notice. Only a true result counts as
 * success; a false result and an exception both take the error path, and an exception is logged
 * with all return parameters first.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * 退菜提交流程：
 * 1. 在 IO 执行装配好的退菜保存；
 * 2. 保存异常只在这里写日志，外层统一收敛为失败结果；
 * 3. 成功后刷新订单并关闭弹层，失败时显示错误提示。
 */
internal suspend fun submitReturnDish(
    context: Context,
    currentOrderId: Long?,
    orderActionToken: ShopDataScopeToken,
    refundPackageItemId: Long?,
    quantity: Int,
    reason: String,
    returnOptions: DishReturnOptions,
    refundItemId: Long?,
    onOrderChanged: ((Long) -> Unit)?,
    showRefundDishDialog: MutableState<Boolean>,
    editModeSelectedId: MutableState<Long?>,
    editMode: MutableState<OrderActionEditMode>,
    selectedDishId: MutableState<String?>,
    selectedRefundDish: MutableState<OrderDishUiState?>,
    refundDishSubmitting: MutableState<Boolean>,
) {
    try {
        // 取消异常继续向上抛出，其余异常收敛为失败结果
        val saveResult = try {
            Result.success(
                withContext(Dispatchers.IO) {
                    cancelDishReturn(
                        orderActionToken = orderActionToken,
                        refundPackageItemId = refundPackageItemId,
                        quantity = quantity,
                        reason = reason,
                        returnOptions = returnOptions,
                        refundItemId = refundItemId
                    )
                }
            )
        } catch (e: CancellationException) {
            // Coroutine cancellation skips the logging and the error notice; finally still clears
            // the submitting flag.
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        saveResult.exceptionOrNull()?.let {
            // 记录退菜保存异常及相关参数。
            CoreLogger.e(
                tag = "ReturnDish",
                message = "退菜保存异常 orderId=$currentOrderId itemId=$refundItemId packageItemId=$refundPackageItemId quantity=$quantity reason=$reason returnOptions=$returnOptions",
                throwable = it
            )
        }
        // On success the refresh callback runs only when an order id exists. Then the dialog, edit
        // mode and both dish selections are reset.
        if (saveResult.getOrNull() == true) {
            currentOrderId?.let { orderId -> onOrderChanged?.invoke(orderId) }
            showRefundDishDialog.value = false
            editModeSelectedId.value = null
            editMode.value = OrderActionEditMode.NONE
            selectedDishId.value = null
            selectedRefundDish.value = null
        } else {
            // failure is null when the save returned false, so returnDishFailureMessage receives
            // null in that case.
            val failure = saveResult.exceptionOrNull()
            CoreProminentNoticeManager.showError(returnDishFailureMessage(failure).resolve(context))
        }
    } finally {
        // Cleared on every exit, including a rethrown cancellation.
        refundDishSubmitting.value = false
    }
}
