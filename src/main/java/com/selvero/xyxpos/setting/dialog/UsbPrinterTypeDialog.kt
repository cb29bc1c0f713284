/*
 * Shows a modal dialog for a detected USB printer where the user picks whether it will act as a
 * receipt or label printer, then confirms. The choice lives in local Compose state that starts as
 * RECEIPT and is reported only through onSelect when the confirm button is pressed. onDismiss is
 * handed to both the title row and the cancel button. The label row is composed only when
 * showLabel is true, so the caller decides whether LABEL can be picked at all.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.usb.UsbPrinterDeviceInfo
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.CoreFormDialog
import com.selvero.xyxpos.setting.R

/**
 * 添加 USB 打印机时让用户确认用途，并描述即将完成的配置动作。
 */
@Composable
fun UsbPrinterTypeDialog(
    device: UsbPrinterDeviceInfo,
    showLabel: Boolean,
    onDismiss: () -> Unit,
    onSelect: (PrinterOutputType) -> Unit,
) {
    // Keyed on device and showLabel, so a different device or a change in label availability
    // resets the choice to RECEIPT. Without the keys, a LABEL choice could outlive showLabel
    // turning false, and confirm would then send a type whose row is hidden.
    var selected by remember(device, showLabel) { mutableStateOf(PrinterOutputType.RECEIPT) }
    CoreFormDialog(onDismiss = onDismiss, widthDp = 760f) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(32.sdp()),
            verticalArrangement = Arrangement.spacedBy(24.sdp()),
        ) {
            CoreDialogTitleRow(onDismiss) {
                Text(text = stringResource(R.string.setting_ui_add_usb_printer))
            }
            HorizontalDivider(thickness = 1.sdp(), color = Color(0xFFE5E7EB))
            // Falls back to the numeric IDs when productName is null, empty or whitespace. For
            // example, a null name with vendorId 1155 and productId 22304 shows "USB 1155:22304".
            val displayName = (device.productName ?: "").ifBlank {
                "USB ${device.vendorId}:${device.productId}"
            }
            // displayName is passed as the format argument of the setup description string.
            Text(
                text = stringResource(R.string.setting_usb_printer_complete_setup, displayName),
                color = Color(0xFF71747A),
                fontSize = 20.ssp(),
                lineHeight = 28.ssp(),
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(12.sdp()),
            ) {
                PrinterSingleChoiceRow(
                    title = stringResource(R.string.setting_ui_receipt_printer),
                    selected = selected == PrinterOutputType.RECEIPT,
                    onClick = { selected = PrinterOutputType.RECEIPT },
                    modifier = Modifier.heightIn(min = 60.sdpAtLeast(44f)),
                )
                // When this row is absent, RECEIPT is the only value the user can select.
                if (showLabel) {
                    PrinterSingleChoiceRow(
                        title = stringResource(R.string.setting_ui_label_printer),
                        selected = selected == PrinterOutputType.LABEL,
                        onClick = { selected = PrinterOutputType.LABEL },
                        modifier = Modifier.heightIn(min = 60.sdpAtLeast(44f)),
                    )
                }
            }
            // Both buttons carry weight 1f, so they split the row width equally whatever their
            // label lengths.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.sdp()),
                verticalAlignment = Alignment.Top,
            ) {
                PrinterDialogOutlineButton(
                    text = stringResource(CoreR.string.core_common_cancel),
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f).heightIn(min = 60.sdpAtLeast(44f)),
                )
                // Reads selected at click time rather than at composition. The dialog does not
                // close itself here, so closing after a choice is left to the onSelect handler.
                PrinterDialogPrimaryButton(
                    text = stringResource(CoreR.string.core_common_confirm),
                    onClick = { onSelect(selected) },
                    modifier = Modifier.weight(1f).heightIn(min = 60.sdpAtLeast(44f)),
                )
            }
        }
    }
}
