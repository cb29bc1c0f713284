/*
 * Lists the output kinds a printer can have: receipt, label or unknown.
 */
package com.selvero.xyxpos.core.print.model

/** 打印机输出类型。 */
enum class PrinterOutputType {
    RECEIPT,
    LABEL,
    UNKNOWN,
}
