/*
 * Holds a preview lambda for the pin pad with a three-character password, scale 1f and empty
 * callbacks.
 */
package com.selvero.xyxpos.login

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Preview content for the password pin pad.
object `ComposableSingletonsLoginPasswordPinPadKt` {
    /**
     * Because every callback is empty, pressing keys never changes the password shown.
     */
    internal val loginPasswordPinPadPreview: @Composable () -> Unit = {
        LoginPasswordPinPad(
            password = "123",
            dotColor = Color(0xFFFF7300),
            scale = 1f,
            onDigitClick = {},
            onDeleteClick = {},
            onClearClick = {},
        )
    }
}
