/*
 * Renders the app's lock screen from an AppScreenLockUiState, choosing between a short-password
 * keypad dialog and a full-screen tap panel. The caller owns the state and receives all input as
 * callbacks: digit, delete and clear events come only from the dialog, and onUnlockClick fires
 * only from the tap panel. The panel is clickable only in TAP_TO_UNLOCK mode. Its second line of
 * text shows whether the mode is LOADING, tappable or neither.
 */
package com.selvero.xyxpos.ordersystem.lock

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.adapt.CorePortraitBox
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.background.CoreAuthenticationBackground
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.login.LoginPasswordDialog
import com.selvero.xyxpos.login.R

@Composable
fun AppScreenLockScreen(
    uiState: AppScreenLockUiState,
    onDigitClick: (String) -> Unit,
    onDeleteClick: () -> Unit,
    onClearClick: () -> Unit,
    onUnlockClick: () -> Unit,
) {
    // Copied to a local so the null check below smart-casts it for the dialog's user argument.
    val user = uiState.user
    // SHORT_PASSWORD with a null user falls through to the tap panel. Because that mode is neither
    // TAP_TO_UNLOCK nor LOADING, the panel is not clickable and shows the unavailable message.
    if (uiState.authenticationMode == AppScreenLockAuthenticationMode.SHORT_PASSWORD && user != null) {
        // The close button is hidden and onDismiss does nothing, so the dialog stays until the
        // caller changes the state. onUnlockClick is never called on this path.
        LoginPasswordDialog(
            user = user,
            password = uiState.password,
            verifyState = uiState.verifyState,
            onDigitClick = onDigitClick,
            onDeleteClick = onDeleteClick,
            onClearClick = onClearClick,
            showClose = false,
            onDismiss = {},
            hint = stringResource(R.string.login_enter_current_account_short_password_to_unlock),
        )
    } else {
        AppScreenLockTapContent(
            mode = uiState.authenticationMode,
            onUnlockClick = onUnlockClick,
        )
    }
}

@Composable
private fun AppScreenLockTapContent(
    mode: AppScreenLockAuthenticationMode,
    onUnlockClick: () -> Unit,
) {
    // Only TAP_TO_UNLOCK enables the click handler; every other mode draws the same panel with
    // clicks disabled.
    val interactive = mode == AppScreenLockAuthenticationMode.TAP_TO_UNLOCK
    // Remembered so the clickable keeps one interaction source across recompositions; with
    // indication set to null, taps show no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    // designWidthDp uses the same 430 width as the previews.
    CorePortraitBox(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1C1B1B))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = interactive,
                onClick = onUnlockClick,
            ),
        designWidthDp = AppScreenLockDesignWidthDp,
    ) {
        CoreAuthenticationBackground(Modifier.fillMaxSize())

        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 48.sdp()),
            verticalArrangement = Arrangement.spacedBy(24.sdp()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(CoreR.string.core_common_screen_locked),
                color = Color.White,
                fontSize = 48.ssp(),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // In LOADING only the title is shown; otherwise the subtitle either invites a tap or
            // says unlocking is unavailable.
            if (mode != AppScreenLockAuthenticationMode.LOADING) {
                Text(
                    text = stringResource(
                        if (interactive) {
                            CoreR.string.core_common_tap_anywhere_to_unlock
                        } else {
                            CoreR.string.core_common_screen_lock_unavailable
                        },
                    ),
                    color = Color(0xFFD7D9E0),
                    fontSize = 24.ssp(),
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

private const val AppScreenLockDesignWidthDp = 430f

@Preview(widthDp = 430, heightDp = 932, showBackground = true)
@Composable
private fun AppScreenLockScreenPreview() {
    OrderSystemTheme {
        // The default state is LOADING with no user, so this preview shows only the title on a
        // non-clickable panel.
        AppScreenLockScreen(
            uiState = AppScreenLockUiState(),
            onDigitClick = {},
            onDeleteClick = {},
            onClearClick = {},
            onUnlockClick = {},
        )
    }
}

@Preview(widthDp = 430, heightDp = 932, showBackground = true)
@Composable
private fun AppScreenLockTapToUnlockPreview() {
    OrderSystemTheme {
        // Only authenticationMode changes, so the panel is clickable and shows the tap hint.
        AppScreenLockScreen(
            uiState = AppScreenLockUiState(
                authenticationMode = AppScreenLockAuthenticationMode.TAP_TO_UNLOCK,
            ),
            onDigitClick = {},
            onDeleteClick = {},
            onClearClick = {},
            onUnlockClick = {},
        )
    }
}
