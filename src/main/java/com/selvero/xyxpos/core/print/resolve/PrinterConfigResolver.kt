/*
 * Contract for mapping a print request plus the configured devices to the targets that should
 * print it.
 */
package com.selvero.xyxpos.core.print.resolve

import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.request.PrintRequest

interface PrinterConfigResolver {
    fun resolveTargets(
        request: PrintRequest,
        devices: List<PrinterDeviceConfig>,
    ): List<ResolvedPrinterTarget>
}
