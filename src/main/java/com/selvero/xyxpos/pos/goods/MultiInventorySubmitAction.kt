/*
 * Turns each multi-spec inventory row into a spec-level set request and hands three steps to
 * commitGoodsManageInventoryChange: the IO write, the local reset through
 * resetMultiInventorySubmit, and the asynchronous change report. The shop scope token and the
 * database are read before that call and passed to the report. Any non-cancellation failure clears
 * the submitting flag, logs the error and shows a toast.
 */
package com.selvero.xyxpos.pos.goods

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryQuantity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.goods.GoodsInventorySetRequest
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.goods.GoodsManageCardUiState
import com.selvero.xyxpos.pos.bean.goods.GoodsManageMultiInventoryRowUiState
import com.hjq.toast.Toaster
import java.util.concurrent.CancellationException

/**
 * 清理多规格库存提交状态。
 */
private fun GoodsManageMultiInventoryContent.resetMultiInventorySubmit() {
    multiInventorySubmitting = false
    multiInventoryTarget = null
    // Runs after both fields are cleared, so the refreshed page state no longer shows a submit in
    // progress or a target.
    refreshPageState()
}

/**
 * 提交多规格库存修改。
 */
internal suspend fun GoodsManageMultiInventoryContent.multiInventorySubmitAction(rows: List<GoodsManageMultiInventoryRowUiState>, target: GoodsManageCardUiState) {
    // runCatching also catches coroutine cancellation, so onFailure has to rethrow it.
    runCatching {
        // Captured once before the write and passed to the report as expectedShopToken.
        val dataScopeToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.database

        // Builds one request per row, so an empty rows list gives an empty request list. Rows
        // marked unlimited send UNLIMITED instead of currentCount.
        val requests = rows.map { row ->
            GoodsInventorySetRequest(
                // 多规格页一次提交的是多个规格，不是商品总库存。
                targetType = GoodsInventoryTargetType.SPEC,
                targetId = row.specificationId,
                count = if (row.isUnlimited) GoodsInventoryQuantity.UNLIMITED else row.currentCount,
                specId = row.specificationId,
                isSpec = true,
                goodsName = target.title,
                specName = row.specificationName
            )
        }

        // 写库、重置提交状态和库存变更上报交由 commitGoodsManageInventoryChange 调度。
        commitGoodsManageInventoryChange(
            { multiInventorySetIoBlock(requests) },
            onLocalChangeCommitted = { resetMultiInventorySubmit() },
            scheduleSynchronization = {
                GoodsInventoryReportManager.dispatchAndReportInventoryChangedAsync(
                    database = database,
                    trigger = "goods_manage_set_spec_inventory",
                    expectedShopToken = dataScopeToken
                )
            }
        )
    }.onFailure { error ->
        // 协程取消不当作保存失败处理。
        if (error is CancellationException) throw error
        // Only the submitting flag is reset here. multiInventoryTarget stays set, and
        // refreshPageState is not called.
        multiInventorySubmitting = false
        CoreLogger.w(
            "GoodsInv",
            "多规格库存设置失败 goodsId=${target.id} error=${error.message.orEmpty()}"
        )
        // Uses the request failure text when there is one, and otherwise falls back to the generic
        // save-failed string.
        Toaster.show(
            requestFailureTextOrNull(error)?.resolve(context)
                ?: context.getString(R.string.pos_save_failed_please_try_again)
        )
    }
}
