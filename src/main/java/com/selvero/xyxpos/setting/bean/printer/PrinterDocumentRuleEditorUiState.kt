package com.selvero.xyxpos.setting.bean.printer

import com.selvero.xyxpos.core.print.model.PrinterDocumentType

/**
 * 打印规则编辑状态快照。
 */
data class PrinterDocumentRuleEditorUiState(
    val ruleId: Long,
    val documentType: PrinterDocumentType,
    val enabled: Boolean,
    val copies: Int,
)
