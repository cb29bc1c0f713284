/*
 * Holds two composable lambdas that render AppScreenLockScreen with fixed sample states and no-op
 * callbacks, one for each authentication mode.
 */
package com.selvero.xyxpos.ordersystem.lock

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.login.LoginUserUiState
import com.selvero.xyxpos.login.PasswordVerifyState

/**
 * Shows short-password mode after a failed check: two digits entered, verifyState Error, and a
 * sample staff user.
 */
internal val appScreenLockShortPasswordPreview: @Composable () -> Unit = {
    AppScreenLockScreen(
        uiState = AppScreenLockUiState(
            user = LoginUserUiState(
                name = "当前员工",
                avatarText = "当前",
                avatarStartColor = Color(0xFFF6C4B0),
                avatarEndColor = Color(0xFF7F5447),
            ),
            password = "12",
            authenticationMode = AppScreenLockAuthenticationMode.SHORT_PASSWORD,
            verifyState = PasswordVerifyState.Error,
        ),
        onDigitClick = {},
        onClearClick = {},
        onUnlockClick = {},
        onDeleteClick = {},
    )
}

/**
 * Only the mode is set; every other field keeps the AppScreenLockUiState defaults, so no user or
 * password is passed.
 */
internal val appScreenLockTapToUnlockPreview: @Composable () -> Unit = {
    AppScreenLockScreen(
        uiState = AppScreenLockUiState(
            authenticationMode = AppScreenLockAuthenticationMode.TAP_TO_UNLOCK,
        ),
        onDigitClick = {},
        onClearClick = {},
        onUnlockClick = {},
        onDeleteClick = {},
    )
}
