/*
 * Builds composable lambdas that show the business-data reset dialogs with every callback left
 * empty, so they render but react to nothing. The confirm content appears alone or inside a
 * 900-wide CoreFormDialog, and a second pair repeats this with the TABLES scope.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.data.reset.BusinessDataResetScope
import com.selvero.xyxpos.core.ui.dialog.CoreFormDialog
import com.selvero.xyxpos.library.manager.PasswordDialogManager
import com.selvero.xyxpos.setting.R

internal val unlockPasswordDialogLambda: @Composable () -> Unit = {
    PasswordDialogManager.PasswordDialog(
        title = stringResource(R.string.setting_business_data_reset_unlock_title),
        correctPassword = "PASSWORD_PLACEHOLDER",
        onVerificationSuccess = {},
        onVerificationFailed = {},
        onResetPassword = {},
        onDismiss = {}
    )
}

/**
 * No scope is passed, so the content's default scope applies.
 */
internal val confirmDialogContentLambda: @Composable () -> Unit = {
    BusinessDataResetConfirmDialogContent(
        onDismiss = {},
        onConfirm = {}
    )
}

/**
 * Passes confirmDialogContentLambda itself as content, so edits to that lambda change this dialog
 * too.
 */
internal val confirmFormDialogLambda: @Composable () -> Unit = {
    CoreFormDialog(
        onDismiss = {},
        widthDp = 900f,
        content = confirmDialogContentLambda
    )
}

internal val tablesConfirmDialogContentLambda: @Composable () -> Unit = {
    BusinessDataResetConfirmDialogContent(
        scope = BusinessDataResetScope.TABLES,
        onDismiss = {},
        onConfirm = {}
    )
}

internal val tablesConfirmFormDialogLambda: @Composable () -> Unit = {
    CoreFormDialog(
        onDismiss = {},
        widthDp = 900f,
        content = tablesConfirmDialogContentLambda
    )
}
