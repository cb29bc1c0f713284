/*
 * Holds a preview lambda that renders the revoke confirmation dialog using the title, message and
 * button text from previewRevokeDialogUiState; confirming and dismissing do nothing.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.Composable

object ComposableSingletonsMemberTransactionRevokeConfirmDialog {

    @JvmField
    val revokeConfirmDialogPreview: @Composable () -> Unit = {
        MemberTransactionRevokeConfirmDialog(
            title = previewRevokeDialogUiState.confirmTitle,
            message = previewRevokeDialogUiState.confirmMessage,
            confirmButtonText = previewRevokeDialogUiState.confirmButtonText,
            onConfirm = {},
            onDismiss = {},
        )
    }
}
