/*
 * Shows a dialog that lists the store's devices. SelfDeviceSettingsDialog owns the state: it
 * starts with the current device as the only entry, loads the full list through
 * SelfDeviceSettingsRepository, and passes the result to SelfDeviceSettingsDialogContent. The
 * content function keeps no state of its own. It draws a spinner, a message, or the device list
 * from the state it receives, and its update action only increments refreshCount. The preview
 * passes the content function a fixed two-device state.
 */
package com.selvero.xyxpos.selforder.ui

import android.content.res.Configuration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfDeviceSettingsUiState
import com.selvero.xyxpos.selforder.bean.SelfSettingDeviceUiState
import com.selvero.xyxpos.selforder.bean.SelfStoreDeviceUiState
import com.selvero.xyxpos.selforder.data.SelfDeviceSettingsRepository
import com.selvero.xyxpos.corebase.R as CoreBaseR

import java.util.concurrent.CancellationException

@Composable
fun SelfDeviceSettingsDialog(
    currentDevice: SelfSettingDeviceUiState,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // This counter only acts as a key for the effect below. Clicking update increments it, which
    // is how another load gets requested.
    var refreshCount by remember { mutableIntStateOf(0) }
    // The list starts with the current device in it, so it is never empty during the first load.
    // That means the first load shows the list with this single card, not the spinner.
    var uiState by remember {
        mutableStateOf(
            SelfDeviceSettingsUiState(
                devices = listOf(currentDevice.toStoreDeviceUiState()),
            )
        )
    }

    // Both values are passed as keys. The refresh path works only through refreshCount changing
    // here.
    CoreLaunchedEffect(currentDevice, refreshCount) {
        // 等待一帧后再加载设备列表。
        withFrameNanos { }
        // The devices already shown are kept while loading, and an earlier failure is cleared. The
        // update action is disabled while loading is true, so a second click cannot come in during
        // a load.
        uiState = uiState.copy(loading = true, loadFailed = false)
        try {
            val devices = SelfDeviceSettingsRepository.loadDevices(context.applicationContext)
            // This builds a new state with only devices set, so loading and loadFailed take the
            // constructor defaults instead of being copied. The loaded list fully replaces the
            // seeded entry.
            uiState = SelfDeviceSettingsUiState(devices = devices)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // On failure the earlier devices stay. With the seeded entry still present, the list
            // branch shows them under the failure banner, not the try-again message.
            uiState = uiState.copy(loading = false, loadFailed = true)
        }
    }

    SelfDeviceSettingsDialogContent(
        state = uiState,
        onDismiss = onDismiss,
        onRefresh = {
            refreshCount += 1
        },
    )
}

@Composable
internal fun SelfDeviceSettingsDialogContent(
    state: SelfDeviceSettingsUiState,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
) {
    val config = LocalConfiguration.current
    // Orientation sets the dialog size and header style. Portrait uses 92% width, 74% height and a
    // compact header. Landscape uses 72% for both.
    val isPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT
    SelfSettingDialogFrame(
        onDismiss = onDismiss,
        widthFraction = if (isPortrait) 0.92f else 0.72f,
        heightFraction = if (isPortrait) 0.74f else 0.72f,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SelfSettingDialogHeader(
                title = stringResource(R.string.self_device_settings),
                compact = isPortrait,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.sdp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SelfSettingDialogAction(
                        text = stringResource(R.string.self_update),
                        enabled = !state.loading,
                        onClick = onRefresh,
                    )
                    CoreDialogCloseButton(onClick = onDismiss)
                }
            }

            // The branch is chosen in order. An empty list while loading shows the spinner. An
            // empty list not loading shows "try again later" if the load failed, else the
            // no-content text. Any non-empty list is shown even while loading or after a failure.
            if (state.devices.isEmpty() && state.loading) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = SelfSettingAccentColor)
                }
            } else if (state.devices.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.sdp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(
                            if (state.loadFailed) {
                                R.string.self_please_try_again_later
                            } else {
                                CoreBaseR.string.core_base_there_is_currently_no_content_to_display
                            }
                        ),
                        color = SelfSettingSecondaryTextColor,
                        fontSize = 15.ssp,
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.sdp),
                    verticalArrangement = Arrangement.spacedBy(12.sdp),
                ) {
                    // This spacer has no height, but spacedBy(12.sdp) still puts a 12 sdp gap
                    // after it, which leaves that gap above the first row.
                    item("device_settings_top_space") {
                        Spacer(
                            modifier = Modifier
                                .fillMaxWidth(),
                        )
                    }
                    // This banner appears only when some devices remain after a failed load, for
                    // example the seeded current device.
                    if (state.loadFailed) {
                        item("device_settings_load_failed") {
                            Box(
                                modifier = Modifier.fillMaxWidth(),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = stringResource(R.string.self_data_loading_failed),
                                    color = SelfSettingAccentColor,
                                    fontSize = 13.ssp,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        }
                    }
                    // serialNumber is the item key, so it must be unique within the list and must
                    // not match the string keys of the spacer and banner items.
                    items(
                        items = state.devices,
                        key = { device -> device.serialNumber },
                        contentType = { "self_store_device" },
                    ) { device ->
                        SelfStoreDeviceCard(device = device)
                    }
                    // The 12 sdp height plus the 12 sdp list spacing before it leaves 24 sdp below
                    // the last card.
                    item("device_settings_bottom_space") {
                        Spacer(modifier = Modifier.height(12.sdp))
                    }
                }
            }
        }
    }
}

/**
 * The seeded entry is always this device.
 */
private fun SelfSettingDeviceUiState.toStoreDeviceUiState(): SelfStoreDeviceUiState {
    // The remaining fields are copied one to one, and name is taken from displayName. isHost is
    // copied from the source, while isCurrentDevice is fixed.
    return SelfStoreDeviceUiState(
        name = displayName,
        serialNumber = serialNumber,
        deviceTypeText = deviceTypeText,
        roleText = roleText,
        online = online,
        isCurrentDevice = true,
        isHost = isHost,
    )
}

/**
 * The 1280 by 720 size is landscape, so the preview shows the 72% width and height case.
 */
@Preview(
    name = "Device Settings Dialog",
    showBackground = true,
    backgroundColor = 0xFFF4F4F4,
    widthDp = 1280,
    heightDp = 720,
)
@Composable
private fun SelfDeviceSettingsDialogPreview() {
    OrderSystemTheme(designWidthDp = 430f) {
        // The two devices differ in online, host and current-device flags, and the state is
        // neither loading nor failed, so the list branch is drawn. Both callbacks do nothing.
        SelfDeviceSettingsDialogContent(
            state = SelfDeviceSettingsUiState(
                devices = listOf(
                    SelfStoreDeviceUiState(
                        name = "收银机A",
                        serialNumber = "SN-0001",
                        deviceTypeText = "T100",
                        roleText = "主机",
                        online = true,
                        isCurrentDevice = true,
                        isHost = true,
                    ),
                    SelfStoreDeviceUiState(
                        name = "收银机B",
                        serialNumber = "SN-0002",
                        deviceTypeText = "T200",
                        roleText = "副机",
                        online = false,
                        isCurrentDevice = false,
                        isHost = false,
                    ),
                ),
            ),
            onDismiss = {},
            onRefresh = {},
        )
    }
}
