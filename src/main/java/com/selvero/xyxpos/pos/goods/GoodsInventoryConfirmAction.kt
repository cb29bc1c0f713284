/*
 * Runs the confirm step of setting a goods item's inventory from the manage screen. It logs the
 * new and previous values, then hands commitGoodsManageInventoryChange three steps: a local write
 * on the IO dispatcher through GoodsInventoryCountSetTask, a UI reset that clears the submitting
 * flag and selected target and refreshes the page, and scheduling an asynchronous inventory
 * report. The Compose MutableState holders are shared with the caller, so the flags flipped here
 * drive the screen directly. Any failure other than cancellation resets only the submitting flag
 * and shows a toast.
 */
package com.selvero.xyxpos.pos.goods

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.goods.GoodsManageCardUiState
import com.hjq.toast.Toaster
import java.math.BigDecimal
import java.util.concurrent.CancellationException

internal class GoodsInventoryConfirmAction(
    private val targetType: GoodsInventoryTargetType,
    private val targetId: Long,
    private val target: GoodsManageCardUiState,
    private val count: BigDecimal,
    private val daily: BigDecimal,
    private val remain: BigDecimal,
    private val mode: String?,
    private val dbEntity: MutableState<GoodsInventoryEntity?>,
    private val refreshPageState: () -> Unit,
    private val inventorySubmitting: MutableState<Boolean>,
    private val inventoryTarget: MutableState<GoodsManageCardUiState?>,
    private val context: Context
) {
    suspend fun invoke() {
        // runCatching also catches CancellationException, so onFailure rethrows it first;
        // otherwise a cancelled coroutine would be shown to the user as a save failure.
        runCatching {
            // Captured before any write and passed as expectedShopToken to the asynchronous
            // report, so the report carries the shop token in effect when confirm began.
            val shopToken = ShopDataScope.captureToken()
            val database = CoreDatabaseManager.database
            // Missing previous values are logged as -1 for set count and remaining and 0 for
            // deduct; with no stored entity the line ends previousSet=-1 previousRemain=-1
            // previousDeduct=0.
            CoreLogger.i(
                tag = "GoodsInvTrace",
                message = "stage=goods_manage_inventory_confirm type=${targetType.value} id=$targetId name=${target.title} count=$count daily=$daily remain=$remain mode=${mode.orEmpty()} previousSet=${dbEntity.value?.count ?: -1} previousRemain=${dbEntity.value?.remainToday ?: -1} previousDeduct=${dbEntity.value?.deductCount ?: 0}"
            )
            commitGoodsManageInventoryChange(
                applyLocalChange = {
                    GoodsInventoryCountSetTask(
                        targetType = targetType,
                        targetId = targetId,
                        count = count,
                        target = target,
                        mode = mode,
                        daily = daily,
                        remain = remain
                    ).invoke()
                },
                onLocalChangeCommitted = {
                    inventorySubmitting.value = false
                    inventoryTarget.value = null
                    refreshPageState()
                },
                scheduleSynchronization = {
                    GoodsInventoryReportManager.dispatchAndReportInventoryChangedAsync(
                        database = database,
                        trigger = "goods_manage_set_inventory",
                        expectedShopToken = shopToken
                    )
                }
            )
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            // Unlike the success callback, this path leaves inventoryTarget as it was and only
            // releases the submitting flag so the user can try again.
            inventorySubmitting.value = false
            CoreLogger.w(
                tag = "GoodsInv",
                message = "库存设置失败 targetId=$targetId error=${throwable.message.orEmpty()}"
            )
            // Prefers the failure text carried by the throwable, resolved against context, and
            // falls back to the generic save-failed string when there is none.
            val message = throwable.requestFailureTextOrNull()?.resolve(context)
                ?: context.getString(R.string.pos_save_failed_please_try_again)
            Toaster.show(message)
        }
    }
}
