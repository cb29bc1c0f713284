/*
 * Immutable snapshot of one printer scene binding's editable settings, including its per-document
 * rules, its selected stalls and its KDS print actions.
 */
package com.selvero.xyxpos.setting.bean.printer

import com.selvero.xyxpos.core.print.model.KdsPrintAction
import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import com.selvero.xyxpos.core.print.model.PrinterKitchenPrintItemsMode
import com.selvero.xyxpos.core.print.model.PrinterSceneType

/**
 * When they are not given, no stalls are selected and every KdsPrintAction entry is enabled,
 * because the defaults are an empty set and the full set of entries.
 */
data class PrinterSceneEditorUiState(
    val bindingId: Long,
    val sceneType: PrinterSceneType,
    val enabled: Boolean,
    val dispatchPolicy: PrintDispatchPolicy,
    val splitByComboItem: Boolean,
    val printDishCode: Boolean,
    val printItemsMode: PrinterKitchenPrintItemsMode,
    val documentRules: List<PrinterDocumentRuleEditorUiState>,
    val selectedStallIds: Set<Long> = emptySet(),
    val kdsPrintActions: Set<KdsPrintAction> = KdsPrintAction.entries.toSet()
)
