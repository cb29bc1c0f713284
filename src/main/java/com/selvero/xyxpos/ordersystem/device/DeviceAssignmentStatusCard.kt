/*
 * Renders a card that summarizes the device's sync assignment state and offers three actions.
 * DeviceAssignmentStatusCard reads one DeviceAssignmentUiState, turns its fields into labeled
 * StatusLine rows and passes button clicks to callbacks supplied by the caller. It keeps no state
 * of its own, so every change on screen arrives as a new state from the caller. While isOperating
 * is true, all three buttons are disabled. The preview shows a sample state inside the app theme.
 */
package com.selvero.xyxpos.ordersystem.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.ordersystem.R

/**
 * Shows one entry per state field in a fixed order: role, current host, decision reason, readiness
 * and latest status. The buttons follow below.
 */
@Composable
fun DeviceAssignmentStatusCard(
    state: DeviceAssignmentUiState,
    onActivateClick: () -> Unit,
    onRefreshClick: () -> Unit,
    onSetLocalMasterClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(sdp(28)),
        color = Color(0xFFF4F0EA),
        tonalElevation = sdp(0)
    ) {
        Column(
            modifier = Modifier.padding(sdp(24)),
            verticalArrangement = Arrangement.spacedBy(sdp(14))
        ) {
            Text(
                text = stringResource(R.string.app_sync_status),
                color = Color(0xFF2F241F),
                fontSize = ssp(24),
                fontWeight = FontWeight.Bold
            )
            StatusLine(stringResource(R.string.app_native_role), state.localRoleText)
            StatusLine(stringResource(R.string.app_current_host), state.currentMasterText)
            StatusLine(stringResource(R.string.app_judgment_result), state.decisionReasonText)
            // The boolean isReady is mapped to one of two string resources, so this row always
            // shows text rather than a raw true or false.
            StatusLine(
                stringResource(R.string.app_sync_ready),
                stringResource(if (state.isReady) R.string.app_ready else R.string.app_not_ready)
            )
            // A syncStatusText that is empty or only whitespace falls back to the not-initialized
            // text, so the row never renders blank.
            StatusLine(
                stringResource(R.string.app_latest_status),
                state.syncStatusText.ifBlank { stringResource(R.string.app_not_initialized) }
            )
            // The buttons wrap onto a new row when the width is too narrow, with the same 12
            // spacing horizontally and vertically.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(sdp(12)),
                verticalArrangement = Arrangement.spacedBy(sdp(12))
            ) {
                // Activation is the only button whose label changes. While an operation runs, it
                // shows the processing text and cannot be clicked again.
                Button(
                    onClick = onActivateClick,
                    enabled = !state.isOperating,
                    contentPadding = CoreButtonDefaults.contentPadding()
                ) {
                    Text(text = stringResource(if (state.isOperating) R.string.app_processing else R.string.app_activate))
                }
                OutlinedButton(
                    onClick = onRefreshClick,
                    enabled = !state.isOperating,
                    contentPadding = CoreButtonDefaults.contentPadding()
                ) { Text(text = stringResource(R.string.app_refresh_status)) }
                // This button needs two conditions. For example, canSetLocalMaster = true with
                // isOperating = true still leaves it disabled.
                OutlinedButton(
                    onClick = onSetLocalMasterClick,
                    enabled = state.canSetLocalMaster && !state.isOperating,
                    contentPadding = CoreButtonDefaults.contentPadding()
                ) { Text(text = stringResource(R.string.app_set_local_as_host)) }
            }
        }
    }
}

@Composable
private fun StatusLine(label: String, value: String) {
    // Stacks a muted, medium-weight label above a darker, semi-bold value. The label uses its own
    // font sizing helper, while the value uses plain ssp(18).
    Column(verticalArrangement = Arrangement.spacedBy(sdp(4))) {
        Text(
            text = label,
            color = Color(0xFF7A655A),
            fontSize = sspAtLeast(15, 8f),
            fontWeight = FontWeight.Medium
        )
        Text(
            text = value,
            modifier = Modifier,
            color = Color(0xFF2F241F),
            fontSize = ssp(18),
            fontWeight = FontWeight.SemiBold
        )
    }
}

@LanSendPreview
@Composable
private fun DeviceAssignmentStatusCardPreview() {
    OrderSystemTheme {
        // The preview does not pass canSetLocalMaster or isOperating, so those fields take
        // whatever defaults DeviceAssignmentUiState declares.
        DeviceAssignmentStatusCard(
            state = DeviceAssignmentUiState(
                localRoleText = "从机",
                currentMasterText = "A-MASTER",
                decisionReasonText = "已设备激活并连接主机",
                isReady = true,
                syncStatusText = "已同步已设备激活并连接主机"
            ),
            onActivateClick = {},
            onRefreshClick = {},
            onSetLocalMasterClick = {}
        )
    }
}
