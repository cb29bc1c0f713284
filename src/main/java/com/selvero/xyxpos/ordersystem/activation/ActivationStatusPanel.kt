/*
 * Renders the status area of the activation screen from an ActivationUiState and forwards button
 * taps to callbacks supplied by the caller. An upper column scrolls and holds an optional sync
 * heading above ActivationStatusCard. Below it, a sync action row appears when syncState is
 * present, or a single continue/retry button appears when the fetch failed and no check is
 * running. The two never show together. The panel keeps no state of its own: every choice reads
 * fields of state, and compact only changes sizes and spacing.
 */
package com.selvero.xyxpos.ordersystem.activation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

@Composable
fun ActivationStatusPanel(
    state: ActivationUiState,
    onRetry: () -> Unit,
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onSync: () -> Unit = {},
    onSkipSync: () -> Unit = {}
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // The weight with fill = false lets this column take no more than the height left after
        // the buttons below are measured, and scroll past that. This keeps the action buttons on
        // screen when the card's content is tall.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(if (compact) 20.sdp() else 34.sdp())
        ) {
            // The heading shows only while a sync exists. FETCH_FAILED picks the failure title,
            // and every other mode picks the in-progress title.
            if (state.syncState != null) {
                Text(
                    text = stringResource(
                        if (state.mode == ActivationUiMode.FETCH_FAILED) {
                            R.string.activation_sync_failed_title
                        } else {
                            R.string.activation_sync_in_progress_title
                        }
                    ),
                    color = Color.White,
                    fontSize = if (compact) 24.ssp() else 56.ssp(),
                    fontWeight = FontWeight.Bold
                )
            }
            ActivationStatusCard(uiState = state)
        }
        // This single syncState check decides between the sync row and the fetch-failed button, so
        // the branches are exclusive. It also lets syncState.running be read without a safe call
        // in the sync button below.
        if (state.syncState != null) {
            Spacer(modifier = Modifier.height(18.sdp()))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.sdp()),
                verticalAlignment = Alignment.Top
            ) {
                // Skip needs both conditions. If canSkipSync is true but syncActionRunning is
                // true, the button stays disabled until the action finishes.
                OutlinedButton(
                    onClick = onSkipSync,
                    enabled = state.canSkipSync && !state.syncActionRunning,
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color.White,
                        disabledContentColor = Color(0x99FFFFFF)
                    ),
                    border = androidx.compose.foundation.BorderStroke(1.sdpAtLeast(1f), Color(0x66FFFFFF)),
                    contentPadding = CoreButtonDefaults.contentPadding(),
                    modifier = Modifier.weight(1f)
                ) {
                    CoreActionButtonText(stringResource(R.string.activation_sync_skip), fontSize = 20.ssp())
                }
                // Sync is disabled while an action is being started or while the sync itself
                // reports running. This stops a second sync from being launched on top of the
                // first.
                Button(
                    onClick = onSync,
                    enabled = !state.syncActionRunning && !state.syncState.running,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF5C00),
                        contentColor = Color.White,
                        disabledContainerColor = Color(0x33FFFFFF),
                        disabledContentColor = Color(0x99FFFFFF)
                    ),
                    contentPadding = CoreButtonDefaults.contentPadding(),
                    modifier = Modifier.weight(1f)
                ) {
                    CoreActionButtonText(stringResource(R.string.activation_sync_start), fontSize = 20.ssp())
                }
            }
            // When skipping is not allowed, this note explains the disabled skip button. Its
            // string comes from the ordersystem module's R, not the core R used elsewhere.
            if (!state.canSkipSync) {
                Text(
                    text = stringResource(com.selvero.xyxpos.ordersystem.R.string.activation_sync_initial_required),
                    color = Color(0xCCFFFFFF),
                    fontSize = if (compact) 14.ssp() else 18.ssp(),
                    modifier = Modifier.padding(top = 8.sdp())
                )
            }
        } else if (!state.checking && state.mode == ActivationUiMode.FETCH_FAILED) {
            // This branch is reached only with no sync, a finished check and a failed fetch.
            Spacer(modifier = Modifier.height(18.sdp()))
            // canContinue selects both the handler here and the label below, so the text always
            // matches the action. For example, true gives onContinue with the continue label, and
            // false gives onRetry with the retry label.
            val action: () -> Unit = if (state.canContinue) onContinue else onRetry
            // Compact layouts stretch the button to full width, and others use a fixed 360.sdp()
            // width.
            val buttonModifier = if (compact) Modifier.fillMaxWidth() else Modifier.width(360.sdp())
            Button(
                onClick = action,
                modifier = buttonModifier,
                shape = RoundedCornerShape(40.sdp()),
                contentPadding = CoreButtonDefaults.contentPadding(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFF5C00),
                    contentColor = Color.White
                )
            ) {
                CoreActionButtonText(
                    text = stringResource(
                        if (state.canContinue) R.string.activation_continue else R.string.activation_retry
                    ),
                    fontSize = 20.ssp()
                )
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun ActivationFailurePanelPreview() {
    OrderSystemTheme {
    }
}
