/*
 * Runs the clear-all action for held orders, closes the dialog only when clearing is confirmed,
 * and otherwise increments refreshVersion.
 */
package com.selvero.xyxpos.pos.dialog

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.order.orderActionWithNotice

/**
 * 清空全部挂单，失败闭合，不误关面板。
 */
internal suspend fun clearHeldOrders(
    context: Context,
    onDismiss: () -> Unit,
    onClearAll: suspend () -> Boolean,
    refreshVersion: MutableIntState,
    clearing: MutableState<Boolean>,
) {
    try {
        // A failed result counts as false, so an error keeps the dialog open.
        val cleared = orderActionWithNotice(
            context,
            actionContext = "清空挂单",
            failureMessage = R.string.pos_failed_to_clear_held_orders_try_again,
            action = { onClearAll() },
        ).getOrDefault(false)
        if (cleared) {
            onDismiss()
        } else {
            refreshVersion.intValue++
        }
    } finally {
        // The finally block resets the clearing flag even when the action or onDismiss throws.
        clearing.value = false
    }
}
