package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.Composable

/**
 * Preview only. Both callbacks are no-ops, so dismissing or continuing the refund changes
 * nothing.
 */
object ComposableSingletonsMemberTransactionRevokeDialog {
    @JvmField
    val revokeDialogPreview: @Composable () -> Unit = {
        MemberTransactionRevokeDialog(
            uiState = previewRevokeDialogUiState,
            onDismiss = {},
            onContinueRefund = {},
        )
    }
}
