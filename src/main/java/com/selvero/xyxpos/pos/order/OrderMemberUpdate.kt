/*
 * Persists the order's member link through OrderUtil. It then mirrors the same id and text into
 * the page's Compose state, notifies onOrderChanged and closes the member dialog.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.util.OrderUtil

/**
 * 文件职责：订单内会员调整的持久化动作，负责更新会员关联并回写本地状态。
 */

internal suspend fun updateOrderMemberAction(
    orderId: Long,
    params: OrderDetailPageParams,
    selectedMemberId: Long?,
    selectedMemberText: String?,
    runtimeMemberId: MutableState<Long?>,
    runtimeMemberTitle: MutableState<String>,
    showMemberDialog: MutableState<Boolean>
) {
    OrderUtil.updateOrderMember(
        orderId = orderId,
        deskId = params.deskId,
        memberId = selectedMemberId,
        memberText = selectedMemberText
    )
    // These lines run only after updateOrderMember returns normally. If it throws, the local state
    // stays unchanged and the dialog stays open.
    runtimeMemberId.value = selectedMemberId
    runtimeMemberTitle.value = selectedMemberText.orEmpty()
    params.onOrderChanged?.invoke(orderId)
    showMemberDialog.value = false
}
