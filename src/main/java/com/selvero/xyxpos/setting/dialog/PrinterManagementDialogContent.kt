/*
 * Renders the printer management dialog as a dimmed full-screen backdrop holding a white panel.
 * The panel has a title bar, a list header with a progress spinner and a pending-prints link, an
 * optional retry row, and a grid of printer cards followed by an add card. Everything shown comes
 * from PrinterManagementUiState plus the busy flag, and every user action is forwarded to a
 * callback. The caller owns all state changes and must pass new state to update the view.
 * Interaction is gated: while busy, loading or after a failed load, the cards are locked, and the
 * add card appears only when loading is neither running nor failed.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.bean.printer.PrinterManagementUiState

/**
 * portrait switches the panel from 60% by 60% to 80% by 50% of the dialog area and the grid from 3
 * to 2 columns. onPendingPrints defaults to a no-op, so callers can omit it.
 */
@Composable
fun PrinterManagementDialogContent(
    state: PrinterManagementUiState,
    busy: Boolean,
    portrait: Boolean,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    onAdd: () -> Unit,
    onEdit: (PrinterDeviceConfig) -> Unit,
    onEnabledChange: (PrinterDeviceConfig, Boolean) -> Unit,
    onPendingPrints: () -> Unit = {}
) {
    AutoSizeDialog(onDismiss = onDismiss) {
        // The backdrop is 30% black (alpha 0x4D) over the whole dialog area, and tapping it calls
        // onDismiss, the same as the close button.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x4D000000))
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center
        ) {
            // consumeDialogContentClicks comes after the background and before the padding, so it
            // applies to the full panel area including its padding.
            Column(
                modifier = Modifier
                    .fillMaxWidth(if (portrait) 0.8f else 0.6f)
                    .fillMaxHeight(if (portrait) 0.5f else 0.6f)
                    .background(Color.White, RoundedCornerShape(12.sdp))
                    .consumeDialogContentClicks()
                    .padding(14.sdp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.setting_ui_printer_settings),
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF19191C),
                        fontSize = 20.ssp,
                        fontWeight = FontWeight.Bold
                    )
                    CoreDialogCloseButton(onClick = onDismiss)
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 10.sdp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.setting_printer_list),
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF19191C),
                        fontSize = 14.sspAtLeast(8f),
                        fontWeight = FontWeight.Bold
                    )
                    // The spinner tracks two independent flags, so it shows both for a running
                    // action and for a list load.
                    if (busy || state.loading) {
                        CircularProgressIndicator(modifier = Modifier.size(20.sdp), color = Color(0xFFFF5C00))
                    }
                    // The pending-prints link is disabled only while busy, not while loading or
                    // after a failure. heightIn keeps the tap target at least 44 high.
                    Text(
                        text = stringResource(R.string.setting_pending_prints),
                        modifier = Modifier
                            .heightIn(min = 44.sdpAtLeast(44f))
                            .clickable(enabled = !busy, onClick = onPendingPrints)
                            .padding(horizontal = 8.sdp, vertical = 10.sdp),
                        color = Color(0xFFFF5C00),
                        fontSize = 14.sspAtLeast(8f)
                    )
                }
                // The retry row appears only after a failed load and ignores taps while busy.
                // Devices from state remain listed below it but stay locked.
                if (state.loadFailed) {
                    Text(
                        text = stringResource(R.string.setting_retry),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.sdpAtLeast(44f))
                            .clickable(enabled = !busy, onClick = onRetry),
                        color = Color(0xFFFF5C00),
                        fontSize = 14.sspAtLeast(8f)
                    )
                }
                // weight(1f) gives the grid whatever height the header rows leave, so a long
                // device list scrolls inside the panel instead of growing it.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(if (portrait) 2 else 3),
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.sdp),
                    horizontalArrangement = Arrangement.spacedBy(10.sdp)
                ) {
                    // Items are keyed by device id, so ids must be unique because Compose lazy
                    // grids reject duplicate keys. A card is editable only when nothing is busy,
                    // loading or failed. For example, with loading true, existing cards stay
                    // visible but are locked.
                    items(state.devices, key = { it.id }, contentType = { "printer" }) { config ->
                        PrinterManagementCard(config, !busy && !state.loading && !state.loadFailed, { onEdit(config) }) { onEnabledChange(config, it) }
                    }
                    // The add card is left out while loading or after a failure. Its string key
                    // cannot clash with the numeric device ids, and its separate contentType keeps
                    // it from reusing printer card layouts.
                    if (!state.loading && !state.loadFailed) {
                        item(key = "add_printer", contentType = "add") { PrinterManagementAddCard(!busy, onAdd) }
                    }
                }
            }
        }
    }
}

/**
 * The preview shows one enabled TCP printer in landscape with nothing busy, so both the card and
 * the add card render in their interactive state.
 */
@Preview(showBackground = true, name = "打印机管理悬浮层")
@Composable
private fun PrinterManagementPreview() {
    OrderSystemTheme {
        PrinterManagementDialogContent(
            state = PrinterManagementUiState(
                devices = listOf(
                    com.selvero.xyxpos.setting.PrinterConfigPreviewData.sampleReceiptPrinter.copy(
                        id = 1,
                        name = "前台打印机",
                        connection = com.selvero.xyxpos.core.print.model.PrinterConnectionConfig.Tcp(
                            host = "192.168.1.20",
                            port = 9100
                        ),
                        enabled = true
                    )
                )
            ),
            busy = false,
            portrait = false,
            onDismiss = {},
            onRetry = {},
            onAdd = {},
            onEdit = {},
            onEnabledChange = { _, _ -> }
        )
    }
}
