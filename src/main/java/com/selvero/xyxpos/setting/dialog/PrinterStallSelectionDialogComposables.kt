/*
 * Holds a composable lambda that shows the printer stall selection dialog with an empty stall
 * list, the ALL mode, no selected stall ids and callbacks that do nothing.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.print.model.PrinterKitchenPrintItemsMode

internal val printerStallSelectionDialogLambda = @Composable {
    val stalls: List<ShopStallEntity> = emptyList()
    val initialMode = PrinterKitchenPrintItemsMode.ALL
    val initialSelectedStallIds: Set<Long> = emptySet()
    val onDismiss = remember { { } }
    // remember keeps the same no-op lambda across recompositions, and the confirm callback
    // discards both the chosen mode and the set of stall ids.
    val onConfirm = remember { { _: PrinterKitchenPrintItemsMode, _: Set<Long> -> } }

    PrinterStallSelectionDialog(
        stalls = stalls,
        initialMode = initialMode,
        initialIds = initialSelectedStallIds,
        onDismiss = onDismiss,
        onConfirm = onConfirm,
    )
}
