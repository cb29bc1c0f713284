/*
 * Saves a member change for an order by running updateOrderMemberAction inside
 * orderActionWithNotice, which is given a log label and a failure message resource. The selecting
 * flag is cleared afterwards, whatever the outcome.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.pos.R

/**
 * 文件职责：订单页会员修改保存，回写订单会员信息并刷新详情展示。
 */

internal suspend fun saveOrderMemberAction(
    context: Context,
    orderId: Long,
    selectedMemberId: Long?,
    params: OrderDetailPageParams,
    selectedMemberText: String?,
    runtimeMemberId: MutableState<Long?>,
    runtimeMemberTitle: MutableState<String>,
    showMemberDialog: MutableState<Boolean>,
    memberSelecting: MutableState<Boolean>
) {
    try {
        orderActionWithNotice(
            context = context,
            actionContext = "订单会员修改 orderId=$orderId memberId=$selectedMemberId",
            failureMessage = R.string.pos_save_failed_please_try_again
        ) {
            updateOrderMemberAction(
                orderId = orderId,
                params = params,
                selectedMemberId = selectedMemberId,
                selectedMemberText = selectedMemberText,
                runtimeMemberId = runtimeMemberId,
                runtimeMemberTitle = runtimeMemberTitle,
                showMemberDialog = showMemberDialog
            )
        }
    } finally {
        // Because this sits in finally, memberSelecting resets on success, on a thrown error and
        // on coroutine cancellation alike.
        memberSelecting.value = false
    }
}
