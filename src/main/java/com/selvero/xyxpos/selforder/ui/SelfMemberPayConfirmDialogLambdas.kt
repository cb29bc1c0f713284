package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable

import com.selvero.xyxpos.selforder.bean.SelfMemberPayConfirmUiState

/**
 * Amounts are preformatted strings, so nothing checks that afterBalance agrees with payAmount.
 * Both callbacks do nothing.
 */
internal val selfMemberPayConfirmDialogLambda: @Composable () -> Unit = {
    val state = SelfMemberPayConfirmUiState(
        memberName = "Demo Member",
        memberId = 1001L,
        memberCard = "M1001",
        memberPhone = "13800000000",
        payAmount = "$ 12.40",
        afterBalance = "$ 88.00"
    )
    SelfMemberPayConfirmDialog(
        state = state,
        onCancel = {},
        onConfirm = {}
    )
}
