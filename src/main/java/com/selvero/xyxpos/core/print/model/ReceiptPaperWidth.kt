/*
 * Pairs each paper width with its millimetre size; UNKNOWN carries 0.
 */
package com.selvero.xyxpos.core.print.model

/**
 * 热敏打印机物理纸宽。
 */
enum class ReceiptPaperWidth(val widthMm: Int) {
    WIDTH_58(58),
    WIDTH_80(80),

    /** 未知纸宽的占位 */
    UNKNOWN(0),
}
