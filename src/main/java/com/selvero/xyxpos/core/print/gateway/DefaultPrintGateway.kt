/*
 * Implements the print gateway by delegating target lookup to a config resolver, which is the
 * default resolver unless another one is injected.
 */
package com.selvero.xyxpos.core.print.gateway

import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.request.PrintRequest
import com.selvero.xyxpos.core.print.resolve.DefaultPrinterConfigResolver
import com.selvero.xyxpos.core.print.resolve.PrinterConfigResolver
import com.selvero.xyxpos.core.print.resolve.ResolvedPrinterTarget

class DefaultPrintGateway(
    private val resolver: PrinterConfigResolver = DefaultPrinterConfigResolver()
) : PrintGateway {
    override fun resolveTargets(
        request: PrintRequest,
        devices: List<PrinterDeviceConfig>
    ): List<ResolvedPrinterTarget> {
        // Passes the request and devices through unchanged, so the resolver alone decides which
        // targets are returned.
        return resolver.resolveTargets(request, devices)
    }
}
