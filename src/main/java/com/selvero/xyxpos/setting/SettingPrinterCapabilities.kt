/*
 * Decides from a device type whether printer settings apply. The label check builds on the receipt
 * check, and every check fails while the type is unresolved or null.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.print.model.PrinterOutputType

internal fun BackendDeviceType?.supportsPrinterSettings(deviceTypeResolved: Boolean): Boolean {
    return deviceTypeResolved &&
        this != null &&
        this != BackendDeviceType.SERVER
}

/**
 * KDS, self-service and dining-queue devices pass the receipt check but fail this one, so they get
 * receipt printers only.
 */
internal fun BackendDeviceType?.supportsLabelPrinterSettings(deviceTypeResolved: Boolean): Boolean {
    return supportsPrinterSettings(deviceTypeResolved) &&
        this != BackendDeviceType.KDS &&
        this != BackendDeviceType.SELF_SERVICE &&
        this != BackendDeviceType.DINING_QUEUE
}

internal fun BackendDeviceType?.supportsPrinterOutputType(
    outputType: PrinterOutputType,
    deviceTypeResolved: Boolean
): Boolean {
    return when (outputType) {
        PrinterOutputType.RECEIPT -> supportsPrinterSettings(deviceTypeResolved)
        PrinterOutputType.LABEL -> supportsLabelPrinterSettings(deviceTypeResolved)
        PrinterOutputType.UNKNOWN -> false
    }
}
