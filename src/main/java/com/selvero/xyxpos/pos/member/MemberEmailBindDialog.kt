/*
 * Shows a dialog that binds an email address to a member in two steps: request a verification code
 * for the typed email, then submit the email and code together. The composable owns all the state:
 * email, code, two busy flags and a countdown. It passes snapshots of that state, plus setter
 * callbacks, to requestEmailCode and bindEmail. Those two functions validate the input, set their
 * busy flag, launch the repository call in the composable's scope, toast the outcome and clear the
 * flag in a finally block. While either flag is set, both action buttons and the code button are
 * disabled, and the same busy check goes into the dialog config.
 */
package com.selvero.xyxpos.pos.member

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberEmailBindDialogUiState
import com.hjq.toast.Toaster
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

@Composable
fun MemberEmailBindDialog(
    uiState: MemberEmailBindDialogUiState,
    onDismiss: () -> Unit,
    onBindSuccess: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Email and code are keyed on memberId, so they start over when a different member is shown.
    // The busy flags and the countdown below are not keyed, so they carry over across a member
    // change.
    var email by remember(uiState.memberId) { mutableStateOf(uiState.initialEmail) }
    var code by remember(uiState.memberId) { mutableStateOf("") }
    var codeRequesting by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    var countdownSeconds by remember { mutableIntStateOf(0) }

    // Runs on first composition and again whenever memberId or initialEmail changes. This also
    // resets the fields when only initialEmail changes, which the remember keys above would not
    // catch.
    CoreLaunchedEffect(uiState.memberId, uiState.initialEmail) {
        email = uiState.initialEmail
        code = ""
    }

    // Ticks the countdown down one step at a time. Each decrement changes the key, which cancels
    // this effect and launches a new one. Starting from 60, it goes 60, 59, … 1, 0 about a second
    // apart and stops once the value reaches 0.
    CoreLaunchedEffect(countdownSeconds) {
        if (countdownSeconds > 0) {
            delay(1000)
            countdownSeconds -= 1
        }
    }

    BaseDialog(
        onDismiss,
        config = BaseDialogConfig(
            true,
            Color(0x66221D1F),
            !submitting && !codeRequesting,
            maxWidthDp = 900f,
            cornerRadiusDp = 18f,
            background = DialogBackground.ColorBackground(Color.White),
        ),
    ) {
        CoreDialogScaffold(
            title = stringResource(id = uiState.titleResId),
            onClose = onDismiss,
            horizontalPadding = 32.dp,
            contentSpacing = 22.dp,
            actions = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(14.sdp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel is disabled while a request or submit is running.
                    MemberEmailActionButton(
                        text = stringResource(id = uiState.cancelButtonTextResId),
                        enabled = !submitting && !codeRequesting,
                        primary = false,
                        modifier = Modifier.weight(1f),
                        onClick = onDismiss,
                    )
                    // While submitting, the confirm label switches to the binding text. Like
                    // Cancel, this button is disabled while either call runs.
                    MemberEmailActionButton(
                        text = if (submitting) {
                            stringResource(id = R.string.pos_binding)
                        } else {
                            stringResource(id = uiState.confirmButtonTextResId)
                        },
                        enabled = !submitting && !codeRequesting,
                        primary = true,
                        modifier = Modifier.weight(1f),
                    ) {
                        // Receives the state values as they stand at click time. bindEmail checks
                        // the busy flags again, so a click that lands before recomposition still
                        // does nothing.
                        bindEmail(
                            context = context,
                            scope = scope,
                            email = email,
                            code = code,
                            submitting = submitting,
                            codeRequesting = codeRequesting,
                            onSubmittingChange = { submitting = it },
                            onBindSuccess = onBindSuccess,
                            onDismiss = onDismiss,
                            uiState = uiState,
                        )
                    }
                }
            },
        ) {
            Text(
                text = stringResource(
                    id = R.string.pos_member_has_been_created_you_can_continue_to_bind_your_format,
                    uiState.memberName,
                ),
                color = Color(0xFF6B7280),
                fontSize = 20.ssp,
            )

            MemberEmailTextField(
                label = stringResource(id = R.string.pos_email),
                value = email,
                onValueChange = { email = it.trim().take(80) },
                keyboardType = KeyboardType.Email,
                modifier = Modifier.fillMaxWidth(),
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.sdp),
                verticalAlignment = Alignment.Bottom,
            ) {
                MemberEmailTextField(
                    label = stringResource(id = R.string.pos_verification_code),
                    value = code,
                    onValueChange = { code = it.trim().take(12) },
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.weight(1f),
                )
                // The label follows a fixed priority: the sending text first, then the remaining
                // seconds (for example "42s"), otherwise the request label. The button is
                // clickable only when nothing is running and the countdown has reached 0.
                MemberEmailSmallButton(
                    text = when {
                        codeRequesting -> stringResource(id = CoreR.string.core_common_sending)
                        countdownSeconds > 0 -> "${countdownSeconds}s"
                        else -> stringResource(id = uiState.requestCodeButtonTextResId)
                    },
                    enabled = !codeRequesting && !submitting && countdownSeconds <= 0,
                    modifier = Modifier.width(160.sdp),
                    onClick = {
                        requestEmailCode(
                            context = context,
                            scope = scope,
                            email = email,
                            codeRequesting = codeRequesting,
                            submitting = submitting,
                            onCodeRequestingChange = { codeRequesting = it },
                            onCountdownStart = { countdownSeconds = 60 },
                        )
                    },
                )
            }
        }
    }
}

