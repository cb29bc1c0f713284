/*
 * Shows a confirmation dialog for resetting store business data and runs the reset when the user
 * confirms. SelfBusinessDataResetDialog owns the submitting and failed flags: while submitting it
 * renders only a blocking loading dialog, otherwise it renders SelfBusinessDataResetDialogContent
 * inside a Dialog. Confirming launches the caller's suspend onConfirm in the remembered scope; a
 * result goes to onReset, while a non-cancellation error is logged and sets failed so the content
 * shows an error line. Both buttons are drawn by SelfResetDialogButton, and the preview renders
 * the content alone with stub callbacks.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.reset.BusinessDataResetExecutionResult
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreBlockingLoadingDialog
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.R
import java.util.concurrent.CancellationException

/**
 * Log tag used when a reset failure is written through CoreLogger.
 */
private const val TAG = "SelfBusinessDataReset"

@Composable
fun SelfBusinessDataResetDialog(
    onDismiss: () -> Unit,
    onConfirm: suspend () -> BusinessDataResetExecutionResult,
    onReset: (BusinessDataResetExecutionResult) -> Unit
) {
    val scope = rememberCoroutineScope()
    // True from the confirm click until the launched work finishes; while true the composable
    // shows only the loading dialog.
    var submitting by remember { mutableStateOf(false) }
    // Set after a failed attempt and cleared at the next confirm, so the error line reflects only
    // the latest attempt.
    var failed by remember { mutableStateOf(false) }

    if (submitting) {
        CoreBlockingLoadingDialog(
            text = stringResource(R.string.self_reset_store_data_in_progress)
        )
        // Returning early replaces the whole confirmation Dialog with the loading dialog, so
        // neither button can be pressed while a reset runs.
        return
    }

    // usePlatformDefaultWidth is off so the Surface's own 0.88 width fraction decides the dialog
    // width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Keyed on the scope and both callbacks, so a new lambda is built only when one of them
        // changes; the flags are read through their state delegates, so the lambda sees current
        // values rather than the values at creation.
        val handleConfirm = remember(scope, onConfirm, onReset) {
            {
                // This guard drops a second click that lands before recomposition has swapped in
                // the loading dialog.
                if (!submitting) {
                    submitting = true
                    failed = false
                    scope.launchIsolated {
                        try {
                            // Cancellation propagates; any other failure is shown in the dialog.
                            val result = try {
                                Result.success(onConfirm())
                            } catch (error: Throwable) {
                                if (error is CancellationException) throw error
                                Result.failure(error)
                            }
                            // onFailure only sees errors caught above, because cancellation was
                            // already rethrown and never becomes a Result.
                            result
                                .onSuccess(onReset)
                                .onFailure { error ->
                                    CoreLogger.e(TAG, "自助机营业数据重置失败", error)
                                    failed = true
                                }
                        } finally {
                            // Runs on success, failure and cancellation alike, so the loading
                            // dialog is always taken down and the confirmation content returns.
                            submitting = false
                        }
                    }
                }
            }
        }
        SelfBusinessDataResetDialogContent(
            failed = failed,
            onDismiss = onDismiss,
            onConfirm = handleConfirm
        )
    }
}

/**
 * Stateless body of the dialog, kept separate so the preview can render it without a scope or real
 * callbacks; failed only adds the red error line between the description and the buttons.
 */
@Composable
internal fun SelfBusinessDataResetDialogContent(
    failed: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // For example, on a 430dp-wide window the 0.88 fraction gives a surface about 378dp wide.
    Surface(
        modifier = Modifier.fillMaxWidth(0.88f),
        shape = RoundedCornerShape(sdp(18)),
        color = Color.White
    ) {
        Column(
            modifier = Modifier.padding(sdp(22)),
            verticalArrangement = Arrangement.spacedBy(sdp(16)),
            horizontalAlignment = Alignment.Start
        ) {
            CoreDialogTitleRow(title = {
                Icon(
                    imageVector = Icons.Rounded.Warning,
                    contentDescription = null,
                    tint = Color(0xffef4444),
                    modifier = Modifier.size(sdp(24))
                )
            }, onClose = onDismiss)
            Text(
                text = stringResource(R.string.self_reset_store_data_confirm_description),
                color = SelfSettingSecondaryTextColor,
                fontSize = ssp(13),
                lineHeight = ssp(20)
            )
            if (failed) {
                Text(
                    text = stringResource(R.string.self_reset_store_data_failed),
                    color = Color(0xffd92d20),
                    fontSize = ssp(13)
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(sdp(10)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Equal weights split the row width evenly between the two buttons after the
                // 10-unit gap.
                SelfResetDialogButton(
                    modifier = Modifier.weight(1f),
                    text = stringResource(com.selvero.xyxpos.corebase.R.string.core_action_cancel),
                    danger = false,
                    enabled = true,
                    onClick = onDismiss
                )
                SelfResetDialogButton(
                    modifier = Modifier.weight(1f),
                    text = stringResource(R.string.self_confirm_reset_store_data),
                    danger = true,
                    enabled = true,
                    onClick = onConfirm
                )
            }
        }
    }
}

/**
 * The danger flag picks the fill and text colours; enabled set to false dims the button to 45%
 * opacity and turns off clicks.
 */
@Composable
private fun SelfResetDialogButton(
    text: String,
    danger: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val background = if (danger) Color(0xffd92d20) else Color(0xfff2f4f7)
    val textColor = if (danger) Color.White else Color(0xff344054)
    // Modifier order matters here: the rounded background is drawn before the click target is
    // added, and the padding applied last sits inside both, so the whole pill including its
    // padding is tappable.
    Row(
        modifier = modifier
            .heightIn(min = sdp(48))
            .alpha(if (enabled) 1f else 0.45f)
            .background(background, RoundedCornerShape(sdp(24)))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = sdp(10), vertical = sdp(8)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        CoreActionButtonText(
            text = text,
            color = textColor,
            fontSize = ssp(13),
            minFontSize = ssp(11),
            fontWeight = FontWeight.Medium
        )
    }
}

@Preview(showBackground = true, widthDp = 430)
@Composable
private fun SelfBusinessDataResetDialogPreview() {
    // The 430f given to the theme matches the preview's widthDp, so scaled sizes are computed for
    // the same width the preview shows.
    OrderSystemTheme(430f) {
        SelfBusinessDataResetDialogContent(
            failed = false,
            onDismiss = {},
            onConfirm = {}
        )
    }
}
