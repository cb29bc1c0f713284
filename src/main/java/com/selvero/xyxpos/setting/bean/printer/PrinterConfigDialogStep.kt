/*
 * Names the printer dialog's two steps; BASIC_INFO is declared first, so it has the lower ordinal.
 */
package com.selvero.xyxpos.setting.bean.printer

// 打印机配置弹窗的两段式流程步骤。
enum class PrinterConfigDialogStep {
    BASIC_INFO,
    SCENE_RULES
}
