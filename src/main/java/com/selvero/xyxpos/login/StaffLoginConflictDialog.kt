/*
 * Shows a modal warning when a staff login collides with sessions already active on other devices,
 * and lets the user either keep the existing session or take it over. The dialog names the
 * conflicting devices and shows the pending staff member's identity card. Taking over calls
 * StaffLoginCoordinator.activateLogin in a coroutine. One submitting flag, reset for each conflict
 * requestId, disables dismissal, the close button, the cancel button and the take-over button
 * while the request runs. Success goes to onLoginReady, failure is logged and shown as a prominent
 * error, and the flag is cleared in finally either way.
 */
package com.selvero.xyxpos.login

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import java.util.concurrent.CancellationException

@Composable
fun StaffLoginConflictDialog(
    pendingLogin: PendingStaffLogin,
    conflictState: StaffLoginConflictUiState,
    onCancel: () -> Unit,
    onLoginReady: (PosStaffAccount, ActivatedStaffLogin) -> Unit,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    // Keyed on requestId, so a new conflict request starts with submitting false even if the
    // dialog stays in composition from an earlier attempt.
    var submitting by remember(conflictState.requestId) { mutableStateOf(false) }
    // Both strings are read here during composition because stringResource is composable and
    // cannot be called inside the coroutine launched on tap.
    val otherDeviceText = stringResource(R.string.login_other_device)
    val loginFailedText = stringResource(R.string.login_login_failed_try_again)
    val context = LocalContext.current
    // Device names are joined with "、", so devices named A and B give "A、B". An empty device list,
    // or names that are all blank, joins to a blank string, and ifBlank swaps in the generic
    // other-device text.
    val deviceText = conflictState.devices
        .joinToString("、") { it.displayName }
        .ifBlank { otherDeviceText }

    // Outside taps never dismiss, and other dismiss requests are ignored while a take-over is in
    // flight, so the pending request cannot lose its dialog midway.
    BaseDialog(
        onDismiss = { if (!submitting) onCancel() },
        modifier = modifier,
        config = BaseDialogConfig(
            maxWidthDp = 760f,
            dismissOnClickOutside = false,
            background = DialogBackground.ColorBackground(Color.White),
            contentPaddingDp = 24f
        )
    ) {
        Box(modifier = Modifier.fillMaxWidth()) {
            // Calls onCancel directly, with no submitting check in the lambda, so the enabled flag
            // is what blocks closing during submission.
            CoreDialogCloseButton(
                onClick = onCancel,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 8.sdp(), end = 8.sdp()),
                enabled = !submitting
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(40.sdp()),
                verticalArrangement = Arrangement.spacedBy(24.sdp())
            ) {
                // The end padding leaves room so the title does not run under the close button,
                // which is aligned to the top end of the same Box.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(end = 64.sdp()),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.sdp())
                ) {
                    // Decorative only, since the title text beside it carries the meaning, hence
                    // the null content description.
                    Icon(
                        imageVector = Icons.Default.WarningAmber,
                        contentDescription = null,
                        tint = Color(0xFFFF5C00),
                        modifier = Modifier.size(48.sdp())
                    )
                    Text(
                        text = stringResource(R.string.login_account_already_in_use),
                        color = Color(0xFF111827),
                        fontSize = 30.ssp(),
                        lineHeight = 45.ssp(),
                        fontWeight = FontWeight.SemiBold
                    )
                }

                // Shows whose login is pending, converted to the same UI state used elsewhere for
                // login users.
                StaffDialogIdentityCard(pendingLogin.staff.toLoginUserUiState())

                Text(
                    text = stringResource(R.string.login_this_account_is_active_on_sign_it_out_and_log_format, deviceText),
                    color = Color(0xFF475467),
                    fontSize = 24.ssp(),
                    lineHeight = 36.ssp(),
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )

                // When idle the text is empty, but the Text below keeps a 30 sdp minimum height so
                // the buttons do not shift when the switching message appears.
                val switchingText = if (submitting) {
                    stringResource(R.string.login_switching_login)
                } else {
                    ""
                }
                Text(
                    text = switchingText,
                    color = Color(0xFF667085),
                    fontSize = 18.ssp(),
                    lineHeight = 27.ssp(),
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 30.sdp())
                )

                // IntrinsicSize.Min together with each button's fillMaxHeight makes both buttons
                // take the height of the taller one when a label wraps.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(16.sdp()),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = onCancel,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .heightIn(min = 72.sdp()),
                        enabled = !submitting,
                        border = BorderStroke(1.sdp(), Color(0xFFD0D5DD)),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = Color(0xFF344054)
                        ),
                        contentPadding = CoreButtonDefaults.contentPadding()
                    ) {
                        Text(
                            text = stringResource(R.string.login_keep_here),
                            color = Color(0xFF101828),
                            fontSize = 24.ssp(),
                            lineHeight = 36.ssp(),
                            fontWeight = FontWeight.Medium
                        )
                    }
                    // Early return plus setting submitting before launching guards against a
                    // second tap that lands before recomposition disables the button.
                    Button(
                        onClick = {
                            if (submitting) return@Button
                            submitting = true
                            scope.launchIsolated {
                                // The outer try exists only so finally can clear submitting after
                                // success, after a reported failure and after cancellation alike.
                                try {
                                    // Cancellation is rethrown, every other failure is reported below
                                    val activatedLoginResult = try {
                                        Result.success(
                                            StaffLoginCoordinator.activateLogin(pendingLogin, conflictState.devices)
                                        )
                                    } catch (throwable: Throwable) {
                                        // Cancellation is rethrown so the coroutine ends as
                                        // cancelled instead of showing a login-failed error, for
                                        // example when the dialog leaves composition and the scope
                                        // is cancelled.
                                        if (throwable is CancellationException) throw throwable
                                        Result.failure(throwable)
                                    }
                                    // Only the success branch reaches the caller, which receives
                                    // the staff account from the pending login together with the
                                    // activated login.
                                    activatedLoginResult.getOrNull()?.let { activatedLogin ->
                                        onLoginReady(pendingLogin.staff, activatedLogin)
                                    }
                                    // Failures are logged with the throwable, and the user sees
                                    // the request-specific failure text when the throwable yields
                                    // one, otherwise the generic try-again message.
                                    activatedLoginResult.exceptionOrNull()?.let { throwable ->
                                        CoreLogger.e(TAG, "接管登录失败", throwable)
                                        CoreProminentNoticeManager.showError(
                                            throwable.requestFailureTextOrNull()?.resolve(context)
                                                ?: loginFailedText
                                        )
                                    }
                                } finally {
                                    // Runs on every outcome. Without it, a failed take-over would
                                    // leave every button disabled and the dialog impossible to
                                    // dismiss.
                                    submitting = false
                                }
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .heightIn(min = 72.sdp()),
                        enabled = !submitting,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFFF5C00)
                        ),
                        contentPadding = CoreButtonDefaults.contentPadding()
                    ) {
                        Text(
                            text = stringResource(R.string.login_take_over_and_log_in),
                            color = Color.White,
                            fontSize = 24.ssp(),
                            lineHeight = 36.ssp(),
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}

@Preview
@Composable
private fun StaffLoginConflictDialogPreview() {
    OrderSystemTheme {
    }
}

/**
 * Fixed sample account for previews, internal so other preview code in the module can reuse it.
 * The avatar colours are ARGB values written as Long literals.
 */
internal fun previewStaffAccount(): PosStaffAccount =
    PosStaffAccount(
        id = 1L,
        name = "李晓云",
        avatarText = "LX",
        role = "服务员",
        avatarStartColor = 0xFFF6C4B0L,
        avatarEndColor = 0xFF7F5447L
    )

/**
 * Tag for the CoreLogger error written when a take-over fails.
 */
private const val TAG = "StaffLoginConflict"
