/*
 * Decides whether the move-desk dialog can open. With an open desk id, it loads the move targets
 * and, only when some exist, hands them to the Compose state that the dialog reads.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderMoveDeskUiState
import com.hjq.toast.Toaster

/**
 * 显示移桌选项的入口。
 *
 * 综合流程：
 * 1. 若没有当前打开的餐桌，提示用户没有可移动的餐桌。
 * 2. 调用 [loadOpenDeskMoveTargets] 获取可移动的目标餐桌列表。
 * 3. 若没有可用目标，提示用户“当前没有空闲餐桌可移入”。
 * 4. 若有选项，写入对话框数据并设置 showMoveDeskDialog 为 true。
 */
internal suspend fun showMoveDeskOptions(
    deskId: Long?,
    context: Context,
    moveDeskOptions: MutableState<List<OrderMoveDeskUiState>>,
    showMoveDeskDialog: MutableState<Boolean>
) {
    if (deskId == null) {
        Toaster.show(context.getString(R.string.pos_no_open_table_to_move))
        return
    }
    val targets = loadOpenDeskMoveTargets(deskId)
    if (targets.isEmpty()) {
        Toaster.show(context.getString(R.string.pos_there_are_currently_no_free_tables_to_move_into))
        return
    }
    // The options are set before the visibility flag, so the dialog reads the newly loaded list
    // once it turns visible.
    moveDeskOptions.value = targets
    showMoveDeskDialog.value = true
}
