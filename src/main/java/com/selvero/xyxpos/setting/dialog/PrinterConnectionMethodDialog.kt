/*
 * Shows a white modal dialog in which the user picks a printer connection method from a
 * single-choice list. The pick is held locally, starting from selectedMethod, and reaches
 * onConfirm only when the user confirms, so dismissing discards it.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import com.selvero.xyxpos.setting.toSettingLabel

@Composable
fun PrinterConnectionMethodDialog(
    selectedMethod: PrinterConnectionMethodOption,
    onDismiss: () -> Unit,
    onConfirm: (PrinterConnectionMethodOption) -> Unit
) {
    // Keying remember on selectedMethod resets the local pick whenever the caller passes a
    // different method, dropping any unconfirmed tap.
    var selectedOption by remember(selectedMethod) {
        mutableStateOf(selectedMethod)
    }

    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            maxWidthDp = 780f,
            cornerRadiusDp = 26f,
            background = DialogBackground.ColorBackground(Color.White)
        )
    ) {
        // The confirm lambda reads selectedOption at click time, so it sends the row tapped last
        // rather than the initial value.
        PrinterSimpleSelectDialogLayout(
            title = stringResource(R.string.setting_ui_connection_method),
            onDismiss = onDismiss,
            onConfirm = { onConfirm(selectedOption) }
        ) {
            // The built-in printer is not offered as a selectable connection method
            items(
                items = PrinterConnectionMethodOption.values().filterNot {
                    // If selectedMethod is BUILT_IN, no row matches selectedOption, so the list
                    // opens with nothing marked until the user taps a row.
                    it == PrinterConnectionMethodOption.BUILT_IN
                },
                key = { it.name }
            ) { option ->
                PrinterSingleChoiceRow(
                    title = option.toSettingLabel(),
                    selected = selectedOption == option,
                    onClick = { selectedOption = option }
                )
            }
        }
    }
}


@Preview(showBackground = true)
@Composable
private fun PrinterConnectionMethodDialogPreview() {
    OrderSystemTheme {
        // The preview starts from the first declared enum value.
        PrinterConnectionMethodDialog(
            selectedMethod = PrinterConnectionMethodOption.values().first(),
            onDismiss = {},
            onConfirm = {}
        )
    }
}
