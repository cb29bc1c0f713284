/*
 * Runs the member update inside orderActionWithNotice, passing a log label and a failure string
 * resource, and always clears the member-selecting flag afterwards.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.pos.R

/**
 * 更新订单会员并显示反馈。
 *
 * 通过 orderActionWithNotice 执行修改，并传入保存失败的提示文案，
 * 最后重置 isMemberSelecting 状态并在 finally 中确保执行。
 */
internal suspend fun updateOrderMemberWithNotice(
    context: Context,
    orderId: Long?,
    memberId: Long?,
    deskId: Long?,
    memberName: String,
    onOrderChanged: ((Long?) -> Unit)?,
    showMemberDialog: MutableState<Boolean>,
    isMemberSelecting: MutableState<Boolean>
) {
    try {
        orderActionWithNotice(
            context,
            "订单会员修改 orderId=$orderId memberId=$memberId",
            R.string.pos_save_failed_please_try_again
        ) {
            updateOrderMemberAndNotify(
                orderId = orderId,
                deskId = deskId,
                memberId = memberId,
                memberName = memberName,
                onOrderChanged = onOrderChanged,
                showMemberDialog = showMemberDialog
            )
        }
    } finally {
        // This sits in finally, so the flag resets whether the update succeeds, throws or is
        // cancelled, and isMemberSelecting never stays true after this call.
        isMemberSelecting.value = false
    }
}
