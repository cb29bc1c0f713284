/*
 * One resolved destination: the device, the matched scene binding and document rule, and the copy
 * count after any request override.
 */
package com.selvero.xyxpos.core.print.resolve

import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterDocumentRule
import com.selvero.xyxpos.core.print.model.PrinterSceneBinding

data class ResolvedPrinterTarget(
    val device: PrinterDeviceConfig,
    val binding: PrinterSceneBinding,
    val rule: PrinterDocumentRule,
    val copies: Int,
)
