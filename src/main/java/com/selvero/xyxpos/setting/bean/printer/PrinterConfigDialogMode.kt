/*
 * Selects one of two purposes for the printer dialog; the constants carry no data.
 */
package com.selvero.xyxpos.setting.bean.printer

// 打印机配置弹窗的“新增”与“编辑”模式。
enum class PrinterConfigDialogMode {
    CREATE,
    EDIT
}
