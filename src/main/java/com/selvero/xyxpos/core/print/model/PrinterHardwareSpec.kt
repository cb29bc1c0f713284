/*
 * Models printer hardware as a closed set: receipt printers with paper width and font, label
 * printers with optional size, density and speed, or Unknown.
 */
package com.selvero.xyxpos.core.print.model

/** 出纸器硬件能力。 */
sealed interface PrinterHardwareSpec {
    data class Receipt(
        val paperWidth: ReceiptPaperWidth,
        val defaultFont: PaperFont,
        val supportsCut: Boolean = false,
        val supportsCashDrawer: Boolean = false,
    ) : PrinterHardwareSpec

    data class Label(
        val labelSize: LabelSizeSpec? = null,
        val density: Int? = null,
        val speed: Int? = null,
        val gapMm: Float = 0f,
    ) : PrinterHardwareSpec

    object Unknown : PrinterHardwareSpec
}
