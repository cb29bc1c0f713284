/*
 * Staff approval PIN dialog built on the shared numeric password dialog. It holds no state of its
 * own: the caller keeps the typed password and any error text and passes them in. Digit, delete,
 * clear and dismiss presses go back to the caller through the callbacks.
 */
package com.selvero.xyxpos.core.ui.authorization

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.library.manager.PasswordDialogManager

@Composable
fun CoreStaffAuthorizationPasswordDialog(
    password: String,
    errorMessage: String?,
    onDigitClick: (String) -> Unit,
    onClearClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onDismiss: () -> Unit,
    approverName: String = "",
    enabled: Boolean = true
) {
    PasswordDialogManager.PasswordDialog(
        title = approverName.ifBlank {
            stringResource(R.string.core_authorization_ui_approval_password)
        },
        password = password,
        onNumberClick = onDigitClick,
        onBackspaceClick = onDeleteClick,
        onClearClick = onClearClick,
        onDismiss = onDismiss,
        errorMessage = errorMessage,
        enabled = enabled,
        hint = stringResource(R.string.core_authorization_ui_enter_pin_to_approve)
    )
}

@Preview(showBackground = true)
@Composable
private fun CoreStaffAuthorizationPasswordDialogPreview() {
    // The app theme wraps the preview so it shows the same styling as at runtime.
    OrderSystemTheme {
        CoreStaffAuthorizationPasswordDialog(
            password = "••••",
            errorMessage = "",
            onDigitClick = {},
            onClearClick = {},
            onDeleteClick = {},
            onDismiss = {},
            approverName = "Sample Approver"
        )
    }
}
