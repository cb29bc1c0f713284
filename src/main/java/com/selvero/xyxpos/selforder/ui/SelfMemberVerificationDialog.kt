/*
 * Renders the member verification dialog in one of two modes picked by state.mode: "email_code"
 * asks for an emailed code, with a resend action and a masked email note, and any other value asks
 * for a masked member password. The composable only reads state. Every user action leaves through
 * the callbacks, so the caller owns the state and must feed back input text, sending, countdown
 * and verifying flags. Text and slot content for the input row and the action area are handed to
 * SelfMemberVerificationFrame.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfMemberVerificationUiState

@Composable
internal fun SelfMemberVerificationDialog(
    state: SelfMemberVerificationUiState,
    onInputChange: (String) -> Unit,
    onSendCode: (() -> Unit)? = null,
    onSwitchMode: (() -> Unit)? = null,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Only the exact string "email_code" selects code mode; every other value falls through to
    // password mode.
    val emailCodeMode = state.mode == "email_code"
    val title = if (emailCodeMode) {
        stringResource(R.string.self_enter_registered_email_verification_code)
    } else {
        stringResource(R.string.self_enter_member_password_for_verification)
    }
    // The note is non-null only in code mode with a non-blank email, and that email is passed
    // through maskSelfMemberEmail first.
    val maskedEmail = state.memberEmail
        ?.takeIf { emailCodeMode && it.isNotBlank() }
        ?.let(::maskSelfMemberEmail)
    // Password mode hides typed characters, while codes are shown as typed.
    val passwordTransformation = if (emailCodeMode) {
        VisualTransformation.None
    } else {
        PasswordVisualTransformation()
    }
    // The short mode heading becomes the frame title, and the longer prompt held in the local
    // `title` becomes the description.
    SelfMemberVerificationFrame(
        title = stringResource(
            if (emailCodeMode) {
                R.string.self_verification_code_verification
            } else {
                R.string.self_password_verification
            }
        ),
        description = title,
        note = maskedEmail,
        onDismiss = onDismiss,
        input = {
            SelfMemberLookupTextField(
                value = state.inputText,
                onValueChange = onInputChange,
                onImeAction = onConfirm,
                enabled = !state.verifying,
                modifier = Modifier.padding(top = 12.sdp()),
                placeholder = stringResource(
                    if (emailCodeMode) {
                        R.string.self_email_verification_code
                    } else {
                        R.string.self_member_password
                    }
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (emailCodeMode) {
                        KeyboardType.Number
                    } else {
                        KeyboardType.Password
                    }
                ),
                visualTransformation = passwordTransformation,
                trailingIcon = if (emailCodeMode) {
                    {
                        // The label is checked in a fixed order: sending wins over countdown, and
                        // countdown wins over the plain resend text. For example, with sendingCode
                        // false and countdownSeconds 30, the label is the resend-after format
                        // filled with 30. The action is enabled only when state.canSendCode is
                        // true and onSendCode was supplied, so leaving out the callback always
                        // disables it.
                        SelfMemberLookupInlineAction(
                            text = when {
                                state.sendingCode -> stringResource(com.selvero.xyxpos.core.R.string.core_common_sending)
                                state.countdownSeconds > 0 -> stringResource(R.string.self_resend_after_s_format, state.countdownSeconds)
                                else -> stringResource(R.string.self_resend_code)
                            },
                            enabled = state.canSendCode && onSendCode != null,
                            onClick = { onSendCode?.invoke() }
                        )
                    }
                } else {
                    // Password mode has no trailing action.
                    null
                }
            )
        },
        actions = {
            state.errorMessage?.takeIf(String::isNotBlank)?.let {
                // The error line shows only for a non-null, non-blank message, placed above the
                // confirm button.
                Text(
                    text = it,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 13.sdp(), vertical = 8.sdp()),
                    color = Color(0xFFD43D2C),
                    fontSize = 12.ssp(),
                    textAlign = TextAlign.Center
                )
            }
            com.selvero.xyxpos.selforder.ui.SelfMemberLookupPrimaryButton(
                text = stringResource(
                    if (state.verifying) {
                        // Only the label follows state.verifying; whether the button is enabled
                        // comes solely from state.canVerify.
                        R.string.self_verifying
                    } else {
                        com.selvero.xyxpos.core.R.string.core_common_confirm
                    }
                ),
                enabled = state.canVerify,
                onClick = onConfirm
            )
            if (state.hasEmail && onSwitchMode != null) {
                // The mode-switch link needs both state.hasEmail and a caller-supplied
                // onSwitchMode. It is disabled while a verify or a code send is running, and its
                // label names the mode the user would switch to.
                SelfMemberLookupBottomActions(
                    actions = listOf(
                        SelfMemberLookupAction(
                            text = stringResource(
                                if (emailCodeMode) {
                                    R.string.self_password_verification
                                } else {
                                    R.string.self_email_verification
                                }
                            ),
                            enabled = !state.verifying && !state.sendingCode,
                            onClick = onSwitchMode
                        )
                    )
                )
            } else {
                // Without the switch link, this spacer fills the bottom of the dialog.
                Spacer(modifier = Modifier.padding(bottom = 32.sdp()))
            }
        }
    )
}

@Preview
@Composable
private fun SelfMemberVerificationDialogPreview() {
    OrderSystemTheme(430f) {
        // The preview shows code mode without onSendCode or onSwitchMode, so the resend action is
        // disabled and no switch link appears.
        SelfMemberVerificationDialog(
            state = SelfMemberVerificationUiState(
                memberId = 1L,
                memberName = "Member",
                mode = "email_code",
                memberEmail = "member@example.com"
            ),
            onInputChange = {},
            onConfirm = {},
            onDismiss = {}
        )
    }
}
