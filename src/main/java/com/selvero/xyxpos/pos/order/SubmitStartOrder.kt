/*
 * Holds a quick order from the start-order page. The chosen items are split into goods and package
 * lists on the Default dispatcher and submitted on the IO dispatcher. The result is then reported,
 * and the screen is closed on success. The finally block clears submitting and submitGate on every
 * exit path, which frees the hold the caller placed on them.
 */
package com.selvero.xyxpos.pos.order

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.startorder.StartOrderDiningType
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderPageUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState
import com.hjq.toast.Toaster
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.selvero.xyxpos.core.R as CoreR

/**
 * 提交挂单逻辑。
 *
 * 仅当没有当前打开的餐桌时，才提交新挂单。
 * 未选择任何商品时提示用户先选择商品。
 * 成功时显示提示并结束页面，失败时记录日志并使用通用错误文案提示。
 * 最终恢复提交状态，允许下一次提交。
 */
internal suspend fun submitStartOrder(
    deskId: Long?,
    context: Context,
    submitGate: AtomicBoolean,
    pageState: StartOrderPageUiState,
    selectedItems: State<List<StartOrderSelectedItemUiState>>,
    selectedDiningType: MutableState<StartOrderDiningType>,
    runtimeOpenDeskInfo: MutableState<StartOrderOpenDeskInfoUiState>,
    submitting: MutableState<Boolean>
) {
    try {
        // Returning here still runs the finally block, so the gate and the submitting flag are
        // reset even though nothing was sent.
        if (deskId != null) {
            return
        }
        // first holds the goods items and second the package items.
        val selectedItemLists = withContext(Dispatchers.Default) {
            buildStartOrderSubmitItems(selectedItems.value, pageState.products)
        }
        // Submission goes ahead if either list has entries. For example, one package item and zero
        // goods items still holds the order.
        if (selectedItemLists.first.isNotEmpty() || selectedItemLists.second.isNotEmpty()) {
            withContext(Dispatchers.IO) {
                submitQuickOrder(
                    submitItems = selectedItemLists.first,
                    submitPackageItems = selectedItemLists.second,
                    context = context,
                    selectedDiningType = selectedDiningType,
                    runtimeOpenDeskInfo = runtimeOpenDeskInfo
                )
            }
            // This is reached only if submitQuickOrder returns without throwing. The page is
            // finished only when the context is an Activity.
            CoreProminentNoticeManager.showSuccess(context.getString(R.string.pos_order_held))
            (context as? Activity)?.finish()
        } else {
            Toaster.show(context.getString(CoreR.string.core_common_select_an_item))
        }
    } catch (throwable: CancellationException) {
        // Cancellation is rethrown so the coroutine stops normally, instead of being logged and
        // shown as a failed hold by the Throwable handler below.
        throw throwable
    } catch (throwable: Throwable) {
        CoreLogger.e("QuickOrder", "快速点餐挂单失败", throwable)
        CoreProminentNoticeManager.showError(context.getString(R.string.pos_failed_to_hold_order_try_again))
    } finally {
        submitting.value = false
        // The gate is cleared last, so a new submission can claim it only after the UI flag has
        // been reset.
        submitGate.set(false)
    }
}
