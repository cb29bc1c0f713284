/*
 * Provides the two-step flow used before wiping business data: a six-digit password dialog that
 * calls back on a match, then a confirmation dialog that runs a suspending reset. The unlock
 * dialog checks the typed code in an effect keyed on its value. The confirm dialog wraps a
 * stateless content composable and swaps to a blocking loader while its coroutine runs. The caller
 * moves from onAuthorized to the confirm dialog and receives the reset result through onReset,
 * while other failures are logged and shown as a prominent error notice.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.reset.BusinessDataResetExecutionResult
import com.selvero.xyxpos.core.data.reset.BusinessDataResetScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreBlockingLoadingDialog
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.CoreFormDialog
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.library.manager.PasswordDialogManager
import com.selvero.xyxpos.setting.R
import java.util.concurrent.CancellationException

/**
 * 营业数据重置前的密码确认弹窗。
 */
@Composable
fun BusinessDataResetUnlockDialog(
    onDismiss: () -> Unit,
    onAuthorized: () -> Unit,
) {
    // Holds the typed digits across recompositions; the keypad callbacks and the check effect both
    // rewrite it.
    val password = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Resolved during composition because the effect block below is not a composable scope and
    // cannot read resources itself.
    val wrongPasswordMessage = stringResource(R.string.setting_business_data_reset_password_wrong)

    // Reruns on every change of the typed value but acts only at exactly six characters. After the
    // fifth digit the length is 5 and it returns at once, and the sixth digit triggers the
    // comparison.
    CoreLaunchedEffect(password.value) {
        if (password.value.length != 6) return@CoreLaunchedEffect
        if (password.value == BUSINESS_DATA_RESET_PASSWORD) {
            onAuthorized()
        } else {
            // Clearing the input changes the key again, so the effect reruns with length 0 and
            // returns. The error stays until the next keypad press resets it to null.
            password.value = ""
            errorMessage.value = wrongPasswordMessage
        }
    }

    // Each keypad action also clears the error, so a stale wrong-password notice disappears as
    // soon as the user edits. maxLength matches the length check in the effect.
    PasswordDialogManager.PasswordDialog(
        title = stringResource(R.string.setting_business_data_reset_unlock_title),
        password = password.value,
        onNumberClick = {
            password.value += it
            errorMessage.value = null
        },
        onBackspaceClick = {
            password.value = password.value.dropLast(1)
            errorMessage.value = null
        },
        onClearClick = {
            password.value = ""
            errorMessage.value = null
        },
        onDismiss = onDismiss,
        errorMessage = errorMessage.value,
        maxLength = 6,
    )
}

/**
 * 重置确认弹窗，提交期间禁止重复提交并展示阻塞提示。
 */
@Composable
fun BusinessDataResetConfirmDialog(
    scope: BusinessDataResetScope = BusinessDataResetScope.ALL,
    onDismiss: () -> Unit,
    onConfirm: suspend () -> BusinessDataResetExecutionResult,
    onReset: (BusinessDataResetExecutionResult) -> Unit,
) {
    // Tied to this composable, so leaving composition cancels a running reset, which the
    // cancellation rethrow below lets through.
    val coroutineScope = rememberCoroutineScope()
    val submitting = remember { mutableStateOf(false) }
    // Captured now so the coroutine can resolve request-failure text after composition has moved
    // on.
    val context = LocalContext.current
    val failedMessage =
        stringResource(R.string.setting_business_data_reset_failed)

    // While submitting, only the loader is drawn and the form is not, so the confirm button cannot
    // be reached. When submitting turns false the form comes back unless onReset or onDismiss has
    // removed this dialog.
    if (submitting.value) {
        CoreBlockingLoadingDialog(
            text = stringResource(R.string.setting_business_data_reset_in_progress),
        )
        return
    }

    CoreFormDialog(onDismiss, 900f) {
        BusinessDataResetConfirmDialogContent(
            scope = scope,
            onDismiss = onDismiss,
            onConfirm = {
                if (!submitting.value) {
                    // The guard covers a second tap that lands before recomposition swaps in the
                    // loader.
                    submitting.value = true
                    coroutineScope.launchIsolated {
                        try {
                            // runCatching also captures cancellation, so the first onFailure
                            // rethrows it to keep the coroutine cancellable. In that case
                            // onSuccess and the error notice are skipped, but the finally block
                            // still runs. An exception thrown inside onReset is not caught here.
                            runCatching { onConfirm() }
                                .onFailure { error -> if (error is CancellationException) throw error }
                                .onSuccess { result -> onReset(result) }
                                .onFailure { error ->
                                    CoreLogger.e(TAG, "营业数据重置失败", error)
                                    // Prefers a request-failure text derived from the error; when
                                    // that yields null, the generic failed message is shown.
                                    CoreProminentNoticeManager.showError(
                                        message = error.requestFailureTextOrNull()
                                            ?.resolve(context)
                                            ?: failedMessage,
                                    )
                                }
                        } finally {
                            // Runs on success, failure and cancellation alike, so the form is
                            // never left hidden behind the loader.
                            submitting.value = false
                        }
                    }
                }
            },
        )
    }
}

