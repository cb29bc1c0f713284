/*
 * Deletes one goods inventory setting and feeds the outcome back into page state. The write runs
 * on the IO dispatcher through unlimitedInventorySetWork. commitGoodsManageInventoryChange
 * receives that write together with a lambda that resets the UI and a lambda that reports the
 * change. Any failure inside the block, other than cancellation, is caught and shown as a toast.
 */
package com.selvero.xyxpos.pos.goods

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R
import com.hjq.toast.Toaster
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteGoodsInventory(
    targetType: GoodsInventoryTargetType,
    rowId: Long,
    specId: Long?,
    refreshPageState: () -> Unit,
    deleteStartedAt: Long,
    actionTargetRowIdState: MutableState<Long?>,
    deletingInventoryRowIdState: MutableState<Long?>,
    context: Context
) {
    runCatching {
        // Captured once, before any suspension, so the later report uses the shop scope that was
        // current when the delete began.
        val expectedShopToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        commitGoodsManageInventoryChange(
            {
                // Deleting the inventory setting puts the target back to unlimited stock.
                withContext(
                    Dispatchers.IO,
                    unlimitedInventorySetWork(
                        targetType = targetType,
                        rowId = rowId,
                        specId = specId
                    )
                )
            },
            {
                // Both markers are cleared before refreshPageState runs, so the refresh sees
                // neither of them set.
                actionTargetRowIdState.value = null
                deletingInventoryRowIdState.value = null
                refreshPageState()
                // cost is the time elapsed since deleteStartedAt. For example, a start at 1000 and
                // a current reading of 1250 gives cost=250ms.
                CoreLogger.perf("GoodsInvTrace", "stage=delete_dialog_closed targetId=$rowId cost=${SystemClock.elapsedRealtime() - deleteStartedAt}ms")
            },
            {
                GoodsInventoryReportManager.dispatchAndReportInventoryChangedAsync(
                    database,
                    "goods_manage_delete_inventory",
                    expectedShopToken
                )
            }
        )
    }.onFailure { error ->
        // Cancellation must propagate instead of being reported as a failed delete
        if (error is CancellationException) throw error
        // Only the deleting marker is reset here, and actionTargetRowIdState keeps its value.
        deletingInventoryRowIdState.value = null
        CoreLogger.w("GoodsInvTrace", "删除库存失败 targetId=$rowId error=${error.message.orEmpty()}")
        // Shows the request's own failure text when one exists, and otherwise falls back to the
        // generic save-failed string.
        Toaster.show(error.requestFailureTextOrNull()?.resolve(context) ?: context.getString(R.string.pos_save_failed_please_try_again))
    }
}
