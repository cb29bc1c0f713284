/*
 * Shows the insufficient member balance dialog from one fixed UI state.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable

import com.selvero.xyxpos.selforder.bean.SelfMemberPayInsufficientUiState

/**
 * The balance text, $ 2.00, is below the amount text, $ 12.40; both are fixed strings, and
 * dismissing does nothing.
 */
internal val selfMemberPayInsufficientDialogLambda: @Composable () -> Unit = {
    val state = SelfMemberPayInsufficientUiState(
        memberName = "Demo Member",
        memberId = 1001L,
        memberNo = "M1001",
        memberMobile = "13800000000",
        amountText = "$ 12.40",
        balanceText = "$ 2.00"
    )
    SelfMemberPayInsufficientDialog(
        uiState = state,
        onDismiss = {}
    )
}
