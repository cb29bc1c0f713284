package com.selvero.xyxpos.setting.bean.printer

import com.selvero.xyxpos.core.print.model.PrinterOutputType

/**
 * 纸张规格选项。
 *
 * 规格名使用“宽度 x 高度”的业务含义：
 * - 58 表示 58mm 小票宽度。
 * - 80 表示 80mm 小票宽度。
 * - 40x30 表示标签纸宽 40mm、高 30mm。
 * - LABEL_50_X_30 表示标签纸宽 50mm、高 30mm。
 * - LABEL_50_X_40 表示标签纸宽 50mm、高 40mm。
 * - LABEL_40_X_50 表示标签纸宽 40mm、高 50mm。
 * - LABEL_40_X_60 表示标签纸宽 40mm、高 60mm。
 */
enum class PrinterPaperSpecOption(
    /**
     * 打印输出大类。
     */
    val outputType: PrinterOutputType,
) {
    /**
     * Receipt specs name only the paper width in mm; RECEIPT keeps them apart from the LABEL
     * sizes.
     */
    RECEIPT_58(PrinterOutputType.RECEIPT),
    RECEIPT_80(PrinterOutputType.RECEIPT),
    /**
     * Label names read width then height, so 40_X_30 is 40mm wide and 30mm tall.
     */
    LABEL_40_X_30(PrinterOutputType.LABEL),
    LABEL_50_X_30(PrinterOutputType.LABEL),
    LABEL_50_X_40(PrinterOutputType.LABEL),
    LABEL_40_X_50(PrinterOutputType.LABEL),
    LABEL_40_X_60(PrinterOutputType.LABEL)
}
