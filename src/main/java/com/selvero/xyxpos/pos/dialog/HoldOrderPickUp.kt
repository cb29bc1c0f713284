/*
 * Runs the pick-up callback for one hold id inside orderActionWithNotice, then resets the shared
 * pickingUp flag.
 */
package com.selvero.xyxpos.pos.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.order.orderActionWithNotice

internal suspend fun pickUpHoldOrder(
    context: Context,
    onPickUp: suspend (Long) -> Boolean,
    holdId: Long,
    pickingUp: MutableState<Boolean>
) {
    try {
        orderActionWithNotice(
            context = context,
            actionContext = "取单",
            failureMessage = R.string.pos_failed_to_recall_order_try_again
        ) {
            onPickUp(holdId)
        }
    } finally {
        pickingUp.value = false
    }
}
