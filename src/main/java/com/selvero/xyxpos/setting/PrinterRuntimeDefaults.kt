/*
 * Holds two prebuilt scene editor states, cashier and kitchen, as vals of a singleton, so every
 * caller reads the same instances, built on first access.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterKitchenPrintItemsMode
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.setting.bean.printer.PrinterDocumentRuleEditorUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterSceneEditorUiState

/**
 * 运行时使用的打印模版默认值。
 */
object PrinterRuntimeDefaults {
    /**
     * Ten cashier rules, each built with 0L, true and 1 and one per document type. Compared with
     * PrinterConfigPreviewData.defaultFrontDeskScene, the only change is the trailing DINING_QUEUE
     * rule.
     */
    val frontDeskScene = PrinterSceneEditorUiState(
        0L,
        PrinterSceneType.CASHIER,
        true,
        PrintDispatchPolicy.ALL,
        false,
        false,
        PrinterKitchenPrintItemsMode.ALL,
        documentRules = listOf(
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.CUSTOMER, true, 1),
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.BILL, true, 1),
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.REFUND, true, 1),
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.CANCEL, true, 1),
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.PRE_CHECK, true, 1),
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.HANDOVER, true, 1),
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.TABLE_TRANSFER, true, 1),
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.MERGE_ORDERS, true, 1),
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.MEMBER_ACTION, true, 1),
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.DINING_QUEUE, true, 1)
        )
    )

    /**
     * The third argument is false here, while the other three scene states shown pass true. It
     * adds KDS_SINGLE_GOODS and KDS_GOODS_LIST after the three kitchen rules, and all five rules
     * still pass true.
     */
    val kitchenScene = PrinterSceneEditorUiState(
        0L,
        PrinterSceneType.KITCHEN,
        false,
        PrintDispatchPolicy.ALL_EACH,
        true,
        false,
        PrinterKitchenPrintItemsMode.ALL,
        documentRules = listOf(
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.KITCHEN, true, 1),
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.KITCHEN_CANCEL, true, 1),
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.KITCHEN_DINNER_CANCEL, true, 1),
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.KDS_SINGLE_GOODS, true, 1),
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.KDS_GOODS_LIST, true, 1)
        )
    )
}