private fun isValidEmail(email: String): Boolean = Regex(
    pattern = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$",
).matches(email.trim())

/**
 * Sends a verification code to the given email. The countdown starts only after the repository
 * call succeeds, so a failed send leaves the button usable right away.
 */
private fun requestEmailCode(
    context: Context,
    scope: CoroutineScope,
    email: String,
    codeRequesting: Boolean,
    submitting: Boolean,
    onCodeRequestingChange: (Boolean) -> Unit,
    onCountdownStart: () -> Unit,
) {
    val normalizedEmail = email.trim()
    // A request is ignored if either call is already running, because each caller passes its busy
    // flags as they stood when it was invoked.
    if (codeRequesting || submitting) return
    if (!isValidEmail(normalizedEmail)) {
        Toaster.show(context.getString(R.string.pos_please_enter_the_correct_email_address))
        return
    }
    // The flag is set before the coroutine launches, so the buttons disable on the next
    // recomposition even if the call has not started yet.
    onCodeRequestingChange(true)
    scope.launchIsolated {
        try {
            // Cancellation is rethrown; any other failure is reported below.
            val result = try {
                Result.success(MemberRemoteRepository.requestMemberEmailCode(email = normalizedEmail))
            } catch (throwable: Throwable) {
                if (throwable is CancellationException) throw throwable
                Result.failure(throwable)
            }
            result.onSuccess {
                Toaster.show(context.getString(R.string.pos_verification_code_sent))
                // Sets the countdown to 60, which starts the ticking effect in the dialog.
                onCountdownStart()
            }.onFailure { throwable ->
                CoreLogger.e("mMember", "获取邮箱验证码失败 email=$normalizedEmail", throwable)
                val fallback = context.getString(CoreR.string.core_common_failed_to_send_code)
                // Shows the failure text that requestFailureTextOrNull extracts from the exception
                // if there is one, otherwise the generic send-failed string.
                val message = requestFailureTextOrNull(throwable)?.resolve(context) ?: fallback
                Toaster.show(message)
            }
        } finally {
            // In finally, so the flag is cleared on success, on failure and on cancellation alike;
            // otherwise the buttons would stay disabled.
            onCodeRequestingChange(false)
        }
    }
}

/**
 * Submits the email and code for uiState.memberId. The checks run in order: busy flags, email
 * format, then a non-blank code. Only the first failing check shows a toast. The code's length and
 * content are not checked beyond being non-blank.
 */
private fun bindEmail(
    context: Context,
    scope: CoroutineScope,
    email: String,
    code: String,
    submitting: Boolean,
    codeRequesting: Boolean,
    onSubmittingChange: (Boolean) -> Unit,
    onBindSuccess: (String) -> Unit,
    onDismiss: () -> Unit,
    uiState: MemberEmailBindDialogUiState,
) {
    val normalizedEmail = email.trim()
    val normalizedCode = code.trim()
    if (submitting || codeRequesting) return
    if (!isValidEmail(normalizedEmail)) {
        Toaster.show(context.getString(R.string.pos_please_enter_the_correct_email_address))
        return
    }
    if (normalizedCode.isBlank()) {
        Toaster.show(context.getString(R.string.pos_please_enter_the_verification_code))
        return
    }

    // Marks the dialog as submitting before launch, which disables every button and switches the
    // confirm label.
    onSubmittingChange(true)
    scope.launchIsolated {
        try {
            // Cancellation is rethrown; any other failure is reported below.
            val result = try {
                // The repository call gets the trimmed email and code, matching what was validated
                // above.
                Result.success(
                    MemberRemoteRepository.setMemberEmail(
                        memberId = uiState.memberId,
                        email = normalizedEmail,
                        code = normalizedCode,
                    )
                )
            } catch (throwable: Throwable) {
                // Cancellation is rethrown here for the same reason as in requestEmailCode.
                if (throwable is CancellationException) throw throwable
                Result.failure(throwable)
            }
            result.onSuccess {
                Toaster.show(context.getString(R.string.pos_email_binding_successful))
                // The caller receives the trimmed email and is notified before the dialog is
                // dismissed. The submitting flag is then reset in finally, after onDismiss has
                // already run.
                onBindSuccess(normalizedEmail)
                onDismiss()
            }.onFailure { throwable ->
                CoreLogger.e("mMember", "邮箱绑定失败 memberId=${uiState.memberId} email=$normalizedEmail", throwable)
                val fallback = context.getString(R.string.pos_email_binding_failed_please_try_again)
                // Uses the server-derived failure text when available, otherwise the bind-failed
                // fallback string.
                val message = requestFailureTextOrNull(throwable)?.resolve(context) ?: fallback
                Toaster.show(message)
            }
        } finally {
            onSubmittingChange(false)
        }
    }
}

