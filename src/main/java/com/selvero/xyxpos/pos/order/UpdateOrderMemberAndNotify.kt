/*
 * Writes the member to the order through OrderUtil, then notifies onOrderChanged and hides the
 * member dialog; both steps run only if the write returns without throwing.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.util.OrderUtil

/**
 * 更新订单会员并通知完成。
 *
 * 更新成功后通知 onOrderChanged 并关闭会员弹窗。
 */
internal suspend fun updateOrderMemberAndNotify(
    orderId: Long?,
    deskId: Long?,
    memberId: Long?,
    memberName: String,
    onOrderChanged: ((Long?) -> Unit)?,
    showMemberDialog: MutableState<Boolean>
) {
    OrderUtil.updateOrderMember(
        orderId,
        deskId,
        memberId,
        memberName
    )
    onOrderChanged?.invoke(orderId)
    showMemberDialog.value = false
}