/**
 * 重置确认内容，提供风险提示与取消/确认按钮。
 */
@Composable
internal fun BusinessDataResetConfirmDialogContent(
    scope: BusinessDataResetScope = BusinessDataResetScope.ALL,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The 900f width matches the width the confirm dialog passes to CoreFormDialog.
    Surface(
        modifier = Modifier.width(900f.sdp),
        shape = RoundedCornerShape(16.sdp),
        color = Color.White,
    ) {
        Column(
            modifier = Modifier.padding(32.sdp),
            verticalArrangement = Arrangement.spacedBy(20.sdp),
            horizontalAlignment = Alignment.Start,
        ) {
            CoreDialogTitleRow(
                onClose = onDismiss,
            ) {
                // Only TABLES selects the table strings; ALL and any other scope fall back to the
                // business strings.
                Text(
                    text = stringResource(
                        if (scope == BusinessDataResetScope.TABLES) {
                            R.string.setting_table_data_reset_action
                        } else {
                            R.string.setting_business_data_reset_action
                        },
                    ),
                    color = Color(0xFF111827),
                    fontSize = 30.ssp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Uses the same scope choice as the title, so the title and description always
            // describe the same reset.
            Text(
                text = stringResource(
                    if (scope == BusinessDataResetScope.TABLES) {
                        R.string.setting_table_data_reset_description
                    } else {
                        R.string.setting_business_data_reset_description
                    },
                ),
                color = Color(0xFF667085),
                fontSize = 20.ssp,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both buttons are always enabled here, and the submitting guard lives in the
                // caller.
                BusinessDataResetDialogButton(
                    text = stringResource(com.selvero.xyxpos.corebase.R.string.core_action_cancel),
                    isPrimary = false,
                    enabled = true,
                    onClick = onDismiss,
                )
                BusinessDataResetDialogButton(
                    text = stringResource(R.string.setting_business_data_reset_confirm),
                    isPrimary = true,
                    enabled = true,
                    onClick = onConfirm,
                )
            }
        }
    }
}

/**
 * Pill-shaped dialog button that is red with white text when primary and grey otherwise. When
 * disabled it fades to 45% opacity and ignores taps. The start padding sits outside the background
 * and click area, which leaves an uncolored gap between adjacent buttons, while the inner padding
 * sits inside them. Width is held between 150 and 260 sdp.
 */
@Composable
private fun BusinessDataResetDialogButton(
    text: String,
    isPrimary: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .padding(start = 14.sdp)
            .widthIn(min = 150.sdp, max = 260.sdp)
            .heightIn(min = 52.sdpAtLeast(44f))
            .alpha(if (enabled) 1f else 0.45f)
            .background(
                color = if (isPrimary) Color(0xFFD92D20) else Color(0xFFF2F4F7),
                shape = RoundedCornerShape(28.sdp),
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.sdp, vertical = 8.sdp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoreActionButtonText(
            text = text,
            color = if (isPrimary) Color.White else Color(0xFF344054),
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Preview of the unlock keypad with no-op callbacks.
 */
@Preview
@Composable
private fun BusinessDataResetUnlockDialogPreview() {
    OrderSystemTheme {
        BusinessDataResetUnlockDialog(
            onDismiss = {},
            onAuthorized = {},
        )
    }
}

/**
 * Preview of the stateless content with the default ALL scope, which shows the business strings.
 */
@Preview
@Composable
private fun BusinessDataResetConfirmDialogPreview() {
    OrderSystemTheme {
        BusinessDataResetConfirmDialogContent(
            onDismiss = {},
            onConfirm = {},
        )
    }
}

/**
 * Same content with TABLES scope, showing the table-reset title and description.
 */
@Preview
@Composable
private fun TableDataResetConfirmDialogPreview() {
    OrderSystemTheme {
        BusinessDataResetConfirmDialogContent(
            scope = BusinessDataResetScope.TABLES,
            onDismiss = {},
            onConfirm = {},
        )
    }
}

/**
 * Compared whole against the input once it reaches six characters. Its length must equal the
 * maxLength of 6 used above, or no input could ever match.
 */
private const val BUSINESS_DATA_RESET_PASSWORD = "454647"
/**
 * Log tag used when a reset fails.
 */
private const val TAG = "BusinessDataResetDialog"
