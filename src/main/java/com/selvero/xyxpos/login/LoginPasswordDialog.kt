/*
 * Draws a full-screen short-password entry dialog for one login user: the public composable wraps
 * the private content in CoreDialogContentScope, and the content stacks a background, an optional
 * close button, an avatar, a hint and LoginPasswordPinPad. The caller owns all state: password and
 * verifyState come in as values, while digit, delete, clear and dismiss events go back out through
 * callbacks. verifyState chooses both the dot color and an optional one-line status message, with
 * verifyColor supplying the per-state color. Vertical spacing and sizes all scale by one factor
 * read from the window metrics.
 */
package com.selvero.xyxpos.login

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.background.CoreAuthenticationBackground
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.core.ui.image.CoreRemoteAvatarImage
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

/**
 * Painted under CoreAuthenticationBackground, so this color shows wherever that background leaves
 * the area uncovered.
 */
private val LOGIN_PASSWORD_FALLBACK_COLOR = Color(0xFF1C1B1B)

/**
 * Stateless entry point: it never changes password or verifyState itself, so the parent must
 * update them in response to the callbacks for the dots and messages to change.
 */
@Composable
fun LoginPasswordDialog(
    user: LoginUserUiState,
    password: String,
    verifyState: PasswordVerifyState,
    onDigitClick: (String) -> Unit,
    onDeleteClick: () -> Unit,
    onClearClick: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    dismissible: Boolean = true,
    showClose: Boolean = true,
    hint: String = stringResource(R.string.login_please_enter_the_short_login_password)
) {
    CoreDialogContentScope(
        widthDp = 860f
    ) {
        LoginPasswordDialogWindowContent(
            user = user,
            password = password,
            verifyState = verifyState,
            onDigitClick = onDigitClick,
            onDeleteClick = onDeleteClick,
            onClearClick = onClearClick,
            onDismiss = onDismiss,
            modifier = modifier,
            dismissible = dismissible,
            showClose = showClose,
            hint = hint
        )
    }
}

