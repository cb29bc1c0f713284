/*
 * Declares the single operation that turns a print request and the configured printer devices into
 * resolved printer targets.
 */
package com.selvero.xyxpos.core.print.gateway

import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.request.PrintRequest
import com.selvero.xyxpos.core.print.resolve.ResolvedPrinterTarget

interface PrintGateway {
    fun resolveTargets(
        request: PrintRequest,
        devices: List<PrinterDeviceConfig>
    ): List<ResolvedPrinterTarget>
}
