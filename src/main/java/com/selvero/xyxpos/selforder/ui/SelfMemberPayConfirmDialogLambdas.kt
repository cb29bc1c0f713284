/*
 * Shows the member pay confirmation dialog built from one fixed UI state.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable

import com.selvero.xyxpos.selforder.bean.SelfMemberPayConfirmUiState

/**
 * Amount and balance arrive as ready-formatted strings rather than being computed here; confirm
 * and dismiss both do nothing.
 */
internal val selfMemberPayConfirmDialogLambda: @Composable () -> Unit = {
    val state = SelfMemberPayConfirmUiState(
        memberName = "Demo Member",
        memberId = 1001L,
        memberNo = "M1001",
        memberMobile = "13800000000",
        amountText = "$ 12.40",
        balanceText = "$ 88.00"
    )
    SelfMemberPayConfirmDialog(
        uiState = state,
        onDismiss = {},
        onConfirm = {}
    )
}