@Composable
private fun LoginPasswordDialogWindowContent(
    user: LoginUserUiState,
    password: String,
    verifyState: PasswordVerifyState,
    onDigitClick: (String) -> Unit,
    onDeleteClick: () -> Unit,
    onClearClick: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    dismissible: Boolean = true,
    showClose: Boolean = true,
    hint: String = stringResource(R.string.login_please_enter_the_short_login_password)
) {
    // Back presses are handled here only while dismissible is true; showClose is separate, so a
    // shown close button still calls onDismiss even when dismissible is false.
    BackHandler(enabled = dismissible) { onDismiss() }
    val windowMetrics = LocalComposeWindowMetrics.current
    // One factor drives topSpace, avatarSize, the two gaps and the pin pad scale, so they stay in
    // proportion; for example, a heightScale of 0.5 gives a 95f.sdp avatar and a 30f.sdp top
    // space.
    val heightScale = windowMetrics.shortHeightScale(0.5625f, 0.82f)
    val topSpace = (60f * heightScale).sdp
    val avatarSize = (190f * heightScale).sdp
    val avatarToHintSpace = (36f * heightScale).sdp
    val hintToPadSpace = (28f * heightScale).sdp
    val errorColor = verifyColor(verifyState)
    // The when is exhaustive over PasswordVerifyState, so adding a state needs a branch here and
    // in verifyColor; Idle and Success map to null, meaning no status text.
    val errorMessageRes = when (verifyState) {
        PasswordVerifyState.Idle -> null
        PasswordVerifyState.Success -> null
        PasswordVerifyState.Error -> R.string.login_password_is_wrong_please_re_enter
        PasswordVerifyState.Locked -> R.string.login_too_many_attempts_try_again_later
    }
    val errorText = errorMessageRes?.let { stringResource(it) }

    // A single subcompose slot is measured with the incoming constraints, and every placeable sits
    // at the origin inside a layout that takes the full maximum width and height.
    SubcomposeLayout(modifier = modifier.fillMaxSize()) { constraints ->
        val placeables = subcompose(LoginPasswordDialogSlot) {
            // The dots use the theme primary color only while Idle; Success, Error and Locked use
            // their verifyColor, so the dots and the status text share one color outside Idle.
            val borderColor = if (verifyState == PasswordVerifyState.Idle) {
                MaterialTheme.colorScheme.primary
            } else {
                errorColor
            }
            // The remembered source, null indication and empty onClick make the box consume taps
            // so they don't reach whatever lies beneath the dialog, and no ripple is shown.
            val interactionSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(LOGIN_PASSWORD_FALLBACK_COLOR)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = {}
                    )
            ) {
                CoreAuthenticationBackground(modifier = Modifier.fillMaxSize())

                // The button is pinned to the top-end corner with fixed dp sizes, so unlike the
                // column below it doesn't follow heightScale.
                if (showClose) {
                    CoreDialogCloseButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 40.sdp, end = 48.sdp),
                        backgroundColor = Color.Transparent,
                        contentColor = Color.White,
                        size = 72.dp,
                        iconSize = 32.dp
                    )
                }

                // Anchored at the top center and pushed down by topSpace, so the column's vertical
                // position follows heightScale.
                Column(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = topSpace),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // 头像
                    Box(
                        modifier = Modifier
                            .size(avatarSize)
                            .clip(CircleShape)
                            .background(
                                Brush.linearGradient(
                                    listOf(
                                        user.avatarStartColor,
                                        user.avatarEndColor
                                    )
                                )
                            )
                    ) {
                        // The two user gradient colors are drawn behind the image, and avatarText
                        // is passed as the fallback content, centered in white.
                        CoreRemoteAvatarImage(
                            url = user.avatarUrl,
                            modifier = Modifier.fillMaxSize(),
                            fallback = {
                                Text(
                                    text = user.avatarText,
                                    color = Color.White,
                                    fontSize = 56.ssp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.align(Alignment.Center)
                                )
                            }
                        )
                    }

                    Spacer(modifier = Modifier.height(avatarToHintSpace))

                    // 提示语
                    Text(
                        text = hint,
                        color = Color.White,
                        fontSize = 36.ssp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        lineHeight = 54.ssp,
                    )

                    // 密码点与键盘
                    Spacer(modifier = Modifier.height(hintToPadSpace))
                    // statusContent emits nothing when errorText is null, so Idle and Success show
                    // no message; maxLines = 1 keeps an Error or Locked message to one line.
                    LoginPasswordPinPad(
                        password = password,
                        dotColor = borderColor,
                        scale = heightScale, // 所有组件的缩放比例
                        onDigitClick = onDigitClick,
                        onDeleteClick = onDeleteClick,
                        onClearClick = onClearClick,
                        statusContent = {
                            errorText?.let { text ->
                                Text(
                                    text = text,
                                    color = errorColor,
                                    fontSize = 24.ssp,
                                    fontWeight = FontWeight.Medium,
                                    textAlign = TextAlign.Center,
                                    lineHeight = 36.ssp,
                                    maxLines = 1
                                )
                            }
                        }
                    )
                }
            }
        }.map { measurable -> measurable.measure(constraints) }

        // Content is measured and placed on every pass, whether or not the dialog is dismissible.
        layout(constraints.maxWidth, constraints.maxHeight) {
            placeables.forEach { placeable ->
                placeable.place(0, 0)
            }
        }
    }
}

/**
 * Each PasswordVerifyState maps to a fixed color; Idle gives white, which the status text never
 * uses because Idle has no message.
 */
private fun verifyColor(verifyState: PasswordVerifyState): Color {
    return when (verifyState) {
        PasswordVerifyState.Idle -> Color.White
        PasswordVerifyState.Success -> Color(0xFF7CFFB2)
        PasswordVerifyState.Error -> Color(0xFFFF9B9B)
        PasswordVerifyState.Locked -> Color(0xFFFFC266)
    }
}

/**
 * Preview of the normal entry state: the mock user at index 2 with two digits typed and
 * verifyState Idle, so the dots use the primary color and no message appears.
 */
@Composable
@Preview(name = "SAMPLEPOS - 短密码弹窗", group = "SAMPLEPOS", widthDp = 1920, heightDp = 1080, showBackground = true, backgroundColor = 0x00FFFFFF)
private fun LoginPasswordDialogPreview() {
    OrderSystemTheme {
        LoginPasswordDialog(
            user = LoginUserMockData.users[2],
            password = "12",
            verifyState = PasswordVerifyState.Idle,
            onDigitClick = {},
            onDeleteClick = {},
            onClearClick = {},
            onDismiss = {}
        )
    }
}

/**
 * Preview of the wrong-password state: four digits typed with verifyState Error, which shows the
 * re-enter message and colors the dots with the Error color.
 */
@Composable
@Preview(name = "SAMPLEPOS - 短密码报错", group = "SAMPLEPOS", widthDp = 1920, heightDp = 1080, showBackground = true, backgroundColor = 0x00FFFFFF)
private fun LoginPasswordDialogErrorPreview() {
    OrderSystemTheme {
        LoginPasswordDialog(
            user = LoginUserMockData.users[2],
            password = "1234",
            verifyState = PasswordVerifyState.Error,
            onDigitClick = {},
            onDeleteClick = {},
            onClearClick = {},
            onDismiss = {}
        )
    }
}
