/*
 * Shows a modal single-choice list of printer devices and reports the chosen device when the user
 * confirms. The highlighted option lives in local Compose state, seeded from selectedKey. Tapping
 * a row replaces that state, and the confirm action hands it to onConfirm, while dismissal goes to
 * onDismiss. An empty options list shows an empty-state message instead of rows.
 */
package com.selvero.xyxpos.setting.dialog

import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.bean.printer.PrinterDeviceOption

/**
 * Rows are identified by optionKey, for both the list key and the selection check, so two options
 * with the same name but different keys stay distinct.
 */
@Composable
fun PrinterDeviceChooserDialog(
    options: List<PrinterDeviceOption>,
    selectedKey: String?,
    onDismiss: () -> Unit,
    onConfirm: (PrinterDeviceOption) -> Unit
) {
    // Preselect the option matching selectedKey, falling back to the first option
    var selected by remember(options, selectedKey) {
        // Because options and selectedKey are remember keys, a new list or key resets the
        // highlight and discards a pending tap. For example, selectedKey "BluetoothConnection"
        // picks the second preview entry, while a null or unmatched key picks the first entry. An
        // empty list leaves the state null.
        mutableStateOf(options.firstOrNull { it.optionKey == selectedKey } ?: options.firstOrNull())
    }

    // The dialog's width, corner radius and white background are fixed here rather than passed in
    // by callers.
    BaseDialog(
        config = BaseDialogConfig(
            widthDp = 760f,
            cornerRadiusDp = 26f,
            background = DialogBackground.ColorBackground(color = Color.White),
        ),
        onDismiss = onDismiss,
    ) {

        PrinterSimpleSelectDialogLayout(
            title = stringResource(R.string.setting_ui_choose_printer),
            onDismiss = onDismiss,
            onConfirm = { selected?.let(onConfirm) },
        ) {
            if (options.isEmpty()) {
                // The empty-state row has its own constant key, so it occupies a single stable
                // slot in the lazy list.
                item(key = "printer_device_empty") {
                    CoreEmptyView(
                        title = stringResource(R.string.setting_there_are_currently_no_printing_devices_to_choose_from)
                    )
                }
            } else {
                // Lazy list keys must be unique, so every optionKey in options has to differ; a
                // repeated key makes Compose throw. The row is marked selected by comparing keys
                // rather than object identity.
                items(items = options, key = { it.optionKey }) { option ->
                    PrinterSingleChoiceRow(
                        title = option.name,
                        selected = selected?.optionKey == option.optionKey,
                        onClick = { selected = option },
                    )
                }
            }
        }
    }
}

/**
 * The sample data repeats display names with distinct keys, which exercises key-based selection
 * and lets the list overflow enough to scroll.
 */
@Preview()
@Composable
private fun PrinterDeviceChooserDialogPreview() {
    // Wrapping the dialog in the app theme lets the preview resolve the same colors and typography
    // as the running screen.
    OrderSystemTheme {
        PrinterDeviceChooserDialog(
            options = listOf(
                PrinterDeviceOption(
                    name = "EscposUsbPrinter#1",
                    description = "/dev/bus/usb/001/003",
                    connectionMethod = PrinterConnectionMethodOption.USB,
                    optionKey = "/dev/bus/usb/001/003",
                ),
                PrinterDeviceOption(
                    name = "BluetoothConnection#1",
                    description = "BluetoothConnection",
                    connectionMethod = PrinterConnectionMethodOption.BLUETOOTH,
                    optionKey = "BluetoothConnection",
                ),
                PrinterDeviceOption(
                    name = "TcpConnection#1",
                    description = "192.168.1.18:9100",
                    connectionMethod = PrinterConnectionMethodOption.ETHERNET,
                    optionKey = "192.168.1.18:9100",
                ),
                PrinterDeviceOption(
                    name = "EscposUsbPrinter#3",
                    description = "EscposUsbPrinter",
                    connectionMethod = PrinterConnectionMethodOption.USB,
                    optionKey = "EscposUsbPrinter#3",
                ),
                PrinterDeviceOption(
                    name = "BluetoothConnection#1",
                    description = "BluetoothConnection",
                    connectionMethod = PrinterConnectionMethodOption.BLUETOOTH,
                    optionKey = "BluetoothConnection#2",
                ),
                PrinterDeviceOption(
                    name = "BluetoothConnection#1",
                    description = "BluetoothConnection",
                    connectionMethod = PrinterConnectionMethodOption.BLUETOOTH,
                    optionKey = "BluetoothConnection#3",
                ),
                PrinterDeviceOption(
                    name = "BluetoothConnection#1",
                    description = "BluetoothConnection",
                    connectionMethod = PrinterConnectionMethodOption.BLUETOOTH,
                    optionKey = "BluetoothConnection#4",
                ),
                PrinterDeviceOption(
                    name = "BluetoothConnection#1",
                    description = "BluetoothConnection",
                    connectionMethod = PrinterConnectionMethodOption.BLUETOOTH,
                    optionKey = "BluetoothConnection#5",
                ),
            ),
            selectedKey = "BluetoothConnection",
            onDismiss = {},
            onConfirm = {},
        )
    }
}
