/*
 * Supplies two preview lambdas that render the password dialog with a sample user and empty
 * callbacks, one in the Idle verify state and one in the Error state, so both looks can be checked
 * without any real verification running.
 */
package com.selvero.xyxpos.login

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Preview content for the password dialog in its idle and error states.
object `ComposableSingletonsLoginPasswordDialogKt` {
    /**
     * Idle state with a three-character password; every callback is empty, so taps never change
     * what is shown.
     */
    internal val loginPasswordDialogIdlePreview: @Composable () -> Unit = {
        LoginPasswordDialog(
            user = LoginUserUiState("Preview user", "PU", Color(0xFFF6C4B0), Color(0xFF7F5447)),
            password = "123",
            verifyState = PasswordVerifyState.Idle,
            onDigitClick = {},
            onDeleteClick = {},
            onClearClick = {},
            onDismiss = {},
        )
    }

    /**
     * Error state paired with a six-character password, a longer entry than the idle preview.
     */
    internal val loginPasswordDialogErrorPreview: @Composable () -> Unit = {
        LoginPasswordDialog(
            user = LoginUserUiState("Preview user", "PU", Color(0xFFF6D8A2), Color(0xFF7A6550)),
            password = "123456",
            verifyState = PasswordVerifyState.Error,
            onDigitClick = {},
            onDeleteClick = {},
            onClearClick = {},
            onDismiss = {},
        )
    }
}
