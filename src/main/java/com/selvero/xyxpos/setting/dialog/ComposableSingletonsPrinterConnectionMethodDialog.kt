/*
 * Renders PrinterConnectionMethodDialog with ETHERNET preselected; empty dismiss and confirm
 * handlers discard any choice.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption

internal val previewConnectionMethod: @Composable () -> Unit = {
    PrinterConnectionMethodDialog(
        selectedMethod = PrinterConnectionMethodOption.ETHERNET,
        onDismiss = {},
        onConfirm = {}
    )
}
