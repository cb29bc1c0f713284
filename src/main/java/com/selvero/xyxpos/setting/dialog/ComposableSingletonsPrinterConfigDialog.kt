/*
 * Holds three composable lambdas that each build a uiState and render PrinterConfigDialog with it.
 * One starts from a bare receipt output type, and two start from sample devices and then change
 * fields by copy. Every callback is empty, so edits, deletes, test prints and submits are dropped
 * and the dialog keeps the state it was given.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.setting.PrinterConfigDialogStateFactory
import com.selvero.xyxpos.setting.PrinterConfigPreviewData
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogStep
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption

/**
 * Builds the state from the RECEIPT output type alone, not from a device as the other two do.
 */
internal val previewReceiptPrinter: @Composable () -> Unit = {
    val uiState = PrinterConfigDialogStateFactory.create(PrinterOutputType.RECEIPT)
    PrinterConfigDialog(
        uiState = uiState,
        onDismiss = {},
        onUiStateChange = {},
        onDelete = {},
        onPrintTestPage = {},
        onSubmit = {}
    )
}
/**
 * Copies the sample receipt printer's state with the step set to SCENE_RULES and keeps every other
 * field the factory filled.
 */
internal val previewSceneRules: @Composable () -> Unit = {
    val uiState = PrinterConfigDialogStateFactory.fromDevice(PrinterConfigPreviewData.sampleReceiptPrinter)
        .copy(step = PrinterConfigDialogStep.SCENE_RULES)
    PrinterConfigDialog(
        uiState = uiState,
        onDismiss = {},
        onUiStateChange = {},
        onDelete = {},
        onPrintTestPage = {},
        onSubmit = {}
    )
}
/**
 * Keeps the sample label printer's state but sets the connection method to ETHERNET and the IP to
 * a fixed address by copy.
 */
internal val previewLabelPrinter: @Composable () -> Unit = {
    val uiState = PrinterConfigDialogStateFactory.fromDevice(PrinterConfigPreviewData.sampleLabelPrinter)
        .copy(
            connectionMethod = PrinterConnectionMethodOption.ETHERNET,
            printerIp = "192.168.3.2"
        )
    PrinterConfigDialog(
        uiState = uiState,
        onDismiss = {},
        onUiStateChange = {},
        onDelete = {},
        onPrintTestPage = {},
        onSubmit = {}
    )
}
