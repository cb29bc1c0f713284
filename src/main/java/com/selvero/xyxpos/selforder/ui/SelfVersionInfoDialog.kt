/*
 * Shows a dialog that lists device and app version details from a SelfVersionInfoUiState, with a
 * close button in the header and a check-for-updates action at the bottom. All displayed values
 * and actions come from the parameters, except the action's enabled flag, which is read from
 * OrderSyncBridge.localHostState. Each detail is drawn by a private row composable that shows a
 * placeholder for blank values and is clickable only when given a handler. A preview renders the
 * dialog with sample values.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfVersionInfoUiState

@Composable
fun SelfVersionInfoDialog(
    uiState: SelfVersionInfoUiState,
    onDismiss: () -> Unit,
    onCheckUpdate: () -> Unit,
    onDeviceSnClick: () -> Unit
) {
    // Collected with lifecycle awareness, so collection pauses while the host is below STARTED; it
    // is used only for the update action's enabled flag.
    val localHostState = OrderSyncBridge.localHostState.collectAsStateWithLifecycle()
    SelfSettingDialogFrame(
        onDismiss = onDismiss,
        widthFraction = 0.84f,
        heightFraction = 0.52f
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            SelfSettingDialogHeader(
                title = stringResource(R.string.self_version_information),
                trailing = {
                    CoreDialogCloseButton(onClick = onDismiss)
                }
            )

            // weight(1f) gives the rows whatever height is left between the header and the action,
            // and scrolling lets extra rows fit without pushing the update button out of view.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                SelfVersionInfoRow(label = stringResource(R.string.self_device_model), value = uiState.deviceModel)
                // This is the only row given an onClick, so only the serial-number row responds to
                // taps.
                SelfVersionInfoRow(
                    label = stringResource(R.string.self_device_number),
                    value = uiState.deviceSn,
                    onClick = onDeviceSnClick
                )
                SelfVersionInfoRow(label = stringResource(R.string.self_device_type), value = uiState.deviceType)
                SelfVersionInfoRow(label = stringResource(R.string.self_system_version), value = uiState.androidVersion)
                SelfVersionInfoRow(label = stringResource(R.string.self_current_version), value = uiState.versionName)
            }

            SelfSettingDialogAction(
                text = stringResource(com.selvero.xyxpos.corebase.R.string.core_common_check_updates),
                enabled = localHostState.value == true,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.sdp(), vertical = 16.sdp()),
                onClick = onCheckUpdate
            )
        }
    }
}

@Composable
private fun SelfVersionInfoRow(
    label: String,
    value: String,
    onClick: (() -> Unit)? = null
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(horizontal = 24.sdp(), vertical = 14.sdp()),
            verticalAlignment = Alignment.Top
        ) {
            // The label and the value both use weight(1f), so each gets half the row width. Text
            // shrinks from the max toward the min font size to fit within two lines.
            CoreAutoSizeText(
                text = label,
                color = SelfSettingSecondaryTextColor,
                maxFontSize = 18.ssp(),
                modifier = Modifier.weight(1f),
                minFontSize = 13.ssp(),
                maxLines = 2
            )
            CoreAutoSizeText(
                text = value.ifBlank { "--" },
                color = SelfSettingSecondaryTextColor,
                maxFontSize = 16.ssp(),
                modifier = Modifier.weight(1f),
                minFontSize = 12.ssp(),
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End,
                maxLines = 2
            )
        }
        // A divider one scaled dp high is drawn under every row, including the last one.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.sdp())
                .background(SelfSettingDividerColor)
        )
    }
}

@Preview(widthDp = 1280, heightDp = 720)
@Composable
private fun SelfVersionInfoDialogPreview() {
    OrderSystemTheme(430f) {
        SelfVersionInfoDialog(
            uiState = SelfVersionInfoUiState(
                deviceModel = "TC57",
                deviceSn = "X00012345",
                deviceType = "Self-Order",
                androidVersion = "Android 13",
                versionName = "1.2.0"
            ),
            onDismiss = {},
            onCheckUpdate = {},
            onDeviceSnClick = {}
        )
    }
}
