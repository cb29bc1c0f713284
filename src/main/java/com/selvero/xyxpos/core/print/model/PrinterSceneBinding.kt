/*
 * Binds one printer to a print scene with its switch, dispatch policy, kitchen and KDS options and
 * per-document rules; findEnabledRules picks the rules for one document type.
 */
package com.selvero.xyxpos.core.print.model

data class PrinterSceneBinding(
    val id: Long,
    val printerId: Long,
    val sceneType: PrinterSceneType,
    val enabled: Boolean,
    val dispatchPolicy: PrintDispatchPolicy,
    val splitByComboItem: Boolean = false,
    val printDishCode: Boolean = false,
    val printItemsMode: PrinterKitchenPrintItemsMode = PrinterKitchenPrintItemsMode.ALL,
    val selectedStallIds: Set<Long> = emptySet(),
    val rules: List<PrinterDocumentRule>,
    /** KDS 打印动作集合，默认包含全部动作 */
    val kdsPrintActions: Set<KdsPrintAction> = KdsPrintAction.entries.toSet(),
) {
    /**
     * A rule applies only if it is enabled, matches the type and has copies above zero; when none
     * qualify the result is empty.
     */
    fun findEnabledRules(documentType: PrinterDocumentType): List<PrinterDocumentRule> =
        rules.filter { it.enabled && it.documentType == documentType && it.copies > 0 }
}
