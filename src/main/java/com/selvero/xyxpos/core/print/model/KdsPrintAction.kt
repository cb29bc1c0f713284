/*
 * Maps the kitchen-display step an order item is waiting on to the print action that marks that
 * step done, each action carrying a string resource for its label.
 */
package com.selvero.xyxpos.core.print.model

import androidx.annotation.StringRes
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess

enum class KdsPrintAction(@param:StringRes val labelRes: Int) {
    GARNISH_COMPLETE(R.string.core_kds_print_garnish_complete),
    COOKING_COMPLETE(R.string.core_kds_print_cooking_complete),
    PASS_COMPLETE(R.string.core_kds_print_pass_complete);

    companion object {
        fun fromProcess(process: OrderGoodsKdsProcess): KdsPrintAction {
            return when (process) {
                OrderGoodsKdsProcess.WAIT_GARNISH -> GARNISH_COMPLETE
                OrderGoodsKdsProcess.WAIT_COOKING -> COOKING_COMPLETE
                OrderGoodsKdsProcess.WAIT_PASS -> PASS_COMPLETE
                // A completed item has no pending step, so this case throws IllegalStateException
                // instead of returning an action.
                OrderGoodsKdsProcess.COMPLETED -> error("已完成工序不能再次生成完成打印")
            }
        }
    }
}
