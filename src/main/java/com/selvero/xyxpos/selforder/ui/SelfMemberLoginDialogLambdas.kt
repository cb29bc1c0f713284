/*
 * Renders the member login dialog from a fixed UI state whose input text is already filled in.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable

import com.selvero.xyxpos.selforder.bean.SelfMemberLoginUiState

/**
 * All four callbacks do nothing, so edits are never written back to the state.
 */
internal val selfMemberLoginDialogLambda: @Composable () -> Unit = {
    val state = SelfMemberLoginUiState(
        inputText = "13800000000"
    )
    SelfMemberLoginDialog(
        uiState = state,
        onInputChange = {},
        onQueryMember = {},
        onRegisterMember = {},
        onDismiss = {}
    )
}