/**
 * A labelled single-line input whose whole grey box is a tap target. The inner text field only
 * fills the box's width and not its 88 height, so the outer click handler routes taps on the rest
 * of the box to the field.
 */
@Composable
private fun MemberEmailTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType,
    modifier: Modifier = Modifier,
) {
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.sdp),
    ) {
        Text(
            text = label,
            color = Color(0xFF19191C),
            fontSize = 20.ssp,
            fontWeight = FontWeight.Medium,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(88f.sdp)
                .background(Color(0xFFF7F7F7), RoundedCornerShape(9.sdp))
                .clickable {
                    // Focus is requested first so the shown keyboard attaches to this field. The
                    // controller may be null, in which case only focus moves.
                    focusRequester.requestFocus()
                    keyboardController?.show()
                }
                .padding(horizontal = 14.sdp),
            contentAlignment = Alignment.CenterStart,
        ) {
            CoreManagedBasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester),
                singleLine = true,
                textStyle = TextStyle(
                    color = Color(0xFF19191C),
                    fontSize = 20.ssp,
                    fontWeight = FontWeight.Medium,
                ),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            )
        }
    }
}

/**
 * A compact button for requesting the code. Its colours switch on enabled, and when enabled is
 * false the click handler is turned off as well, not only dimmed.
 */
@Composable
private fun MemberEmailSmallButton(
    text: String,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .height(88f.sdp)
            .background(
                if (enabled) Color(0xFFFFF5EE) else Color(0xFFE2E2E2),
                RoundedCornerShape(9.sdp),
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            modifier = Modifier.padding(horizontal = 8.sdp, vertical = 8.sdp),
            color = if (enabled) Color(0xFFFF5C00) else Color(0xFF919191),
            fontSize = 24.ssp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * A pill-shaped dialog action button. The disabled state overrides primary for both fill and text
 * colour.
 */
@Composable
private fun MemberEmailActionButton(
    text: String,
    enabled: Boolean,
    primary: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val containerColor = when {
        !enabled -> CoreButtonTokens.disabledContainer
        primary -> CoreButtonTokens.primaryContainer
        else -> CoreButtonTokens.secondaryContainer
    }
    // Only an enabled secondary button gets an outline. Other states get a transparent border, so
    // the border's width is still drawn and the size stays the same across states.
    val borderColor = if (enabled && !primary) {
        CoreButtonTokens.outline
    } else {
        Color.Transparent
    }
    val contentColor = when {
        !enabled -> CoreButtonTokens.disabledContent
        primary -> CoreButtonTokens.primaryContent
        else -> CoreButtonTokens.secondaryContent
    }
    Box(
        modifier = modifier
            .heightIn(min = 72.sdp)
            .clip(CoreButtonTokens.pillShape)
            .background(color = containerColor, shape = CoreButtonTokens.pillShape)
            .border(width = 1f.sdp, color = borderColor, shape = CoreButtonTokens.pillShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            modifier = Modifier.padding(horizontal = 8.sdp, vertical = 8.sdp),
            color = contentColor,
            fontSize = 24.ssp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Preview with memberId 1 and a sample name; all other ui-state fields keep their defaults.
 */
@Preview(showBackground = true)
@Composable
private fun MemberEmailBindDialogPreview() {
    OrderSystemTheme {
        MemberEmailBindDialog(
            uiState = MemberEmailBindDialogUiState(memberId = 1L, memberName = "Preview Member"),
            onDismiss = {},
            onBindSuccess = {},
        )
    }
}
